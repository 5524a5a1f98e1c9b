/*
 * A UI-thread Runnable that tells the user an app update must be downloaded; the alert can't be
 * cancelled, and its only button calls finishAffinity on the ValidaEmpresaTask's activity.
 */
package com.syratec.sgtbusmobile

import android.support.v7.app.AlertDialog

class ValidaEmpresaUpdateRequired(private val task: ValidaEmpresaTask) : Runnable {
    override fun run() {
        AlertDialog.Builder(task.activity)
            .setTitle("Mensagem")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setNegativeButton("OK") { _, _ -> task.activity.finishAffinity() }
            .setMessage("Você precisa baixar uma atualização do SGTBus Mobile para continuar a utilizá-lo!")
            .show()
    }
}
