/*
 * Collects a schedule change request from the signed-in employee, checks the chosen date against a
 * window set by the company, and sends it to a SOAP web service on a background thread. onCreate
 * fills the header from static state held by MainActivity and wires a date picker whose listener
 * writes into wDataSolicita. The confirm handler checks the fields and the date range, then calls
 * GravaSolicitacaoEsc. That method replaces MainActivity's shared worker thread, makes up to three
 * SOAP calls and reports the returned code through dialogs on the UI thread. The flag wCtrlAcao
 * blocks repeated submissions until a dialog's OK button or onResume clears it.
 */
package com.syratec.sgtbusmobile

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Screen for the request form; it reads the company limits, logo, company name and employee number
 * from MainActivity's static members, so MainActivity must have filled them before this activity
 * starts.
 */
class activity_solicitaescala : AppCompatActivity(), View.OnClickListener {
    lateinit var prefs: SharedPreferences
    /**
     * Nullable, so the logo bitmap is set through a safe call.
     */
    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView                 //Nome da Empresa
    lateinit var wIdentFuncionario: TextView        //Identificação do Funcionario: Nro Funcionario + Nome do Funcionario
    lateinit var wDataLan: EditText                 //Data de lançamento do Registro
    lateinit var wDataSolicita: EditText            //Data da Solicitação
    lateinit var wSolicitacao: EditText             //Descrição da Solicitação
    lateinit var wBotao_Confirmar: Button

