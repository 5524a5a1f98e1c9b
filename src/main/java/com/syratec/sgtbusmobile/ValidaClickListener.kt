/*
 * Handles the validate button. While wCtrlAcao is true, it clears the flag and then either calls
 * ValidaFuncionario with the matrícula, company code and CPF, or shows a required-data alert whose
 * OK sets the flag back.
 */
package com.syratec.sgtbusmobile

import android.support.v7.app.AlertDialog
import android.view.View
import com.syratec.sgtbusmobile.MainActivity.Companion.wMatricula

class ValidaClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.wCtrlAcao) {
            // Clearing the flag first makes repeated taps do nothing until a dialog handler sets
            // it to true again.
            activity.wCtrlAcao = false
            if (wMatricula.text.toString() != "" && activity.wCodigoEmpresa.text.toString() != "" && activity.wCPF.text.toString() != "") {
                // toInt() throws if either numeric field holds non-digit text. The password
                // argument is passed empty.
                activity.ValidaFuncionario(
                        wMatricula.text.toString().toInt(),
                        activity.wCodigoEmpresa.text.toString().toInt(), "",
                        activity.wCPF.text.toString())
            } else {
                val alertDialog = AlertDialog.Builder(activity)
                alertDialog.setTitle("Erro")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setNegativeButton("OK") { _, _ ->
                            activity.wCtrlAcao = true
                            wMatricula.requestFocus()
                        }
                        .setMessage("Os dados solicitados precisam ser informados.")
                        .show()
            }
        }
    }
}
