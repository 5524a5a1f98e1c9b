/*
 * Shows a message dialog with a single OK button over a header with the shared logo and company
 * description. The text comes from the "Mensagem" extra, and the "FechaApp" extra decides whether
 * OK closes only this screen or the whole app. The dialog is built in onResume, once while it is
 * not showing, and is dismissed when the activity is destroyed.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class activity_dialog : AppCompatActivity(), View.OnClickListener {

    // Controla Reentrância
    var wCtrlAcao:Boolean = true
    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView
    var wDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        wImageLogo = findViewById(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)
        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        // Habilita Utilização na Activity de Recursos de Navegação de Menu Hierarquico
        val wToolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(wToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }

    override fun onClick(view: View) {
    }

    override fun onResume() {
        super.onResume()

        // Inicia Controle de Reentrância  - Uma Ação Bloqueia as outras Ações Continuas
        wCtrlAcao = true

        // Prepara Dialog Informando
        if (wDialog?.isShowing == true) return
        val wBuilder = AlertDialog.Builder(this)
        wBuilder.setTitle("Mensagem")
        // The caller must start this activity with extras, because extras!! throws when there are
        // none. Since the dialog cannot be cancelled, OK is the only way to dismiss it.
        wDialog = wBuilder.setMessage(intent.extras!!.getString("Mensagem")).setCancelable(false)
                .setNegativeButton("OK",
                        DialogInterface.OnClickListener { di, i ->
                            if(intent.extras!!.getString("FechaApp")=="Sim")
                                // "Sim" closes this activity and all activities below it in the
                                // task with the same affinity. Any other value, or a missing one,
                                // closes only this screen.
                                this.finishAffinity()
                            else
                                this.finish()
                        }).show()
    }

    override fun onDestroy() {
        wDialog?.dismiss()
        super.onDestroy()
    }
}
