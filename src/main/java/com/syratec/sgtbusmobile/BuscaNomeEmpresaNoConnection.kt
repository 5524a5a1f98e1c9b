/*
 * Posted to the UI thread by BuscaNomeEmpresaTask after its third failed service call, it shows an
 * alert that back or outside taps can't dismiss, and OK ends the app's activities through
 * finishAffinity.
 */
package com.syratec.sgtbusmobile

import android.support.v7.app.AlertDialog

class BuscaNomeEmpresaNoConnection(private val task: BuscaNomeEmpresaTask) : Runnable {
    // Aviso sobre a falta de conexão com a Internet
    override fun run() {
        AlertDialog.Builder(task.activity)
            .setTitle("Oops!!!")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
            .setCancelable(false)
            .setNegativeButton("OK") { _, _ -> task.activity.finishAffinity() }
            .show()
    }
}
