/*
 * Checks a company code against a SOAP web service and, when the company is accepted, loads its
 * details into shared static state on MainActivity. run first downloads a logo and a header image
 * into MainActivity's bitmaps and posts ValidaEmpresaShowLogo to the UI thread. It then calls
 * ValidaEmpresa and, only if that reply passes its status checks, calls InfoEmpresa. Exceptions
 * are retried up to three times, while each rejection, empty reply or final failure posts a dialog
 * whose OK ends the task. Blocking network calls happen directly in run, so it belongs on a
 * background thread, with UI work going through runOnUiThread.
 */
package com.syratec.sgtbusmobile

import android.graphics.BitmapFactory
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import java.net.URL
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * fEmpresa is the numeric company code; it names the logo file and is sent as fCodigo to both
 * service calls.
 */
class ValidaEmpresaTask(val activity: MainActivity, private val fEmpresa: Int) : Runnable {

    override fun run() {
        // An image that can't be fetched stays empty; a lost connection is told by the calls below.
        activity.wUrl_Logo = URL("http://www.transit-service.example/Logos/$fEmpresa.png")
        // use closes the stream even if decoding throws, and any exception during open or decode
        // leaves the shared bitmap null instead of aborting the validation.
        MainActivity.wBmp_Logo = try {
            activity.wUrl_Logo?.openStream()?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }

        // The header path is fixed, so it is the same for every company; only the logo path
        // depends on fEmpresa.
        activity.wUrl_HeadMenu = URL("http://www.transit-service.example/HeadMenus/header.png")
        MainActivity.wBmp_HeadMenu = try {
            activity.wUrl_HeadMenu?.openStream()?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }

        // Posted before any SOAP call, so the images (or nulls) reach the UI even when validation
        // later fails.
        activity.runOnUiThread(ValidaEmpresaShowLogo(this))

        val SOAP_ACTION      = "http://tempuri.org/ValidaEmpresa"
        val METHOD_NAME      = "ValidaEmpresa"
        val NAMESPACE        = "http://tempuri.org/"
        // This local val shadows the java.net.URL class for the rest of run, so HttpTransportSE
        // gets the endpoint string, and a URL(...) call written below this line would not refer to
        // java.net.URL.
        val URL              = "https://www.transit-service.example/WS_Service/PublicaEscala.asmx"
        val request          = SoapObject(NAMESPACE, METHOD_NAME)
        request.addProperty("fCodigo", fEmpresa)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(request)
        // dotNet makes ksoap2 encode the request in the form an ASP.NET .asmx service expects.
        envelope.dotNet = true
        val androidHttpTransport = HttpTransportSE(URL)
        // debug keeps the raw request and response text on the transport.
        androidHttpTransport.debug = true

        // BUSCA AS INFORMACOES DA EMPRESA
        for (i in 1..3) {
            // Everything from the call through the InfoEmpresa handling sits in this try, so an
            // exception from the call, the cast or the property reads lands in the outer catch,
            // and ValidaEmpresa is sent again on the next i with the same envelope.
            try {
                androidHttpTransport.call(SOAP_ACTION, envelope)
                // A call that completes without a result is not retried; it goes straight to the
                // no-connection dialog and ends the run.
                if (envelope.response == null) {
                    //Mostra a mensagem de "sem conexão"...
                    activity.runOnUiThread(Runnable {
                        // setCancelable(false) keeps back and outside taps from dismissing this
                        // and the later dialogs; OK is the only exit, and it closes every activity
                        // in the task.
                        AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("SEM CONEXÃO!")
                                .setMessage("É possível que você esteja sem conexão com a Internet " +
                                        "no momento. Por favor, tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK") { _, _ -> activity.finishAffinity() }
                                .show()
                    })
                    return
                }
                // The reply must be a SoapObject; any other type makes this cast throw, which
                // counts as a failed attempt of the outer loop.
                val mensagem = envelope.response as SoapObject
                // Property 0 carries a status word checked against two values; a reply whose
                // property 0 is any other text and whose property 1 is "1" passes all checks and
                // moves on to InfoEmpresa.
                if (mensagem.getPropertyAsString(0) == "SEM_CONEXAO") {
                    activity.runOnUiThread(Runnable {
                        AlertDialog.Builder(activity)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("Ocorreu algum problema e o sistema não conseguiu acessar " +
                                        "o banco de dados. Lamentamos pelo transtorno, tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK") { _, _ -> activity.finishAffinity() }
                                .show()
                    })
                    return
                }
                if (mensagem.getPropertyAsString(0) == "EM_MANUTENCAO") {
                    activity.runOnUiThread(Runnable {
                        AlertDialog.Builder(activity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Oops!!!")
                                .setMessage("Foge do nosso controle, mas o sistema está temporariamente " +
                                        "indisponível pois o banco de dados sofreu uma concorrência de " +
                                        "acesso. Aguarde alguns instantes, a manutenção não demora. Caso " +
                                        "queira, tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK") { _, _ -> activity.finishAffinity() }
                                .show()
                    })
                    return
                }
                // Only the exact string "1" lets validation continue; "0", an empty string or "01"
                // all end the run here.
                if (mensagem.getPropertyAsString(1) != "1") {
                    activity.runOnUiThread(Runnable {
                        AlertDialog.Builder(activity)
                                .setTitle("Oops!!!")
                                .setMessage("A empresa está com alguns problemas.\n" +
                                        "Por favor, contate o administrador para saber mais detalhes.")
                                .setIcon(android.R.drawable.stat_notify_error)
                                .setCancelable(false)
                                .setNegativeButton("OK") { _, _ -> activity.finishAffinity() }
                                .show()
                    })
                    return
                }

                val METHOD_NAME1 = "InfoEmpresa"
                val NAMESPACE1 = "http://tempuri.org/"
                val SOAP_ACTION1 = "http://tempuri.org/InfoEmpresa"

                val request1 = SoapObject(NAMESPACE1, METHOD_NAME1)
                request1.addProperty("fCodigo", fEmpresa)

                val envelope1 = SoapSerializationEnvelope(SoapEnvelope.VER11)
                envelope1.setOutputSoapObject(request1)
                envelope1.dotNet = true
                // A separate envelope and transport are built for InfoEmpresa against the same
                // endpoint string, so the ValidaEmpresa reply held in envelope is left as it was.
                val androidHttpTransport1 = HttpTransportSE(URL)
                androidHttpTransport1.debug = true

                // This inner loop retries only InfoEmpresa; its third failure shows a dialog and
                // returns, so on that path the company is not validated again.
                for (j in 1..3) {
                    try {
                        androidHttpTransport1.call(SOAP_ACTION1, envelope1)

                        // SE A RESPOSTA NAO FOR VAZIA
                        if (envelope1.response != null) {
                            // Properties are read by position 0 to 33 straight into the shared
                            // MainActivity.wInfoEmpresa. A shorter reply throws partway: after 20
                            // properties, fields 0–19 already hold new values while the rest keep
                            // their old ones, and the inner catch counts it as a failed attempt.
                            val linha = envelope1.response as SoapObject
                            MainActivity.wInfoEmpresa.descricao = linha.getPropertyAsString(0) // Değerleri aktar
                            MainActivity.wInfoEmpresa.endereco = linha.getPropertyAsString(1) // Değerleri aktar
                            MainActivity.wInfoEmpresa.bairro = linha.getPropertyAsString(2) // Değerleri aktar
                            MainActivity.wInfoEmpresa.cidade = linha.getPropertyAsString(3) // Değerleri aktar
                            MainActivity.wInfoEmpresa.uf = linha.getPropertyAsString(4) // Değerleri aktar
                            MainActivity.wInfoEmpresa.telefone = linha.getPropertyAsString(5) // Değerleri aktar
                            MainActivity.wInfoEmpresa.telefone2 = linha.getPropertyAsString(6) // Değerleri aktar
                            MainActivity.wInfoEmpresa.email1 = linha.getPropertyAsString(7) // Değerleri aktar
                            MainActivity.wInfoEmpresa.email2 = linha.getPropertyAsString(8) // Değerleri aktar
                            MainActivity.wInfoEmpresa.email3 = linha.getPropertyAsString(9) // Değerleri aktar
                            MainActivity.wInfoEmpresa.site = linha.getPropertyAsString(10) // Değerleri aktar
                            MainActivity.wInfoEmpresa.lat = linha.getPropertyAsString(11) // Değerleri aktar
                            MainActivity.wInfoEmpresa.lng = linha.getPropertyAsString(12) // Değerleri aktar
                            MainActivity.wInfoEmpresa.cabec = linha.getPropertyAsString(13) // Değerleri aktar
                            MainActivity.wInfoEmpresa.url_Mural = linha.getPropertyAsString(14) // Değerleri aktar
                            MainActivity.wInfoEmpresa.usaEscala = linha.getPropertyAsString(15) // Değerleri aktar
                            MainActivity.wInfoEmpresa.usaFerias = linha.getPropertyAsString(16) // Değerleri aktar
                            MainActivity.wInfoEmpresa.usaContracheques = linha.getPropertyAsString(17) // Değerleri aktar
                            MainActivity.wInfoEmpresa.mostraJornada = linha.getPropertyAsString(18) // Değerleri aktar
                            MainActivity.wInfoEmpresa.mostraLinha = linha.getPropertyAsString(19) // Değerleri aktar
                            MainActivity.wInfoEmpresa.perfil = linha.getPropertyAsString(20) // Değerleri aktar
                            MainActivity.wInfoEmpresa.hostFTP = linha.getPropertyAsString(21) // Değerleri aktar
                            MainActivity.wInfoEmpresa.usuarioFTP = linha.getPropertyAsString(22) // Değerleri aktar
                            MainActivity.wInfoEmpresa.senhaFTP = linha.getPropertyAsString(23) // Değerleri aktar
                            MainActivity.wInfoEmpresa.caminhoFTP = linha.getPropertyAsString(24) // Değerleri aktar
                            MainActivity.wInfoEmpresa.url_PDF = linha.getPropertyAsString(25) // Değerleri aktar
                            MainActivity.wInfoEmpresa.usaSolicitaServico = linha.getPropertyAsString(26) // Değerleri aktar
                            MainActivity.wInfoEmpresa.diasConsultaSolicitaServico = linha.getPropertyAsString(27) // Değerleri aktar
                            MainActivity.wInfoEmpresa.usaSolicitaEscala = linha.getPropertyAsString(28) // Değerleri aktar
                            MainActivity.wInfoEmpresa.diasConsultaSolicitaEscala = linha.getPropertyAsString(29) // Değerleri aktar
                            MainActivity.wInfoEmpresa.diasMaxSolicitaEscala = linha.getPropertyAsString(30) // Değerleri aktar
                            MainActivity.wInfoEmpresa.diasMinSolicitaEscala = linha.getPropertyAsString(31) // Değerleri aktar
                            MainActivity.wInfoEmpresa.nomeReduzido = linha.getPropertyAsString(32) // Değerleri aktar
                            MainActivity.wInfoEmpresa.superUsuario = linha.getPropertyAsString(33) // Değerleri aktar

                            // A single space from the service is turned into "0"; an empty string
                            // or any other value is kept as received.
                            if (MainActivity.wInfoEmpresa.superUsuario == " ") {
                                MainActivity.wInfoEmpresa.superUsuario = "0"
                            }

                            // Posted only after every field, including the superUsuario fix-up,
                            // has been written, and the return ends run so no later dialog
                            // appears.
                            activity.runOnUiThread(ValidaEmpresaShowInfo(this))
                            return
                        }
                        // A completed InfoEmpresa call with no result is not retried; the dialog
                        // puts its text in the title, and the safe call covers a message view that
                        // is not found.
                        activity.runOnUiThread(Runnable {
                            AlertDialog.Builder(activity)
                                    .setTitle("\n\nOops!!! Tente outra vez.")
                                    .setMessage("")
                                    .setCancelable(false)
                                    .setNegativeButton(android.R.string.ok) { _, _ -> activity.finishAffinity() }
                                    .show()
                                    .findViewById<TextView>(android.R.id.message)
                                    ?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        })
                        return
                    } catch (e: Exception) {
                        // Attempts 1 and 2 go on to the next j; only j = 3 gives up.
                        if (j < 3) {
                            continue
                        } else {
                            try {
                                activity.runOnUiThread(Runnable {
                                    AlertDialog.Builder(activity)
                                            .setTitle("Oops!!!")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. " +
                                                    "Tente novamente mais tarde.")
                                            .setCancelable(false)
                                            .setNegativeButton("OK") { _, _ -> activity.finishAffinity() }
                                            .show()
                                })
                                return
                            } catch (e2: Exception) {
                                // Reached only if posting the dialog itself throws; control then
                                // leaves the inner loop for the i check below, which ends the run
                                // on i = 3 or sends ValidaEmpresa again.
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // a falha desta tentativa segue para a verificação abaixo
            }
            // Every success or dialog path above returns, so reaching this check means the attempt
            // failed; on i = 1 or 2 the loop starts over, and only the third failure shows the
            // dialog.
            if (i >= 3) {
                activity.runOnUiThread(Runnable {
                    AlertDialog.Builder(activity)
                            .setTitle("Oops!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. " +
                                    "Tente novamente mais tarde.")
                            .setCancelable(false)
                            .setNegativeButton("OK") { _, _ -> activity.finishAffinity() }
                            .show()
                })
                break
            }
        }
    }
}
