/*
 * Shows an employee's schedule by calling the ObterEscala2 SOAP operation on a background thread
 * kept in the shared MainActivity.wAuxThread. The reply is read as text and split into at most 30
 * records. Each record becomes either a fragment_escala or a fragment_naoescalado, and all of them
 * are added to Container_Fragment_2 in one transaction. For every record, VistoEscala2 is then
 * called on the same worker thread to confirm it was seen. Network failures show a dialog that
 * closes the whole task with finishAffinity; an empty result only finishes this activity.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Reads the registration number, company, logo and company description from fields on
 * MainActivity, so those must already be filled before this activity is started.
 */
class activity_escalas : AppCompatActivity(), View.OnClickListener {

    /**
     * Nullable and accessed with ?. so a missing view leaves the logo blank instead of throwing.
     */
    var wImageLogo : ImageView? = null
    lateinit var wDescEmp: TextView
    lateinit var wIdentFuncionario: TextView
    /**
     * Set back to true on every onResume.
     */
    var wCtrlAcao: Boolean = true

    /**
     * Starts as an empty fragment and is replaced by each scheduled record's fragment while
     * parsing, so it ends up holding the last one added.
     */
    var wAuxFragmentoEscala: fragment_escala = fragment_escala()
    /**
     * Same as wAuxFragmentoEscala but for records that carry a Motivo, meaning the employee is not
     * scheduled that day.
     */
    var wAuxFragmentoNaoEsc: fragment_naoescalado = fragment_naoescalado()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_escalas)

        wImageLogo = findViewById(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)
        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        // SE FOR A PRIMEIRA VEZ QUE A ACTIVITY ESTA SENDO EXECUTADA, ENTAO OBTEMOS OS DADOS DA ESCALA
        if(savedInstanceState == null){
            // The text of MainActivity.wMatricula must parse as an Int, otherwise toInt throws
            // NumberFormatException here on the UI thread.
            ObterEscala(MainActivity.wMatricula.text.toString().toInt(),MainActivity.wEmpresa)
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

     }

    override fun onResume(){
        super.onResume()
        wCtrlAcao = true
    }
    /**
     * Required by View.OnClickListener; clicks are not handled here.
     */
    override fun onClick(view: View) {  }


    /**
     * Makes the toolbar's up arrow behave like the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Starts the network work and returns at once; all parsing, fragment creation and dialogs
     * happen on the worker thread, with UI work posted through runOnUiThread.
     */
    private fun ObterEscala(fMatricula: Int, fEmpresa: Int) {

        // Sets the interrupt flag on the worker previously stored in the shared field before the
        // reference is replaced by the new thread started at the end of this method.
        if(!MainActivity.wAuxThread.isInterrupted)
            MainActivity.wAuxThread.interrupt()

        MainActivity.wAuxThread = Thread(Runnable {

            val NAMESPACE = "http://tempuri.org/"
            val URL = "http://ws.escala.example/Servicos/PublicaEscala.asmx"

            val SOAP_ACTION = "http://tempuri.org/ObterEscala2"
            val METHOD_NAME = "ObterEscala2"

            val request = SoapObject(NAMESPACE, METHOD_NAME)
            request.addProperty("fFuncionario", fMatricula)
            request.addProperty("fEmpresa", fEmpresa)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.setOutputSoapObject(request)
            // Makes ksoap2 serialize the request in the form expected by the .asmx (.NET) service.
            envelope.dotNet = true
            val androidHttpTransport = HttpTransportSE(URL)
            androidHttpTransport.debug = true

            // Attempt counter: 1 to 3 while retrying, and 50 once a response has been handled,
            // which ends the do-while loop.
            var wControleTeste: Int = 1

            do {  // inicio verificação da conexão
                try {

                    androidHttpTransport.call(SOAP_ACTION, envelope)

                    // SE A RESPONSE FOR NULA, ENTÃO GERAMOS O ALERTA DA SEGUNDA MENSAGEM PADRÃO
                    if (envelope.response == null)
                    {
                        runOnUiThread {
                            AlertDialog.Builder(this@activity_escalas)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id -> finishAffinity() })
                                .show()
                        }
                    }
                    else
                    {
                        // The parser relies on the text form of the response, in which each record
                        // looks like {DataEsc=...; Field=...; ...; Visualizada=...; };. The
                        // numeric offsets below are the lengths of those markers, for example 9
                        // for "{DataEsc=" and 14 for "; Visualizada=".
                        val info: String = envelope.response.toString()
                        val fm = supportFragmentManager
                        val ft = fm.beginTransaction()

                        // Thirty slots per field cap the number of records read; fields that don't
                        // belong to a record's kind stay null and are passed to the fragment as
                        // null.
                        val wDataEsc = arrayOfNulls<String>(30)
                        val linha = arrayOfNulls<String>(30)
                        val tabela = arrayOfNulls<String>(30)
                        val motivo = arrayOfNulls<String>(30)
                        val veiculo = arrayOfNulls<String>(30)
                        val localPegada = arrayOfNulls<String>(30)
                        val turno1E = arrayOfNulls<String>(30)
                        val turno1S = arrayOfNulls<String>(30)
                        val turno2E = arrayOfNulls<String>(30)
                        val turno2S = arrayOfNulls<String>(30)
                        val wApelido = arrayOfNulls<String>(30)
                        val visualizada = arrayOfNulls<Byte>(30)
                        val legenda = arrayOfNulls<String>(30)

                        var wIndex = info.indexOf("{DataEsc=")
                        // Start of the following record, or -1 when the current one is the last.
                        // It bounds the Motivo search so that a Motivo belonging to a later record
                        // is not counted.
                        var nextOBJINFO = info.indexOf("{DataEsc=", wIndex+9)

                        var wPosEsc = 0

                        // Stops once indexOf returns -1 because no further record marker exists,
                        // or when all 30 slots are used.
                        while(wIndex > 0 && wPosEsc <= 29) {

                            // SE O REGISTRO ATUAL TIVER MOTIVO, O FUNCIONÁRIO NÃO ESTÁ ESCALADO NESTA DATA
                            if ((info.indexOf("; Motivo=",wIndex+9) > 0) &&
                                ((info.indexOf("; Motivo=",wIndex+9) < nextOBJINFO) || (nextOBJINFO == -1))){


                                // A not-scheduled record is read as DataEsc, Tabela, Motivo,
                                // Apelido, Visualizada and Legenda, each value cut from the end of
                                // its marker to the start of the next one, all searched from
                                // wIndex.
                                wDataEsc[wPosEsc] =info.substring(info.indexOf("{DataEsc=", wIndex) + 9, info.indexOf("; Tabela=", wIndex))

                                tabela[wPosEsc] = info.substring(info.indexOf("; Tabela=", wIndex) + 9, info.indexOf("; Motivo=", wIndex))
                                motivo[wPosEsc] = info.substring(info.indexOf("; Motivo=", wIndex) + 9, info.indexOf("; Apelido=", wIndex))
                                wApelido[wPosEsc] = info.substring(info.indexOf("; Apelido=", wIndex) + 10, info.indexOf("; Visualizada=", wIndex))
                                // toByte throws NumberFormatException if the value is not an
                                // integer from -128 to 127. The catch below then counts it as a
                                // failed attempt, and the whole request is repeated.
                                visualizada[wPosEsc] = info.substring(info.indexOf("; Visualizada=", wIndex) + 14, info.indexOf("; Legenda=", wIndex)).toByte()
                                legenda[wPosEsc] = info.substring(info.indexOf("; Legenda=", wIndex) + 10, info.indexOf("; };", wIndex))


                                wAuxFragmentoNaoEsc = fragment_naoescalado.newInstance(
                                    wDataEsc[wPosEsc],
                                    linha[wPosEsc],
                                    tabela[wPosEsc],
                                    motivo[wPosEsc],
                                    veiculo[wPosEsc],
                                    localPegada[wPosEsc],
                                    turno1E[wPosEsc],
                                    turno1S[wPosEsc],
                                    turno2E[wPosEsc],
                                    turno2S[wPosEsc],
                                    wApelido[wPosEsc],
                                    visualizada[wPosEsc],
                                    legenda[wPosEsc]
                                )

                                // Tags follow the record position, so the third record is tagged
                                // "Frag_2".
                                ft.add(R.id.Container_Fragment_2, wAuxFragmentoNaoEsc, "Frag_" + wPosEsc.toString())

                            }
                            else{

                                // A scheduled record has Linha, Veiculo, LocalPegada and both
                                // shifts, but no Motivo or Legenda, so Visualizada runs up to the
                                // closing "; };".
                                wDataEsc[wPosEsc] = info.substring(info.indexOf("{DataEsc=", wIndex) + 9, info.indexOf("; Linha=", wIndex))

                                linha[wPosEsc] = info.substring(info.indexOf("; Linha=", wIndex) + 8, info.indexOf("; Tabela=", wIndex))
                                tabela[wPosEsc] = info.substring(info.indexOf("; Tabela=", wIndex) + 9, info.indexOf("; Veiculo=", wIndex))
                                veiculo[wPosEsc] = info.substring(info.indexOf("; Veiculo=", wIndex) + 10, info.indexOf("; LocalPegada=", wIndex))
                                localPegada[wPosEsc] = info.substring(info.indexOf("; LocalPegada=", wIndex) + 14, info.indexOf("; Turno1E=", wIndex))
                                turno1E[wPosEsc] = info.substring(info.indexOf("; Turno1E=", wIndex) + 10, info.indexOf("; Turno1S=", wIndex))
                                turno1S[wPosEsc] = info.substring(info.indexOf("; Turno1S=", wIndex) + 10, info.indexOf("; Turno2E=", wIndex))
                                turno2E[wPosEsc] = info.substring(info.indexOf("; Turno2E=", wIndex) + 10, info.indexOf("; Turno2S=", wIndex))
                                turno2S[wPosEsc] = info.substring(info.indexOf("; Turno2S=", wIndex) + 10, info.indexOf("; Apelido=", wIndex))
                                wApelido[wPosEsc] = info.substring(info.indexOf("; Apelido=", wIndex) + 10, info.indexOf("; Visualizada=", wIndex))
                                visualizada[wPosEsc] = info.substring(info.indexOf("; Visualizada=", wIndex) + 14, info.indexOf("; };", wIndex)).toByte()

                                wAuxFragmentoEscala =
                                    fragment_escala.newInstance(
                                        wDataEsc[wPosEsc],
                                        linha[wPosEsc],
                                        tabela[wPosEsc],
                                        motivo[wPosEsc],
                                        veiculo[wPosEsc],
                                        localPegada[wPosEsc],
                                        turno1E[wPosEsc],
                                        turno1S[wPosEsc],
                                        turno2E[wPosEsc],
                                        turno2S[wPosEsc],
                                        wApelido[wPosEsc],
                                        visualizada[wPosEsc]
                                    )

                                ft.add(
                                    R.id.Container_Fragment_2,
                                    wAuxFragmentoEscala,
                                    "Frag_" + wPosEsc.toString()
                                )

                            }


                            /* CONFIRMA A VISUALIZAÇÃO DE CADA ESCALA, ENVIANDO A DATA NO FORMATO AAAA-MM-DD */
                            val wAuxData = wDataEsc[wPosEsc]?.substring(6, 10) + "-" + wDataEsc[wPosEsc]?.substring(
                                3,
                                5
                            ) + "-" + wDataEsc[wPosEsc]?.substring(0, 2)
                            // Runs synchronously on this worker thread, one confirmation call (up
                            // to three attempts) per record before moving to the next. The date is
                            // read as DD?MM?AAAA: characters 0-1 are the day, 3-4 the month and
                            // 6-9 the year, and they are rearranged as AAAA-MM-DD.
                            VistoEscala2(fMatricula,fEmpresa,wAuxData,tabela[wPosEsc]!!)

                            wPosEsc += 1
                            // The next search starts past the current "{DataEsc=" marker, so the
                            // same record is never found twice.
                            wIndex= info.indexOf("{DataEsc=", wIndex+9)
                            nextOBJINFO = info.indexOf("{DataEsc=", wIndex+9)

                        }

                        // One commit adds every fragment together. Allowing state loss keeps the
                        // commit from throwing if the activity has already saved its state.
                        ft.commitAllowingStateLoss()

                        // SE A DATA DA ESCALA FOR NULA, TRATA-SE DO CASO DO FUNCIONÁRIO SEM ESCALA
                        runOnUiThread{
                            // No record was parsed, so the slot for the first date is still null.
                            if (wDataEsc[0] == null) {

                                AlertDialog.Builder(this@activity_escalas)
                                    .setTitle("Mensagem")
                                    .setMessage("Funcionário sem Escalas para visualizar")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id -> finish() })
                                    .show()
                            }
                            else{
                                // Looked up here rather than in onCreate, and set on the UI
                                // thread, showing the registration number and the nickname from
                                // the first record.
                                wIdentFuncionario = findViewById(R.id.IdentFuncionario)
                                wIdentFuncionario.text = "Funcionário: " + MainActivity.wMatricula.text.toString() + " - " + wApelido[0]
                            }
                        }
                    }

                    //OBTIVEMOS E TRATAMOS A RESPOSTA DO WEB SERVICE, LOGO, CORRIGIMOS O VALOR DO CONTROLE TESTE
                    wControleTeste = 50
                }
                catch (e: Exception) {  }



                // Only a failed attempt reaches this point with a value below 50: attempts 1 and 2
                // raise the counter, and a failure on attempt 3 shows the dialog.
                if (wControleTeste < 50){

                    if (wControleTeste >= 3) {

                        runOnUiThread {
                            AlertDialog.Builder(this)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id -> finishAffinity() })
                                .show()
                        }
                        // Leaves the retry loop so the thread ends after the dialog is posted.
                        break
                    }

                    // Goes from 1 to 2 or from 2 to 3, and both still satisfy the loop's <= 3
                    // condition.
                    wControleTeste += 1
                }
            } while (wControleTeste <= 3 )   // ATÉ 3 TENTATIVAS DE CONEXÃO

        })
        // Stored in MainActivity so that a later call can reach and interrupt it.
        MainActivity.wAuxThread.start()


    }


    /**
     * Performs blocking network I/O, so it must run off the main thread; in this activity it is
     * only called from the ObterEscala worker. The service must answer 1 to confirm that the
     * record was seen.
     */
    internal fun VistoEscala2(fMatricula: Int, fEmpresa: Int, fData: String, fTabela: String) {

        val NAMESPACE = "http://tempuri.org/"
        val URL = "http://ws.escala.example/Servicos/PublicaEscala.asmx"

        val SOAP_ACTION = "http://tempuri.org/VistoEscala2"
        val METHOD_NAME = "VistoEscala2"

        val request = SoapObject(NAMESPACE, METHOD_NAME)
        request.addProperty("fFuncionario", fMatricula)
        request.addProperty("fEmpresa", fEmpresa)
        request.addProperty("fData", fData)
        request.addProperty("fTabela", fTabela)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(request)
        envelope.dotNet = true
        val androidHttpTransport = HttpTransportSE(URL)
        androidHttpTransport.debug = true

        var wControleTeste: Int = 1

        do {  // inicio verificação da conexão
            try {
                // A null response, or a response other than 1, shows the closing dialog without
                // retrying. A non-numeric response makes toInt throw, which the catch below treats
                // as a failed attempt.
                androidHttpTransport.call(SOAP_ACTION, envelope)

                // SE A RESPONSE FOR NULA OU DIFERENTE DE 1, ENTÃO GERAMOS O ALERTA DA SEGUNDA MENSAGEM PADRÃO
                if (envelope.response == null ||
                    (envelope.response.toString().toInt() != 1))
                {
                    runOnUiThread{
                        AlertDialog.Builder(this@activity_escalas)
                            .setTitle("Oops!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            .setCancelable(false)
                            .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id -> finishAffinity() })
                            .show()
                    }
                }

                //OBTIVEMOS A RESPOSTA DO WEB SERVICE, LOGO, CORRIGIMOS O VALOR DO CONTROLE TESTE
                wControleTeste = 50

            } catch (e: java.lang.Exception) {

                // Attempts 1 and 2 raise the counter and retry; a failure on attempt 3 posts the
                // dialog and stops.
                if (wControleTeste < 3){
                    wControleTeste += 1
                    // In a do-while, continue jumps to the <= 3 condition, which holds for 2 and
                    // 3, so the call is repeated.
                    continue
                }
                else{
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle("Oops!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            .setCancelable(false)
                            .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id -> finishAffinity() })
                            .show()
                    }
                    // Ends the loop after three failed attempts; the dialog's OK button closes the
                    // whole task.
                    break
                }

            }
        } while (wControleTeste <= 3 )
    }


}
