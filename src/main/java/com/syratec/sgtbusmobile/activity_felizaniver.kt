/*
 * Shows a greeting screen when today's month and day match the user's birth or admission date,
 * which are read from MainActivity's companion values. The birthday greeting wins when both dates
 * match. onCreate picks the image and message, then moves the matched date one day back in that
 * shared state. The Enter button then either reopens this screen to show a still-matching
 * admission greeting, or goes to the main screen. wCtrlAcao lets only the first tap act until
 * onResume runs again.
 */
package com.syratec.sgtbusmobile

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxAdmissao
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxApelido
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxNascimento
import com.syratec.sgtbusmobile.MainActivity.Companion.wBmp_Logo
import com.syratec.sgtbusmobile.MainActivity.Companion.wInfoEmpresa

import java.util.Calendar
import java.util.Date

class activity_felizaniver : AppCompatActivity(), View.OnClickListener {

    // Controles de Tela
    var wImageLogo: ImageView? = null
    /**
     * lateinit views are bound in onCreate before any use.
     */
    lateinit var wDescEmp: TextView
    lateinit var wMsgAniversario: TextView
    lateinit var wImgParabens: ImageView
    lateinit var wBotao_Entrar: Button

    // Controle de Acesso
    var wCtrlAcao = true

    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_felizaniver)

        // carrega as prefêrencias
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // logomarca
        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(wBmp_Logo)

        // descricao da empresa
        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.text = wInfoEmpresa.descricao

        // imagem que simbolizo o aniversario
        wImgParabens = findViewById<ImageView>(R.id.ImgParabens)
        wMsgAniversario = findViewById<TextView>(R.id.MsgAniversario)
        val wAuxData = Calendar.getInstance()
        wAuxData.time = Date()
        // Only month and day are compared, so the year is ignored. A birth date on 15 March
        // matches every 15 March.
        if (wAuxNascimento.get(Calendar.MONTH) == wAuxData.get(Calendar.MONTH) &&
            wAuxNascimento.get(Calendar.DAY_OF_MONTH) == wAuxData.get(Calendar.DAY_OF_MONTH)) {
            // imagem
            wImgParabens.setImageResource(R.drawable.felizaniver)
            // mensagem
            if (wInfoEmpresa.nomeReduzido.length > 0 && wAuxApelido.length > 0) {
                // Personalised text needs both the nickname and the short company name to be
                // non-empty. Otherwise the generic text below is used.
                wMsgAniversario.text =
                    wAuxApelido.trim() + ", hoje é o seu aniversário, e a " +
                            wInfoEmpresa.nomeReduzido + " lhe parabeniza por esta data!!"
            } else {
                wMsgAniversario.text =
                    "Colaborador, hoje é o seu aniversário, e a Empresa lhe parabeniza por esta data!!"
            }
            // Moving the birth date one day back lets the next launch of this screen skip the
            // birthday branch. This matters when the admission date also matches today.
            wAuxNascimento.add(Calendar.DAY_OF_MONTH, -1)
        }
        else if (wAuxAdmissao.get(Calendar.MONTH) == wAuxData.get(Calendar.MONTH) &&
            wAuxAdmissao.get(Calendar.DAY_OF_MONTH) == wAuxData.get(Calendar.DAY_OF_MONTH)) {
            // imagem
            wImgParabens.setImageResource(R.drawable.parabens)
            // mensagem
            val wAuxAnos = wAuxData.get(Calendar.YEAR) - wAuxAdmissao.get(Calendar.YEAR)
            // wAuxAnos is only the difference between the years. Because month and day already
            // match, it counts full years of service. Admission ten years before the current year
            // gives 10.
            if (wInfoEmpresa.nomeReduzido.length > 0 && wAuxApelido.length > 0) {
                wMsgAniversario.text =
                    wAuxApelido.trim() + ", você completa hoje " +
                            wAuxAnos.toString() + " anos de serviço em nossa Empresa, e a " +
                            wInfoEmpresa.nomeReduzido + " lhe dá os parabéns por este feito!!"
            } else {
                wMsgAniversario.text =
                    "Colaborador, você completa hoje " + wAuxAnos.toString() + " anos de serviço em nossa Empresa, que lhe dá os parabéns por este feito!!"
            }
            // Moving the admission date one day back makes the button check below fail, so Enter
            // goes to the main screen.
            wAuxAdmissao.add(Calendar.DAY_OF_MONTH, -1)
        }

        // Botão Entrar
        wBotao_Entrar = findViewById<Button>(R.id.Entrar)
        // The handler reuses wAuxData from onCreate, so it compares against the date this screen
        // was opened on.
        wBotao_Entrar.setOnClickListener(View.OnClickListener { view ->
            if (wCtrlAcao) {
                wCtrlAcao = false
                // On a day matching both dates, the birthday branch ran and cleared only the birth
                // date. This test is then still true, so the screen reopens itself to show the
                // admission greeting.
                if (wAuxAdmissao.get(Calendar.MONTH) == wAuxData.get(Calendar.MONTH) &&
                    wAuxAdmissao.get(Calendar.DAY_OF_MONTH) == wAuxData.get(Calendar.DAY_OF_MONTH)) {
                    val intent = Intent(this@activity_felizaniver, activity_felizaniver::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@activity_felizaniver, activity_principal::class.java)
                    startActivity(intent)
                }
                // Finishing removes this screen from the back stack, so Back does not return to a
                // greeting already shown.
                finish()
            }
        })
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // ativa ou não o botao "home" (seta) na action bar
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setDisplayShowHomeEnabled(true);
    }

    override fun onResume() {
        super.onResume()
        // The button is re-enabled whenever the screen comes back to the foreground, undoing the
        // block set by the first tap.
        wCtrlAcao = true
    }

    // click do botao "seta"
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar arrow acts the same as the system Back button.
        onBackPressed()
        return true
    }

    override fun onClick(view: View) {
    }

}
