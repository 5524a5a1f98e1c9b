/*
 * Lets the signed-in employee file a service request for a vehicle prefix on a date, with the
 * header filled from static state on MainActivity (logo, company description, registration and
 * nickname). Tapping Confirmar checks the form, and GravaSolicitacao then sends it to a SOAP web
 * service on a background thread kept in MainActivity.wAuxThread. The outcome comes back as a
 * dialog posted to the UI thread. The wCtrlAcao flag blocks repeated taps until a dialog button or
 * onResume sets it back.
 */
package com.syratec.sgtbusmobile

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
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class activity_solicitaservico : AppCompatActivity(), View.OnClickListener {
    /**
     * Left empty; the confirm button gets its own anonymous listener in onCreate, so clicks never
     * reach this method.
     */
    override fun onClick(view: View) {

    }

    lateinit var prefs: SharedPreferences

    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView
    lateinit var wIdentFuncionario: TextView
    lateinit var wDataLan: EditText
    lateinit var wPrefixo: EditText
    lateinit var wSolicitacao: EditText

    lateinit var wBotao_Confirmar: Button

    /**
     * True while Confirmar may start a new action; a tap sets it false, and it is set true again
     * by the error or success dialog buttons or by onResume.
     */
    var wCtrlAcao = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solicitaservico)
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        wIdentFuncionario = findViewById<TextView>(R.id.IdentFuncionario)
        wIdentFuncionario.text = "Funcionário: " + MainActivity.wMatricula.text.toString() + " - " + MainActivity.wAuxApelido

        wDataLan = findViewById<EditText>(R.id.DataLan)

        // The pattern has only numeric fields, so the fixed locale just keeps the text independent
        // of device settings, giving two-digit day, two-digit month and four-digit year joined by
        // slashes.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH)

        // Prefilled with today's date but still editable; whatever text remains is sent to the
        // service unchanged as fDataLan.
        wDataLan.setText(sdf.format(Date()))

        wPrefixo = findViewById<EditText>(R.id.Prefixo)
        wSolicitacao = findViewById<EditText>(R.id.Solicitacao)

        wBotao_Confirmar = findViewById<Button>(R.id.Confirmar)
        wBotao_Confirmar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (wCtrlAcao) {
                    wCtrlAcao = false

                    // All three fields must be non-empty; the prefix and the registration text
                    // from MainActivity are turned into Int here, while the date and request text
                    // go as strings.
                    if ((wDataLan.text.toString() != "") && (wPrefixo.text.toString() != "") && (wSolicitacao.text.toString() != "")) {
                        GravaSolicitacao(Integer.parseInt(MainActivity.wMatricula.text.toString()), MainActivity.wEmpresa, wDataLan.text.toString(), Integer.parseInt(wPrefixo.text.toString()), wSolicitacao.text.toString())
                    } else {
                        // Missing data: the OK handler restores wCtrlAcao so the user can retry,
                        // and moves focus to the prefix field.
                        AlertDialog.Builder(this@activity_solicitaservico)
                                .setTitle("Erro")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("OK") { dialog, which ->
                                    wCtrlAcao = true
                                    wPrefixo.requestFocus()
                                }
                                .setMessage("Os dados solicitados precisam ser informados.")
                                .show()
                    }
                }
            }
        })

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)

        // Shows the up arrow in the toolbar; onSupportNavigateUp turns a press on it into a normal
        // back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Re-enables Confirmar each time the screen comes back to the foreground.
        wCtrlAcao = true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun GravaSolicitacao(fMatricula: Int, fEmpresa: Int, fDataLan: String, fPrefixo: Int, fSolicitacao: String) {
        // Signals the earlier worker held in the shared MainActivity slot before that slot is
        // replaced by the new thread below.
        if (!MainActivity.wAuxThread.isInterrupted) {
            MainActivity.wAuxThread.interrupt()
        }

        // The network call runs off the UI thread, so every dialog in this block is posted through
        // runOnUiThread.
        MainActivity.wAuxThread = Thread(Runnable {
            val wSOAP_NAMESPACE = "http://tempuri.org/"
            val wSOAP_METHOD = "GravaSolicitacao"
            val wSOAP_ACTION = "http://tempuri.org/" + wSOAP_METHOD

            //soapObject
            val wSoapRequest = SoapObject(wSOAP_NAMESPACE, wSOAP_METHOD)
            // The property names are the service's parameter names; the registration number is
            // sent under fFuncionario.
            wSoapRequest.addProperty("fFuncionario", fMatricula)
            wSoapRequest.addProperty("fEmpresa", fEmpresa)
            wSoapRequest.addProperty("fDataLan", fDataLan)
            wSoapRequest.addProperty("fPrefixo", fPrefixo)
            wSoapRequest.addProperty("fSolicitacao", fSolicitacao)

            //SoapSerializationEnvelope
            val wSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            wSoapEnvelope.setOutputSoapObject(wSoapRequest)
            // Serializes the envelope in the form a .NET ASMX service expects.
            wSoapEnvelope.dotNet = true

            //using HttpTransportSE
            val wAndroidHttpTransport = HttpTransportSE("http://www.busservice.example/WebService/Mensagens.asmx")
            // Makes the transport keep the raw request and response text for inspection.
            wAndroidHttpTransport.debug = true

            // up to three attempts before reporting a connection failure
            var wCtrlConexao = 1

            // Trace: a failure on attempt 1 raises the counter to 2 and loops, and a failure on
            // attempt 2 raises it to 3. A failure on attempt 3 shows the offline alert and exits.
            // A call that returns on any attempt goes on to the response checks.
            while (wCtrlConexao <= 3) {
                //try to call the webservice
                try {
                    wAndroidHttpTransport.call(wSOAP_ACTION, wSoapEnvelope)
                } catch (e: Exception) {
                    if (wCtrlConexao < 3) {
                        wCtrlConexao++
                        continue
                    }
                    // After the third failure the dialog's OK closes this activity and every one
                    // below it in the task, through finishAffinity.
                    runOnUiThread {
                        AlertDialog.Builder(this@activity_solicitaservico)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK") { dialog, which -> finishAffinity() }
                                .show()
                    }
                    break
                }

                // The reply is read as an integer: zero or less means saved, 1 means a request
                // already exists for this prefix on this date, and 2 or no reply means a general
                // error.
                if (wSoapEnvelope.response != null && Integer.parseInt(wSoapEnvelope.response.toString()) <= 0) {
                    runOnUiThread {
                        AlertDialog.Builder(this@activity_solicitaservico)
                                .setTitle("Mensagem")
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(false)
                                .setPositiveButton("OK") { dialog, which ->
                                    wCtrlAcao = true
                                    // On success the flag is reset and this screen closes,
                                    // returning to the one that opened it.
                                    finish()
                                }
                                .setMessage("A sua Solicitação foi realizada com sucesso.")
                                .show()
                    }
                } else if (wSoapEnvelope.response != null && Integer.parseInt(wSoapEnvelope.response.toString()) == 1) {
                    runOnUiThread {
                        AlertDialog.Builder(this@activity_solicitaservico)
                                .setTitle("Erro")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("OK") { dialog, which ->
                                    wCtrlAcao = true
                                    wPrefixo.requestFocus()
                                }
                                .setMessage("Solicitação já realizada para este Prefixo na Data.")
                                .show()
                    }
                } else if (wSoapEnvelope.response == null || Integer.parseInt(wSoapEnvelope.response.toString()) == 2) {
                    runOnUiThread {
                        AlertDialog.Builder(this@activity_solicitaservico)
                                .setTitle("Erro")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setNegativeButton("OK") { dialog, which ->
                                    wCtrlAcao = true
                                    wPrefixo.requestFocus()
                                }
                                .setMessage("Ocorreu um erro inesperado e a Solicitação não pode ser realizada.")
                                .show()
                    }
                }
                // Ends the loop once a call has returned, so a request that reached the service is
                // not sent again; only the continue in the catch block repeats it.
                break
            }
        })

        // The thread is started only after it is stored in the shared slot, so the next submission
        // can signal it.
        MainActivity.wAuxThread.start()
    }
}
