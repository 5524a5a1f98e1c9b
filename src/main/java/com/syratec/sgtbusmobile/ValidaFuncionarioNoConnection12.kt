/*
 * Shows a non-cancelable dialog saying the Internet connection is probably unavailable and offers
 * no retry, because its only button ends the activity.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class ValidaFuncionarioNoConnection12 (
        private val outer: ValidaFuncionarioTask
): Runnable
{
    override fun run()
    {
        AlertDialog.Builder(outer.activity)
                .setTitle("Oops!!!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                .setCancelable(false)
                .setNegativeButton("OK", object:DialogInterface.OnClickListener
                {
                    override fun onClick(di: DialogInterface?, i: Int)
                    {
                        // finishAffinity also finishes the activities below this one in the
                        // current task that share its affinity, not just this activity.
                        outer.activity.finishAffinity()
                    }
                })
                .show()
    }
}
