/*
 * Runnable that warns, with a dialog on the task's activity, that the phone is probably offline;
 * its only button closes the app.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class ValidaFuncionarioNoConnection15 (
    private val outer: ValidaFuncionarioTask
): Runnable
{
    override fun run()
    {
        // Not cancelable, so Back or a tap outside cannot dismiss it; OK is the only way out.
        AlertDialog.Builder(outer.activity)
                .setTitle("Oops!!!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                .setCancelable(false)
                .setNegativeButton("OK", object:DialogInterface.OnClickListener
                {
                    override fun onClick(di: DialogInterface?, i: Int)
                    {
                        // Finishes this activity and those below it in the task.
                        outer.activity.finishAffinity()
                    }
                })
                .show()
    }
}
