/*
 * Fetches an employee's requests from a SOAP web service and shows each one as a fragment in a
 * single container. onCreate fills the logo and company name from static fields on MainActivity,
 * and only on a fresh start calls ObterSolicitacoes with the employee number and company. That
 * method replaces MainActivity's shared worker thread and tries the call up to three times. On a
 * response it parses the text into at most nine records and adds one fragment per record in one
 * transaction. Dialogs and the employee header are posted back to the UI thread.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class activity_consultasolicitacoes : AppCompatActivity(), View.OnClickListener {

    lateinit var wDescEmp: TextView
    lateinit var wIdentFuncionario: TextView
    var wImageLogo: ImageView? = null
    var wCtrlAcao = true
    /**
     * Holds the most recent fragment built by the parse loop and is overwritten for each record.
     */
    var wAuxFragmentoSolicitacao: fragment_solicitacao = fragment_solicitacao()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consultasolicitacoes)

        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        // EMPRESA
        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.setText(MainActivity.wInfoEmpresa.descricao)

        // A non-null savedInstanceState means the activity is being recreated, so no new request
        // is made.
        if (savedInstanceState == null) {
            // The matricula text must parse as an Int, otherwise toInt throws here before any
            // request is sent.
            ObterSolicitacoes(MainActivity.wMatricula.text.toString().toInt(), MainActivity.wEmpresa)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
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
     * The toolbar's up arrow behaves like back and closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        //Fecha a Solicitação
        onBackPressed()
        return true
    }

    //Obter Solicitações
    private fun ObterSolicitacoes(fMatricula: Int, fEmpresa: Int) {

        // interrupt only sets the old thread's flag. The old thread is not waited for and may
        // still finish its own work.
        if (!MainActivity.wAuxThread.isInterrupted) {
            MainActivity.wAuxThread.interrupt()
        }

        // The new thread is stored in the shared static so the next caller can interrupt it.
        MainActivity.wAuxThread = Thread(Runnable {
            var request = SoapObject("http://tempuri.org/", "ObterSolicitacoes")

            request.addProperty("fFuncionario", fMatricula)
            request.addProperty("fEmpresa", fEmpresa)

            var envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.setOutputSoapObject(request)
            // The dotNet flag makes ksoap2 encode the request in the form ASMX services expect.
            envelope.dotNet = true
            var transporte = HttpTransportSE("http://ws.mobile.example/WS_Mobile/Mensagens.asmx")
            transporte.debug = true
            // Up to three attempts. Any response ends the loop through break, and a null response
            // leaves through return; only an exception moves on to the next attempt.
            for (i in 1..3) {
                try {

                    transporte.call("http://tempuri.org/ObterSolicitacoes", envelope)
                    if (envelope.getResponse() != null) {
                        var wAuxRet = envelope.getResponse().toString()
                        var FragMan = supportFragmentManager
                        // A new transaction is created on each attempt, so fragments added before
                        // an exception in the parse are never committed.
                        val FragTrans = FragMan.beginTransaction()

                        var wID = arrayOfNulls<Int>(9)
                        var dataLan = arrayOfNulls<String>(9)
                        var prefixo = arrayOfNulls<String>(9)
                        var solicitacao = arrayOfNulls<String>(9)
                        var retorno = arrayOfNulls<String>(9)
                        // The loop runs only while wPosIni > 0, so a missing marker (-1) gives no
                        // records, and so would a marker at index 0.
                        var wPosIni = wAuxRet.indexOf("{ID=", 0, false)
                        var wPosFim: Int
                        var wIndex = 0
                        // Lê até 9 registros "{ID=...; DataLan=...; Prefixo=...; Solicitacao=...; Retorno=...; };"
                        // a partir do início de cada registro
                        while (wPosIni > 0 && wIndex <= 8) {
                            wPosIni = wAuxRet.indexOf("{ID=", wPosIni, false)
                            // For "{ID=7; DataLan=X; ..." the ID is the text from wPosIni + 4 up
                            // to "; DataLan=", here "7". Non-numeric text throws and counts as a
                            // failed attempt.
                            wID[wIndex] = wAuxRet.substring(
                                wPosIni + 4,
                                wAuxRet.indexOf("; DataLan=", wPosIni)
                            )
                                .toInt()

                            //Data_Hora
                            wPosFim = wAuxRet.indexOf("; Prefixo=", wPosIni)
                            // Each field starts after its label (10 is the length of "; DataLan=")
                            // and ends at the next label searched from the record start.
                            dataLan[wIndex] = wAuxRet.substring(wAuxRet.indexOf("; DataLan=", wPosIni) + 10, wPosFim)

                            //Prefixo
                            wPosFim = wAuxRet.indexOf("; Solicitacao=", wPosIni)
                            // 10 is the length of "; Prefixo=".
                            prefixo[wIndex] = wAuxRet.substring(wAuxRet.indexOf("; Prefixo=", wPosIni) + 10, wPosFim)

                            //Solicita
                            wPosFim = wAuxRet.indexOf("; Retorno=", wPosIni)
                            // 14 is the length of "; Solicitacao=".
                            solicitacao[wIndex] = wAuxRet.substring(wAuxRet.indexOf("; Solicitacao=", wPosIni) + 14, wPosFim)

                            //Retorno
                            wPosFim = wAuxRet.indexOf("; };", wPosIni)
                            // The Retorno field ends at "; };", which closes the record.
                            retorno[wIndex] = wAuxRet.substring(wAuxRet.indexOf("; Retorno=", wPosIni) + 10, wPosFim)

                            wAuxFragmentoSolicitacao = fragment_solicitacao.newInstance(
                                dataLan[wIndex],
                                prefixo[wIndex],
                                solicitacao[wIndex],
                                retorno[wIndex]
                            )
                            // All records go into the same container with tags Frag_0 to Frag_8,
                            // in response order.
                            FragTrans.add(
                                R.id.Container_Fragment_3,
                                wAuxFragmentoSolicitacao,
                                "Frag_" + wIndex
                            )

                            // Searching from past the current "{ID=" finds the next record. A
                            // result of -1 ends the loop, and records beyond the ninth are
                            // ignored.
                            wPosIni = wAuxRet.indexOf("{ID=", wPosIni + 4)
                            wIndex += 1
                        }

                        // commitAllowingStateLoss does not throw if the activity state was already
                        // saved, but the added fragments may then be lost on recreation.
                        FragTrans.commitAllowingStateLoss()
                        runOnUiThread {
                            // wID[0] stays null only when no record was parsed. In that case OK
                            // closes just this activity.
                            if (wID[0] == null) {
                                AlertDialog.Builder(this@activity_consultasolicitacoes)
                                    .setTitle("Mensagem")
                                    .setMessage("Funcionário sem Solicitações para visualizar.")
                                    .setCancelable(false)
                                    .setNegativeButton(
                                        "OK"
                                    ) { dialog, id -> finish() }
                                    .show()
                            } else {
                                // The employee header is filled only when at least one record
                                // exists.
                                wIdentFuncionario = findViewById<TextView>(R.id.IdentFuncionario)
                                wIdentFuncionario.setText("Funcionário: " + MainActivity.wMatricula.text.toString() + " - " + MainActivity.wAuxApelido)
                            }
                        }
                        break
                    } else {
                        // A null response is not retried. finishAffinity closes this activity and
                        // those below it in the task that share its affinity.
                        runOnUiThread {
                            AlertDialog.Builder(this@activity_consultasolicitacoes)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton(
                                    "OK"
                                ) { dialog, id -> finishAffinity() }
                                .show()
                        }
                        // Returns from the thread, so the i == 3 check is never reached for this
                        // case.
                        return@Runnable
                    }
                } catch (e: Exception) {
                    // Falha na consulta: nova tentativa
                }
                // Reached only after the third attempt throws, which includes a parse error as
                // well as a network failure.
                if (i == 3) {
                    runOnUiThread {
                        AlertDialog.Builder(this@activity_consultasolicitacoes)
                            .setTitle("Oops!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            .setCancelable(false)
                            .setNegativeButton(
                                "OK"
                            ) { dialog, id -> finishAffinity() }
                            .show()
                    }
                    break
                }
            }
        })
        MainActivity.wAuxThread.start()
    }
}