    /**
     * Gate for the confirm button: set to false on the first tap so further taps do nothing, and
     * set back to true by every OK button that keeps the user on this screen and by onResume.
     */
    var wCtrlAcao = true
    /**
     * Holds the last date picked; it starts at the current moment, so the picker first opens on
     * today and later openings reuse the previous choice.
     */
    var wCalendario = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solicitaescala)

        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        wImageLogo = findViewById(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        wIdentFuncionario = findViewById(R.id.IdentFuncionario)
        wIdentFuncionario.text = "Funcionário: " + MainActivity.wMatricula.text.toString() + " - " + MainActivity.wAuxApelido

        wDataLan = findViewById(R.id.DataLan)
        // The entry date is filled with today in the same dd/MM/yyyy pattern that the date checks
        // parse and the web service receives.
        val dtFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH)
        wDataLan.setText(dtFormat.format(Date()))

        wDataSolicita = findViewById(R.id.DataSolicita)
        // Tapping the request date opens a picker positioned on wCalendario; the chosen value
        // arrives through wDataListener.
        wDataSolicita.setOnClickListener{
            DatePickerDialog(this, wDataListener, wCalendario.get(Calendar.YEAR), wCalendario.get(Calendar.MONTH), wCalendario.get(Calendar.DAY_OF_MONTH)).show()
        }

        wSolicitacao = findViewById(R.id.Solicitacao)

        wBotao_Confirmar = findViewById(R.id.Confirmar)
                wBotao_Confirmar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The flag is cleared before any check, so every branch below must either show
                    // a dialog that sets it back or leave the screen.
                    if (wCtrlAcao) {
                        wCtrlAcao = false
                        // The empty-field check compares raw text, so a field holding only spaces
                        // counts as filled.
                        if (wDataLan.text.toString() == "" || wDataSolicita.text.toString() == "" || wSolicitacao.text.toString() == "") {
                            AlertDialog.Builder(this@activity_solicitaescala)
                                    .setTitle("Erro")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage("Os dados solicitados precisam ser informados.")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                        // Re-enables the button and puts the cursor on the request
                                        // date so the user can correct it.
                                        override fun onClick(dialog: DialogInterface?, id: Int) {
                                            wCtrlAcao = true
                                            wDataSolicita.requestFocus()
                                        }
                                    })
                                    .show()
                        } else {

                            //Calcula o Dia minimo que podera ser solicitado a Escala
                            val CalMin = Calendar.getInstance()

                            // CalMin becomes today at 00:00:00 plus diasMinSolicitaEscala days;
                            // for example, with 2 days and today being day 10 of the month, the
                            // earliest date allowed is day 12.
                            CalMin.setTime(Date())
                            CalMin.set(CalMin.get(Calendar.YEAR), CalMin.get(Calendar.MONTH), CalMin.get(Calendar.DATE), 0, 0, 0)
                            CalMin.add(Calendar.DATE, MainActivity.wInfoEmpresa.diasMinSolicitaEscala.toInt())

                            //Verifica se o Dia solicitado pode ser aceito
                            val CalData = Calendar.getInstance()
                            // Parses the typed date to 00:00:00.000 of that day, then adds one
                            // minute so a request for exactly the minimum day still passes,
                            // because Calendar.set with six fields leaves CalMin holding the
                            // current milliseconds. Example: a minimum of day 12 at 00:00:00.437
                            // against a request for day 12 at 00:01 passes, and day 11 at 00:01
                            // falls before it and is rejected.
                            CalData.setTime(SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).parse(wDataSolicita.text.toString()))
                            CalData.add(Calendar.MINUTE, 1)
                            if(CalMin.getTime().compareTo(CalData.getTime()) > 0 ){
                                AlertDialog.Builder(this@activity_solicitaescala)
                                        .setTitle("Erro")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("Solicitação para esta Data não permitida, pois antecede a Data mínima de " + SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(CalMin.getTime()) + ".")
                                        .setCancelable(false)
                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, id: Int) {
                                                wCtrlAcao = true
                                                wDataSolicita.requestFocus()
                                            }
                                        })
                                        .show()

                            } else {

                                //Calcula o Dia maximo que podera ser solicitado a Escala
                                val CalMax = Calendar.getInstance()
                                CalMax.setTime(Date())
                                CalMax.set(CalMax.get(Calendar.YEAR), CalMax.get(Calendar.MONTH), CalMax.get(Calendar.DATE), 0, 0, 0)
                                // CalMax is today at midnight plus diasMaxSolicitaEscala days,
                                // again carrying the current milliseconds.
                                CalMax.add(Calendar.DATE, MainActivity.wInfoEmpresa.diasMaxSolicitaEscala.toInt())

                                //Verifica se o Dia solicitado pode ser aceito
                                CalData.add(Calendar.MINUTE, -1)
                                if(CalMax.getTime().compareTo(CalData.getTime()) < 0){
                                    AlertDialog.Builder(this@activity_solicitaescala)
                                            .setTitle("Erro")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage("Solicitação para esta Data não permitida, pois ultrapassa a Data limite de " + SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(CalMax.getTime()) + ".")
                                            .setCancelable(false)
                                            .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface?, id: Int) {
                                                    wCtrlAcao = true
                                                    wDataSolicita.requestFocus()
                                                }
                                            })
                                            .show()

                                } else {
                                    //Grava a Solicitação de Escala
                                    GravaSolicitacaoEsc(Integer.parseInt(MainActivity.wMatricula.text.toString()),
                                            MainActivity.wEmpresa,
                                            wDataLan.text.toString(),
                                            wDataSolicita.text.toString(),
                                            wSolicitacao.text.toString()
                                    )
                                }
                            }

                        }
                    }
                }
            })

                // The toolbar becomes the action bar with an up arrow, and pressing it is handled
                // in onSupportNavigateUp.
                val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        getSupportActionBar()?.setDisplayShowHomeEnabled(true)

    } //Fim do método OnCreate

    /**
     * Required by the View.OnClickListener interface the class implements; the confirm button uses
     * its own anonymous listener instead.
     */
    override fun onClick(view: View) {

    }

    /**
     * Re-enables confirming whenever the screen comes back to the front, even if a dialog had left
     * the flag cleared.
     */
    override fun onResume() {
        super.onResume()
        wCtrlAcao = true
    }

    /**
     * The up arrow behaves like the back button, and returning true reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Copies the picked year, month and day into wCalendario and keeps its time of day. It then
     * writes the date as dd/MM/yyyy into the request field; the month arrives zero-based, as
     * Calendar expects.
     */
    val wDataListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        wCalendario.set(Calendar.YEAR, year)
        wCalendario.set(Calendar.MONTH, monthOfYear)
        wCalendario.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        wDataSolicita.setText(SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(wCalendario.getTime()))
    }


    /**
     * Sends one request with the employee number, company code, both dates as dd/MM/yyyy strings
     * and the free text, then returns at once; results appear later as dialogs posted to the UI
     * thread.
     */
    private fun GravaSolicitacaoEsc(fMatricula: Int,fEmpresa: Int,fDataLan: String,fDataSolicita: String,fSolicitacao: String) {
        // The worker thread is shared through MainActivity; the previous one is given an interrupt
        // signal before the field is overwritten with the new thread.
        if (!MainActivity.wAuxThread.isInterrupted) {
            MainActivity.wAuxThread.interrupt()
        }

        MainActivity.wAuxThread = Thread(Runnable {
            // The namespace and method name here and the SOAPAction passed to call below name the
            // same service operation; the property names must match the service's parameter names.
            var request: SoapObject = SoapObject("http://tempuri.org/", "GravaSolicitacaoEsc")      //Instancia a classe SoapObject
            request.addProperty("fFuncionario", fMatricula)     //Define o valor do parâmetro do SoapObject
            request.addProperty("fEmpresa", fEmpresa)           //Define o valor do parâmetro do SoapObject
            request.addProperty("fDataLan", fDataLan)           //Define o valor do parâmetro do SoapObject
            request.addProperty("fDataSolicita", fDataSolicita) //Define o valor do parâmetro do SoapObject
            request.addProperty("fSolicitacao", fSolicitacao)   //Define o valor do parâmetro do SoapObject

            // SOAP 1.1 envelope; setting dotNet to true makes ksoap2 encode the parameters in the
            // style an ASP.NET .asmx service expects.
            var envelope: SoapSerializationEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)     //Representa a mensagem SOAP
            envelope.setOutputSoapObject(request)
            envelope.dotNet = true
            var androidHttpTransport: HttpTransportSE = HttpTransportSE("https://ws.example/WebService/Mensagens.asmx")
            // With debug on, the transport keeps the raw request and response text for inspection.
            androidHttpTransport.debug = true

            // Up to three attempts: an exception on attempt 1 or 2 moves straight to the next one.
            // A failure on attempt 3 posts a dialog whose OK calls finishAffinity, closing this
            // activity and those below it in the task.
            VerTentativa@ for (wIndice in 1..3) {         //Existem 3 tentativas de chamar o WS
                try {
                    androidHttpTransport.call("http://tempuri.org/GravaSolicitacaoEsc", envelope)   //Faz a chamada ao WS
                } catch (e: Exception) {
                    if (wIndice < 3) {  // Existem tentativas restantes
                        continue@VerTentativa
                    } else {    //Esgotou das 3 tentativas para chamar o WS
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                AlertDialog.Builder(this@activity_solicitaescala)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, id: Int) {
                                                //Finaliza o Aplicativo
                                                finishAffinity()
                                            }
                                        })
                                        .show()
                            }
                        })
                        break@VerTentativa
                    }
                }

                //Verifica a mensagem de retorno do WS
                if (envelope.getResponse() != null && envelope.response.toString().toInt() <= 0) {
                    //Solicitação realizada com sucesso.
                    runOnUiThread(object : Runnable {
                        // Shown when the service answers with a number of 0 or less, the success
                        // code; OK re-enables the flag and finishes the screen, returning to the
                        // previous activity.
                        override fun run() {
                            AlertDialog.Builder(this@activity_solicitaescala)
                                    .setTitle("Mensagem")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, id: Int) {
                                            wCtrlAcao = true
                                            finish()        //Fecha a atividade atual e retorna para a atividade anterior
                                        }
                                    })
                                    .setCancelable(false)
                                    .setMessage("A sua Solicitação foi realizada com sucesso.")
                                    .show()
                        }
                    })
                } else if (envelope.getResponse() != null && envelope.response.toString().toInt() == 1) {
                    //Já foi solicitada uma Alteração de Escala para este Dia do Ano.
                    runOnUiThread(object : Runnable {
                        // Code 1 means a request already exists for this date; the form stays open
                        // with focus on the request date.
                        override fun run() {
                            AlertDialog.Builder(this@activity_solicitaescala)
                                    .setTitle("Erro")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, id: Int) {
                                            wCtrlAcao = true
                                            wDataSolicita.requestFocus()
                                        }
                                    })
                                    .setCancelable(false)
                                    .setMessage("Solicitação já realizada para esta Data.")
                                    .show()
                        }
                    })
                } else if (envelope.getResponse() == null || envelope.response.toString().toInt() == 2) {
                    //Erro.
                    runOnUiThread(object : Runnable {
                        // No response and code 2 both show the generic error and leave the form
                        // open for another try.
                        override fun run() {
                            AlertDialog.Builder(this@activity_solicitaescala)
                                    .setTitle("Erro")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, id: Int) {
                                            wCtrlAcao = true
                                            wDataSolicita.requestFocus()
                                        }
                                    })
                                    .setCancelable(false)
                                    .setMessage("Ocorreu um erro inesperado e a Solicitação não pode ser realizada.")
                                    .show()
                        }
                    })
                }
                // Any attempt that gets past the call ends the loop, so a call that succeeded is
                // never sent again.
                break
            }
        })
        MainActivity.wAuxThread.start()      //Inicia a Thread
    } //Fim do método GravaSolicitacaoEsc

} //Fim da Classe activity_solicitaescala
