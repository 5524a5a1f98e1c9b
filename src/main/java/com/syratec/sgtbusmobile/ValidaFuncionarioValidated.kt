/*
 * Shows a non-cancelable success dialog after the employee's data is validated. Pressing OK sets
 * wCtrlAcao, disables Validar and makes Entrar visible, so entering is offered only after the user
 * acknowledges the message.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View

class ValidaFuncionarioValidated (
        private val outer: ValidaFuncionarioTask
): Runnable
{
    override fun run()
    {
        AlertDialog.Builder(outer.activity)
                .setTitle("Mensagem")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("Suas informações foram validadas com sucesso. Você já pode entrar no aplicativo.")
                .setCancelable(false)
                .setPositiveButton("OK", object:DialogInterface.OnClickListener
                {
                    // Until this runs, Entrar keeps its earlier visibility, for example INVISIBLE
                    // if the no-access dialog hid it.
                    override fun onClick(di: DialogInterface?, i: Int)
                    {
                        outer.activity.wCtrlAcao = true
                        outer.activity.wBotao_Validar.setEnabled(false)// Trava o botão Validar!
                        outer.activity.wBotao_Entrar.setVisibility(View.VISIBLE)// habilita o botão Entrar!
                    }
                }).show()
    }
}
