/*
 * Shows the logged-in employee's requests fetched from a SOAP web service, one fragment per
 * request. On first creation, onCreate starts ObterSolicitaEsc on the thread shared through
 * MainActivity.wAuxThread. That thread retries the call up to three times and cuts each record's
 * fields out of the response's text form. It then adds up to nine fragments in one transaction and
 * switches to the UI thread to show either the employee header or a dialog. An empty result or a
 * failed connection ends in a non-cancelable dialog that closes the screen.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Depends on MainActivity's shared state (logo bitmap, company info, matricula field, nickname,
 * worker thread), so MainActivity must have set these before this activity starts.
 */
class activity_consultasolicitacoesesc : AppCompatActivity(), View.OnClickListener {

    //Variáveis Globais para essa Activity.
    var wImageLogo: ImageView? = null
    lateinit var wIdentFuncionario: TextView
    lateinit var wDescEmp: TextView
    var wCtrlAcao = true

    /**
     * Replaced by each record's newly created fragment during parsing, so afterwards it holds only
     * the last one added.
     */
    var wAuxFragmentoSolicitacaoEsc = fragment_solicitacaoesc()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consultasolicitacoesesc)

        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)
        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        // Runs the query only on first creation; on recreation the fragment manager restores the
        // fragments already added, so querying again would add a duplicate set.
        if (savedInstanceState == null) {
            // toInt throws NumberFormatException if the matricula field is empty or not numeric,
            // which would crash onCreate.
            ObterSolicitaEsc(MainActivity.wMatricula.text.toString().toInt() , MainActivity.wEmpresa)
        }

        val wMyToolBar = findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(wMyToolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }

    override fun onResume() {
        super.onResume()
        wCtrlAcao = true
    }

    override fun onClick(view: View) {
    }

    /**
     * The toolbar's up arrow behaves like Back; returning true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Only one request runs at a time: the previous shared thread is interrupted before a new one
     * replaces it in MainActivity.wAuxThread.
     */
    private fun ObterSolicitaEsc(fMatricula: Int, fEmpresa: Int) {

        //Faz processo em uma Thread separada para não travar a interface.
        if (!MainActivity.wAuxThread.isInterrupted) MainActivity.wAuxThread.interrupt()
        MainActivity.wAuxThread = Thread(Runnable {
            val namespace_: String = "http://tempuri.org/"
            val methodName: String = "ObterSolicitaEsc"
            val SOAP_ACTION: String = namespace_ + "ObterSolicitaEsc"
            val URL: String = "http://webservice.example/WS/Mensagens.asmx"

            val request = SoapObject(namespace_, methodName)
            request.addProperty("fFuncionario", fMatricula)
            request.addProperty("fEmpresa", fEmpresa)

            // SOAP 1.1 envelope with dotNet set so parameters are serialized the way an ASP.NET
            // .asmx service expects.
            val envelope = SoapSerializationEnvelope(SoapSerializationEnvelope.VER11)
            envelope.setOutputSoapObject(request)
            envelope.dotNet = true
            val httpTransport = HttpTransportSE(URL)
            httpTransport.debug = true
            // Up to three attempts. Only exceptions cause a retry; a completed call, whether or
            // not it has a response, leaves the loop through the break below.
            for (i in 1..3) {
                try {
                    httpTransport.call(SOAP_ACTION, envelope)
                    //Asp.net
                    if (envelope.response != null) {

                        // The parser works on the response's text form, expecting records shaped
                        // like "{ID=12; DataLan=a; DataSolicita=b; Solicitacao=c; Atendida=d;
                        // Justificativa=e; };".
                        val wAuxEnvelopeResponse: String = envelope.response.toString()
                        var wTransaction = supportFragmentManager.beginTransaction()

                        // Fixed room for nine records (indices 0 to 8); any records past the ninth
                        // are ignored.
                        var wID = arrayOfNulls<Int>(9)
                        var wDataLan = arrayOfNulls<String>(9)
                        var wDataSolicita = arrayOfNulls<String>(9)
                        var wSolicitacao = arrayOfNulls<String>(9)
                        var wAtendida = arrayOfNulls<String>(9)
                        var wJustificativa = arrayOfNulls<String>(9)

                        var wAuxStart = 0
                        var wAuxStop = 0
                        var wAtualizaVetor = 0
                        //Posição do registro atual; todos os campos são procurados a partir dela.
                        var wAuxPos = wAuxEnvelopeResponse.indexOf("{ID=", 0)
                        // The loop requires a match past position 0; a missing marker gives -1 and
                        // ends it.
                        while ((wAuxPos > 0) && (wAtualizaVetor <= 8)) {
                            // Each start offset adds the marker's length, here 4 for "{ID=", so
                            // for "{ID=12;" at position p the ID text starts at p+4 and
                            // Integer.parseInt gets "12". A non-numeric ID throws and triggers a
                            // retry.
                            wAuxStart = wAuxEnvelopeResponse.indexOf("{ID=", wAuxPos) + 4
                            wAuxStop = wAuxEnvelopeResponse.indexOf("; DataLan=", wAuxPos)
                            wID[wAtualizaVetor] = Integer.parseInt(wAuxEnvelopeResponse.substring(wAuxStart, wAuxStop))
                            wAuxStart = wAuxEnvelopeResponse.indexOf("; DataLan=", wAuxPos) + 10
                            wAuxStop = wAuxEnvelopeResponse.indexOf("; DataSolicita=", wAuxPos)
                            wDataLan[wAtualizaVetor] = wAuxEnvelopeResponse.substring(wAuxStart, wAuxStop)
                            //Adicionar os espaços na comparação para senão pega o dataSolicita como Solicita.
                            wAuxStart = wAuxEnvelopeResponse.indexOf("; DataSolicita=", wAuxPos) + 15
                            // Every indexOf searches from wAuxPos, so it finds the first marker at
                            // or after the current record's start, which belongs to that record as
                            // long as every field is present.
                            wAuxStop = wAuxEnvelopeResponse.indexOf("; Solicitacao=", wAuxPos)
                            wDataSolicita[wAtualizaVetor] =
                                    wAuxEnvelopeResponse.substring(wAuxStart, wAuxStop)
                            wAuxStart =
                                    wAuxEnvelopeResponse.indexOf("; Solicitacao=", wAuxPos) + 14
                            wAuxStop = wAuxEnvelopeResponse.indexOf("; Atendida=", wAuxPos)
                            wSolicitacao[wAtualizaVetor] =
                                    wAuxEnvelopeResponse.substring(wAuxStart, wAuxStop)
                            wAuxStart =
                                    wAuxEnvelopeResponse.indexOf("; Atendida=", wAuxPos) + 11
                            wAuxStop =
                                    wAuxEnvelopeResponse.indexOf("; Justificativa=", wAuxPos)
                            wAtendida[wAtualizaVetor] =
                                    wAuxEnvelopeResponse.substring(wAuxStart, wAuxStop)
                            wAuxStart =
                                    wAuxEnvelopeResponse.indexOf("; Justificativa=", wAuxPos) + 16
                            // The record ends at "; };", so Justificativa runs up to that closing
                            // sequence.
                            wAuxStop = wAuxEnvelopeResponse.indexOf("; };", wAuxPos)
                            wJustificativa[wAtualizaVetor] =
                                    wAuxEnvelopeResponse.substring(wAuxStart, wAuxStop)
                            wAuxFragmentoSolicitacaoEsc = fragment_solicitacaoesc.newInstance(
                                wDataLan[wAtualizaVetor],
                                wDataSolicita[wAtualizaVetor],
                                wSolicitacao[wAtualizaVetor],
                                wAtendida[wAtualizaVetor],
                                wJustificativa[wAtualizaVetor]
                            )

                            // Each fragment gets a tag from its index ("Frag_0", "Frag_1", ...)
                            // and goes into the same container, so they appear in response order.
                            wTransaction.add(R.id.Container_Fragment_4, wAuxFragmentoSolicitacaoEsc, "Frag_" + wAtualizaVetor)
                            // Searching from wAuxPos+4 skips the current "{ID=" and lands on the
                            // next record, or -1 when none is left.
                            wAuxPos = wAuxEnvelopeResponse.indexOf("{ID=", wAuxPos + 4)
                            wAtualizaVetor = wAtualizaVetor + 1
                        }
                        // commitAllowingStateLoss lets the commit happen even if the activity's
                        // state was already saved, at the cost of losing these fragments if it is
                        // then recreated.
                        wTransaction.commitAllowingStateLoss()

                        runOnUiThread() {
                            // wID[0] stays null only when the loop never ran, meaning the response
                            // held no record.
                            if (wID[0] == null) {
                                //Funcionário sem solicitações para visualizar.
                                var wAuxAlertDialog = AlertDialog.Builder(this)
                                wAuxAlertDialog.setTitle("Mensagem")
                                wAuxAlertDialog.setMessage("Funcionário sem Solicitações para visualizar.")
                                wAuxAlertDialog.setCancelable(false)
                                // The dialog is not cancelable, so OK is the only exit and it
                                // closes this screen.
                                wAuxAlertDialog.setNegativeButton("OK") { dialog, which ->
                                    finish()
                                }
                                wAuxAlertDialog.show()
                            } else {
                                wIdentFuncionario = findViewById<TextView>(R.id.IdentFuncionario)
                                // The header is filled only when records exist, using the
                                // matricula text and MainActivity.wAuxApelido.
                                wIdentFuncionario.text = "Funcionário: " +
                                        MainActivity.wMatricula.text.toString() +
                                        " - " + MainActivity.wAuxApelido
                            }
                        }
                    } else {
                        //msg erro disponibilidade/conexão!
                        runOnUiThread() {
                            var wAuxAlertDialog = AlertDialog.Builder(this)
                            wAuxAlertDialog.setTitle("Oops!!!")
                            wAuxAlertDialog.setIcon(android.R.drawable.ic_dialog_alert)
                            wAuxAlertDialog.setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            wAuxAlertDialog.setCancelable(false)
                            wAuxAlertDialog.setNegativeButton("OK") { dialog, which ->
                                finishAffinity()
                            }
                            wAuxAlertDialog.show()
                        }
                    }
                    break
                } catch (e: Exception) {
                    // Attempts one and two swallow the exception and try again at once with the
                    // same envelope.
                    if (i < 3) {
                        continue
                    } else {
                        //msg erro disponibilidade/conexão!
                        runOnUiThread() {
                            var wAuxAlertDialog = AlertDialog.Builder(this)
                            wAuxAlertDialog.setTitle("Oops!!!")
                            wAuxAlertDialog.setIcon(android.R.drawable.ic_dialog_alert)
                            wAuxAlertDialog.setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            wAuxAlertDialog.setCancelable(false)
                            wAuxAlertDialog.setNegativeButton("OK") { dialog, which ->
                                finishAffinity()
                            }
                            wAuxAlertDialog.show()
                        }
                        break
                    }
                }
            }
        })
        // Started after the assignment, so MainActivity.wAuxThread always refers to the thread
        // that is running for later calls to interrupt.
        MainActivity.wAuxThread.start()
    }

}
