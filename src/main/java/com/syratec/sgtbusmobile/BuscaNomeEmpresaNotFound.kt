/*
 * Posted by BuscaNomeEmpresaTask when the service answers NAO_EXISTE, it shows a non-cancelable
 * alert; unlike the other lookup alerts, OK keeps the app open and resets the company field.
 */
package com.syratec.sgtbusmobile

import android.support.v7.app.AlertDialog

class BuscaNomeEmpresaNotFound(private val task: BuscaNomeEmpresaTask) : Runnable {

    // A empresa informada não existe
    override fun run() {
        AlertDialog.Builder(task.activity)
            .setTitle("Oops!!!")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("A Empresa informada não existe.")
            .setCancelable(false)
            .setNegativeButton("OK") { _, _ ->
                task.activity.wEditEmpresa.setText("")
                // Focus returns to the cleared field so the user can type another entry at once.
                task.activity.wEditEmpresa.requestFocus()
            }
            .show()
    }

}
