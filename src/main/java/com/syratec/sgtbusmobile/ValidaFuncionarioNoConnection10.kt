/*
 * Posts the same no-internet alert on outer's activity with cancel turned off, so back and outside
 * taps do nothing. Tapping OK calls finishAffinity and ends the whole task instead of offering a
 * retry. Run it on the UI thread while the activity is alive.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

internal class ValidaFuncionarioNoConnection10(private val outer: ValidaFuncionarioTask) : Runnable {

    override fun run() {
        AlertDialog.Builder(outer.activity)
                .setTitle("Oops!!!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("É provável que você esteja sem conexão com a Internet no momento. " +
                        "Tente novamente mais tarde.")
                .setCancelable(false)
                .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        outer.activity.finishAffinity()
                    }
                })
                .show()
    }
}
