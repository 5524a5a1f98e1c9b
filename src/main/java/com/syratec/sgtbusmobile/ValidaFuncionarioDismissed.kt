/*
 * Shows a non-cancelable error dialog for a dismissed employee. Pressing OK sets wCtrlAcao on the
 * task's activity, clears both login fields and moves focus to wMatricula so a new login can be
 * typed. Building and showing the dialog requires the main thread.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class ValidaFuncionarioDismissed (
    private val outer: ValidaFuncionarioTask
): Runnable
{
    override fun run()
    {
        AlertDialog.Builder(outer.activity)
                .setTitle("Erro")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNegativeButton("OK", object:DialogInterface.OnClickListener
                {
                    override fun onClick(di: DialogInterface?, i: Int)
                    {
                        outer.activity.wCtrlAcao = true

                        // wMatricula is reached through MainActivity itself, while wSenha is
                        // reached through the task's activity instance.
                        MainActivity.wMatricula.setText("")
                        outer.activity.wSenha.setText("")
                        MainActivity.wMatricula.requestFocus()
                    }
                })
                .setMessage("Acesso indisponível! Funcionário desligado!")
                .show()
    }
}
