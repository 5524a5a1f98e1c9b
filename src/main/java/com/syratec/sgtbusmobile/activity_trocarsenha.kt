/*
 * Lets the user change their password: the screen shows the company logo and description taken
 * from MainActivity, checks the three password fields when Confirm is pressed, and then calls the
 * SOAP method TrocaSenha on a background thread. The numeric reply is turned into a dialog on the
 * UI thread. The flag wCtrlAcao admits one confirmation at a time: the click handler clears it,
 * and it is set again by a dialog's OK button or by onResume. The employee and company codes sent
 * with the request come from the default shared preferences.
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

class activity_trocarsenha : AppCompatActivity(), View.OnClickListener {

    lateinit var wSenhaAtual:           EditText
    lateinit var wNovaSenha:            EditText
    lateinit var wNovaSenha2:           EditText
    lateinit var wDescEmp:              TextView
    lateinit var wBotao_Confirmar:      Button
    /**
     * When true, a Confirm click is processed; the handler sets it false at once, so further taps
     * are ignored until a dialog's OK button or onResume sets it back to true.
     */
    var wCtrlAcao:                      Boolean = true
    var wImageLogo: ImageView? =        null
    lateinit var prefs:                 SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trocarsenha)

        // These preferences supply codigo_funcionario and codigo_empresa, which are read only when
        // Confirm is pressed.
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        wImageLogo = findViewById(R.id.imageViewLogo)
        // The view is nullable here, so the bitmap is set only if the layout has imageViewLogo.
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        wSenhaAtual = findViewById(R.id.SenhaAtual)
        wNovaSenha = findViewById(R.id.NovaSenha)
        wNovaSenha2 = findViewById(R.id.NovaSenha2)

        wBotao_Confirmar = findViewById(R.id.Confirmar)
        wBotao_Confirmar.setOnClickListener(View.OnClickListener {
            if (wCtrlAcao) {
                wCtrlAcao = false
                // The text is not trimmed, so a field holding only spaces passes this check; any
                // one empty field blocks the request.
                if (wSenhaAtual.text.toString() == "" || wNovaSenha.text.toString() == "" || wNovaSenha2.text.toString() == "") {
                    AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("OK") { _, _ ->
                            wCtrlAcao = true
                            wSenhaAtual.requestFocus()
                        }
                        .setMessage("Os dados solicitados precisam ser informados.").show()
                } else {
                    // Exact, case-sensitive comparison: for example, "abc" and "abc " count as a
                    // mismatch.
                    if (wNovaSenha.text.toString() != wNovaSenha2.text.toString()) {
                        AlertDialog.Builder(this)
                            .setTitle("Erro")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("OK") { _, _ ->
                                wCtrlAcao = true
                                wNovaSenha.requestFocus()
                            }
                            .setMessage("Falha na confirma\u00e7\u00e3o da Nova Senha.").show()
                    } else {
                        // A missing preference is sent as 0, since getInt falls back to its
                        // default.
                        TrocaSenha(
                            prefs.getInt("codigo_funcionario", 0),
                            prefs.getInt("codigo_empresa", 0),
                            wSenhaAtual.text.toString(),
                            wNovaSenha.text.toString()
                        )
                    }
                }
            }
        })

        val wToolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(wToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Re-enables Confirm whenever the screen returns to the foreground, whatever state the
        // guard was left in.
        wCtrlAcao = true
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }

    override fun onClick(view: View) {

    }

    fun TrocaSenha(fMatricula: Int, fEmpresa: Int, fSenhaAtual: String, fNovaSenha: String) {
        // interrupt only sets the previous thread's interrupt flag; the new thread below is
        // created and started regardless.
        if (!MainActivity.wAuxThread.isInterrupted) {
            MainActivity.wAuxThread.interrupt()
        }

        MainActivity.wAuxThread = Thread(Runnable {

            val wMethodName = "TrocaSenha"
            val wNameSpace = "http://tempuri.org/"
            val request = SoapObject(wNameSpace, wMethodName)
            request.addProperty("fFuncionario", fMatricula)
            request.addProperty("fEmpresa", fEmpresa)
            request.addProperty("fSenhaAtual", fSenhaAtual)
            request.addProperty("fNovaSenha", fNovaSenha)
            // SOAP 1.1 envelope; dotNet makes ksoap2 encode the parameters the way an ASMX service
            // expects.
            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.setOutputSoapObject(request)
            envelope.dotNet = true
            val se: HttpTransportSE =
                HttpTransportSE("https://ws.example/WebService/Mensagens.asmx")
            // With debug on, the transport keeps the raw request and response text.
            se.debug = true
            // Up to three attempts before reporting a connection failure
            for (index in 1..3) {
                try {
                    // The SOAPAction is the namespace followed by the method name.
                    se.call(wNameSpace + wMethodName, envelope)
                } catch (e: Exception) {
                    // Failed attempts 1 and 2 retry immediately with no delay; on the third, the
                    // dialog's OK calls finishAffinity, which closes this activity and the ones
                    // below it in the task.
                    if (index == 3) {
                        runOnUiThread {
                            AlertDialog.Builder(this)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("\u00c9 prov\u00e1vel que voc\u00ea esteja sem conex\u00e3o com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK") { _, _ ->
                                    finishAffinity()
                                }.show()
                        }
                        // Leaves the loop so no response handling runs after the last failure.
                        break
                    } else {
                        continue
                    }
                }
                // The reply is read as an integer from its string form: "0" or any negative value
                // means success, "1" means the current password was wrong, and "2" or a null
                // response means a general failure.
                if ((envelope.response != null) &&
                    (envelope.response.toString().toInt() <= 0)
                ) {
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle("Mensagem")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setPositiveButton("OK") { _, _ ->
                                wCtrlAcao = true
                                // On success the activity closes and returns to the previous
                                // screen.
                                finish()
                            }
                            .setMessage("A sua Senha foi trocada com sucesso.").show()
                    }
                } else if ((envelope.response != null) &&
                    (envelope.response.toString().toInt() == 1)
                ) {
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle("Erro")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("OK") { _, _ ->
                                wCtrlAcao = true
                                // Focus goes back to the current-password field so it can be
                                // retyped.
                                wSenhaAtual.requestFocus()
                            }
                            .setMessage("A Senha Atual est\u00e1 incorreta.").show()
                    }
                } else if ((envelope.response != null) &&
                    (envelope.response.toString().toInt() == 2) || (envelope.response == null)
                ) {
                    // Because && binds tighter than ||, this branch runs for a reply of 2 or for
                    // no reply at all.
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle("Erro")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setNegativeButton("OK") { _, _ ->
                                wCtrlAcao = true
                                wSenhaAtual.requestFocus()
                            }
                            .setMessage("Ocorreu um erro inesperado e a troca da Senha n\u00e3o pode ser realizada.").show()
                    }
                }
                // Reached after any call that did not throw, so a returned response is handled
                // once and never retried.
                break
            }

        })
        // The thread is kept in MainActivity's static field, so the next TrocaSenha call can
        // interrupt it.
        MainActivity.wAuxThread.start()
    }


}
