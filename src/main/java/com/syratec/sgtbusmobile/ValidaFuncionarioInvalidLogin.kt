/*
 * Shows a non-cancelable error dialog for a wrong registration number or password. Pressing OK
 * sets wCtrlAcao, clears only the password and focuses wMatricula, so the typed registration
 * number stays for a retry.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

class ValidaFuncionarioInvalidLogin (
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
                    // The dialog cannot be cancelled, so this handler is the only way to close it
                    // and its resets always run.
                    override fun onClick(di: DialogInterface?, i: Int)
                    {
                        outer.activity.wCtrlAcao = true

                        outer.activity.wSenha.setText("")
                        MainActivity.wMatricula.requestFocus()
                    }
                })
                .setMessage("Matrícula e/ou Senha inválidos!!")
                .show()
    }
}
