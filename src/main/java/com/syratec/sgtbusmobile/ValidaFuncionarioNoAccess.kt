/*
 * Shows a non-cancelable error dialog when access is unavailable for the entered data. Pressing OK
 * only sets wCtrlAcao and focuses wMatricula, and both login fields keep their text.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View

class ValidaFuncionarioNoAccess (
        private val outer: ValidaFuncionarioTask
): Runnable
{
    override fun run()
    {
        // show() does not wait for OK, so the Entrar button hidden below disappears as soon as the
        // dialog appears, before the user answers.
        AlertDialog.Builder(outer.activity)
                .setTitle("Erro")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setNegativeButton("OK", object:DialogInterface.OnClickListener
                {
                    override fun onClick(di: DialogInterface?, i: Int)
                    {
                        outer.activity.wCtrlAcao = true
                        MainActivity.wMatricula.requestFocus()
                    }
                })
                .setMessage("Acesso não disponível para os dados informados.")
                .show()

        //Oculta o botão Entrar!
        outer.activity.wBotao_Entrar.setVisibility(View.INVISIBLE)
    }
}
