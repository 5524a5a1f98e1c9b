/*
 * A UI-thread Runnable that shows a non-cancelable maintenance notice on the ValidaEmpresaTask's
 * activity; OK calls finishAffinity, finishing that activity and those below it with the same
 * affinity.
 */
package com.syratec.sgtbusmobile

import android.support.v7.app.AlertDialog

class ValidaEmpresaMaintenance(private val task: ValidaEmpresaTask) : Runnable {
    override fun run() {
        AlertDialog.Builder(task.activity)
            .setTitle("Mensagem")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setNegativeButton("OK") { _, _ -> task.activity.finishAffinity() }
            .setMessage("O SGTBus Mobile encontra-se em manutenção no momento. Tente novamente mais tarde.")
            .show()
    }
}
