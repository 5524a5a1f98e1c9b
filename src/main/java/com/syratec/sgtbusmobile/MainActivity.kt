/*
 * MainActivity picks one of two screens based on whether the default SharedPreferences hold
 * "codigo_funcionario". On first run it shows activity_preferencias. There, Entrar stores three
 * ints and restarts the activity, so the next instance takes the login branch. On that branch it
 * starts ValidaEmpresaTask on a background thread, subscribes to FCM topics and sends the token
 * when wFCMToken is set, then shows activity_login. Background tasks run on Thread objects kept in
 * the companion object, and that object also holds the shared state that onResume resets when
 * wNovoAcesso is set.
 */
package com.syratec.sgtbusmobile

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging

import java.net.URL
import java.util.Calendar
import java.util.Date

class MainActivity : AppCompatActivity() {

    lateinit var prefs: SharedPreferences
    lateinit var wCPF: EditText
    lateinit var wBotao_Validar: Button
    lateinit var wBotao_Entrar: Button
    lateinit var wSenha: EditText
    lateinit var wLay_Empresa: LinearLayout
    lateinit var wAuxNomeEmpresa: TextView
    lateinit var wCodigoEmpresa: EditText
    lateinit var wDescEmp: TextView
    lateinit var wEditEmpresa: EditText
    var wImageLogo: ImageView? = null
    /**
     * Guards the first-run Entrar button so that only the first tap writes preferences and
     * restarts; onResume sets it back to true.
     */
    var wCtrlAcao: Boolean = true
    var wImageLogoEmp: ImageView? = null
    var wBmp_Logo2: Bitmap? = null
    var wUrl_Logo: URL? = null
    var wUrl_HeadMenu: URL? = null
    var wUrl_Logo2: URL? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service is started only when Play Services report SUCCESS. Setup below still runs
        // otherwise, because finish inside IsPlayServicesAvailable does not end onCreate.
        if (IsPlayServicesAvailable()) {
            startService(Intent(this, MyFirebaseMessagingService::class.java))
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Whether this key exists decides which layout and listeners are used for the whole
        // lifetime of this instance.
        if (!prefs.contains("codigo_funcionario")) {
            setContentView(R.layout.activity_preferencias)
            wMatricula = findViewById<EditText>(R.id.Matricula)
            wCodigoEmpresa = findViewById<EditText>(R.id.CodigoEmpresa)
            wCPF = findViewById<EditText>(R.id.CPF)
            wBotao_Validar = findViewById<Button>(R.id.Validar)
            wBotao_Entrar = findViewById<Button>(R.id.Entrar)
            // The listener receives the activity itself, so it can reach its views and fields.
            wBotao_Validar.setOnClickListener(ValidaClickListener(this))
            wBotao_Entrar.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // With two quick taps, the first sets wCtrlAcao to false and the second is
                    // ignored until onResume re-enables it.
                    if (wCtrlAcao) {
                        wCtrlAcao = false
                        // A Matricula or CodigoEmpresa emptied after validation gets the
                        // missing-data dialog instead of being stored.
                        val wFuncionario = wMatricula.text.toString().toIntOrNull()
                        val wCodEmpresa = wCodigoEmpresa.text.toString().toIntOrNull()
                        if (wFuncionario == null || wCodEmpresa == null) {
                            AlertDialog.Builder(this@MainActivity)
                                    .setTitle("Erro")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setCancelable(false)
                                    .setNegativeButton("OK") { _, _ ->
                                        wCtrlAcao = true
                                        wMatricula.requestFocus()
                                    }
                                    .setMessage("Os dados solicitados precisam ser informados.")
                                    .show()
                            return
                        }
                        val editor = prefs.edit()
                        // wAuxFuncao is whatever the companion holds at tap time.
                        editor.putInt("codigo_funcionario", wFuncionario)
                        editor.putInt("codigo_empresa", wCodEmpresa)
                        editor.putInt("codigo_funcao", wAuxFuncao)
                        // commit writes synchronously, so the restarted instance finds
                        // "codigo_funcionario" and takes the else branch.
                        editor.commit()
                        val intent = Intent(this@MainActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                }
            })
            // Formats the CPF as 000.000.000-00 once 11 digits are typed, and strips the mask while editing
            wCPF.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(editable: Editable) {
                    // Example: deleting the last digit of "123.456.789-01" leaves "123.456.789-0",
                    // which is 13 chars and has 10 digits. The mask is stripped, giving
                    // "1234567890".
                    if (wCPF.text.length < 14)
                    {
                        if (wCPF.text.contains(".") && wCPF.text.toString().replace(".", "").replace("-", "").length < 11)
                        {
                            wCPF.setText(wCPF.text.toString().replace(".", "").replace("-", ""))
                        }
                    }
                    // Insert offsets count characters already inserted. For "12345678901", the
                    // steps give "123.45678901", then "123.456.78901", then "123.456.789-01". The
                    // setText re-enters this watcher with 14 chars containing ".", so neither
                    // branch fires again.
                    if (!(wCPF.text.contains(".")) && wCPF.text.length == 11)
                    {
                        wCPF.setText(wCPF.text.insert(3, ".").insert(7, ".").insert(11, "-"))
                    }
                }
            })
        }
        else {
            // Stored in the companion so other classes can read the company code without the
            // preferences.
            wEmpresa = prefs.getInt("codigo_empresa", 0)
            ValidaEmpresa(wEmpresa)
            // Runs only when a token is already known. For example, codigo_empresa 5 and
            // codigo_funcao 3 give the topic "emp-5_fun-3".
            wFCMToken?.let {
                FirebaseMessaging.getInstance().subscribeToTopic("global")
                FirebaseMessaging.getInstance().subscribeToTopic("emp-" + prefs.getInt("codigo_empresa", 0) + "_fun-" + prefs.getInt("codigo_funcao", 0))
                EnviarToken(prefs.getInt("codigo_funcionario", 0), prefs.getInt("codigo_empresa", 0), it)
            }
            setContentView(R.layout.activity_login)
            wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
            wDescEmp = findViewById<TextView>(R.id.DescEmp)
            wMatricula = findViewById<EditText>(R.id.Matricula)
            // Prefills Matricula from the stored int. A missing key would show "0", but this
            // branch only runs when the key exists.
            wMatricula.setText(prefs.getInt("codigo_funcionario", 0).toString())
            wSenha = findViewById<EditText>(R.id.Senha)
            wLay_Empresa = findViewById<LinearLayout>(R.id.Lay_Empresa)
            wEditEmpresa = findViewById<EditText>(R.id.Empresa)
            wImageLogoEmp = findViewById<ImageView>(R.id.imageViewLogoEmp)
            wAuxNomeEmpresa = findViewById<TextView>(R.id.NomeRedEmp)
            wEditEmpresa.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(editable: Editable) {
                    // Emptying the field clears the logo and short name shown for the previous
                    // lookup.
                    if (wEditEmpresa.text.toString() == "") {
                        wImageLogoEmp?.setImageBitmap(null)
                        wAuxNomeEmpresa.text = ""
                    }
                    // Each edit that leaves two or more characters starts a new
                    // BuscaNomeEmpresaTask thread. parseInt throws on non-numeric text.
                    if (wEditEmpresa.text.length >= 2) {
                        BuscaNomeEmpresa(Integer.parseInt(wEditEmpresa.text.toString()))
                    }
                }
            })
            wBotao_Entrar = findViewById<Button>(R.id.Entrar)
            wBotao_Entrar.setOnClickListener(LoginClickListener(this))
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the Entrar guard each time the activity returns to the foreground.
        wCtrlAcao = true
        wTempo = Date(1)
        if (wNovoAcesso) {
            wMatricula.setText("")
            wSenha.setText("")
            // The company field is refilled only when the stored codigo_funcionario equals the
            // parsed superUsuario of the loaded InfoEmpresa.
            if (prefs.getInt("codigo_funcionario", 0) == Integer.parseInt(wInfoEmpresa.superUsuario)) {
                wEmpresa = prefs.getInt("codigo_empresa", 0)
                wEditEmpresa.setText(wEmpresa.toString())
            }
            wMatricula.requestFocus()
            // Cleared so later resumes keep whatever the user typed.
            wNovoAcesso = false
        }
    }

    private fun ValidaEmpresa(fEmpresa: Int) {
        // Unlike the other launchers, this one replaces wAuxThread without interrupting the
        // previous thread.
        wAuxThread = Thread(ValidaEmpresaTask(this, fEmpresa))
        wAuxThread.start()
    }

    internal fun ValidaFuncionario(fFuncionario: Int, fCodigoEmpresa: Int, fSenha: String, fCPF: String) {
        // interrupt only sets the old thread's flag, and the task must check it to stop. The
        // reference is then replaced, so only the newest thread stays reachable.
        if (!wAuxThread2.isInterrupted) wAuxThread2.interrupt()
        wAuxThread2 = Thread(ValidaFuncionarioTask(this, fFuncionario, fCodigoEmpresa, fSenha, fCPF))
        wAuxThread2.start()
    }

    private fun EnviarToken(fCodigo: Int, fEmpresa: Int, fToken: String) {
        if (!wAuxThread3.isInterrupted) wAuxThread3.interrupt()
        wAuxThread3 = Thread(EnviarTokenTask(this, fCodigo, fEmpresa, fToken))
        wAuxThread3.start()
    }

    private fun BuscaNomeEmpresa(fCodigo: Int) {
        wAuxThread4 = Thread(BuscaNomeEmpresaTask(this, fCodigo))
        wAuxThread4.start()
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows a dialog and keeps the activity open,
     * while any other error shows a dialog and calls finish.
     */
    private fun IsPlayServicesAvailable() : Boolean {
        val GoogleAPI = GoogleApiAvailability.getInstance()
        val result = GoogleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            if (GoogleAPI.isUserResolvableError(result)) {
                AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Erro detectando a presença do Google Play Services: " + GoogleAPI.getErrorString(result)).show()
            } else {
                AlertDialog.Builder(this)
                        .setTitle("Erro")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Erro detectando a presença do Google Play Services.").show()
                finish()
            }
            return false
        } else {
            return true
        }
    }

    /**
     * Every field is a String defaulting to "", including numeric-looking ones such as
     * superUsuario and the dias* values. Callers parse them when needed.
     */
    class InfoEmpresa {
        var descricao = ""
        var endereco = ""
        var bairro = ""
        var cidade = ""
        var uf = ""
        var telefone = ""
        var telefone2 = ""
        var email1 = ""
        var email2 = ""
        var email3 = ""
        var site = ""
        var lat = ""
        var lng = ""
        var cabec = ""
        var url_Mural = ""
        var usaEscala = ""
        var usaFerias = ""
        var usaContracheques = ""
        var mostraJornada = ""
        var mostraLinha = ""
        var perfil = ""
        var hostFTP = ""
        var usuarioFTP = ""
        var senhaFTP = ""
        var caminhoFTP = ""
        var url_PDF = ""
        var usaSolicitaServico = ""
        var diasConsultaSolicitaServico = ""
        var usaSolicitaEscala = ""
        var diasConsultaSolicitaEscala = ""
        var diasMaxSolicitaEscala = ""
        var diasMinSolicitaEscala = ""
        var nomeReduzido = ""
        var superUsuario = ""
    }

    /**
     * Companion members live for the whole process, so they survive the restart that follows
     * first-run setup and are shared with other classes.
     */
    companion object {
        /**
         * lateinit: reading it before onCreate assigns it in either branch throws
         * UninitializedPropertyAccessException.
         */
        lateinit var wMatricula: EditText
        var wInfoEmpresa: InfoEmpresa = InfoEmpresa()
        var wEmpresa: Int = 0
        var wAuxNascimento: Calendar = Calendar.getInstance()
        var wAuxAdmissao: Calendar = Calendar.getInstance()
        var wAuxApelido: String = ""
        var wAuxFuncao: Int = 0
        var wBmp_Logo: Bitmap? = null
        var wBmp_HeadMenu: Bitmap? = null
        var wBmp_HeadInfo: Bitmap? = null
        var wBmp_HeadSobre: Bitmap? = null
        /**
         * These start as unstarted Thread objects, so the interrupt checks in the launchers always
         * have a non-null target.
         */
        var wAuxThread: Thread = Thread()
        var wAuxThread2: Thread = Thread()
        var wAuxThread3: Thread = Thread()
        var wAuxThread4: Thread = Thread()
        var wFCMToken: String? = null
        var wNovoAcesso: Boolean = false
        /**
         * onResume resets this to Date(1) on every resume.
         */
        var wTempo = Date(1)
    }
}
