/*
 * Handles the login button tap: it checks the typed employee number and password, then either
 * shows an error dialog or passes the credentials to MainActivity.ValidaFuncionario. It reads and
 * writes shared state in MainActivity's companion object (wMatricula, wInfoEmpresa, wEmpresa) and
 * the activity's own fields and preferences. activity.wCtrlAcao acts as a one-shot gate, so a tap
 * only does work while it is true.
 */
package com.syratec.sgtbusmobile

import android.support.v7.app.AlertDialog
import android.view.View
import com.syratec.sgtbusmobile.MainActivity.Companion.wEmpresa
import com.syratec.sgtbusmobile.MainActivity.Companion.wInfoEmpresa
import com.syratec.sgtbusmobile.MainActivity.Companion.wMatricula

class LoginClickListener(val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {

        // The flag is cleared before any check runs, so further taps do nothing until other code
        // sets wCtrlAcao back to true.
        if (activity.wCtrlAcao) {

            activity.wCtrlAcao = false

            if (wMatricula.getText().toString() != "" && activity.wSenha.getText().toString() != "") {

                // An empty company description is taken to mean the company data was never loaded,
                // and that is reported as a connection failure.
                if (wInfoEmpresa.descricao == "") {

                    val wAlertDialog = AlertDialog.Builder(activity)
                    wAlertDialog.setTitle("Oops!!!")

                    wAlertDialog.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setNegativeButton("OK", ConexaoErroListener(this))
                    wAlertDialog.setMessage("Ocorreu um problema de conexão com a Internet. Não foi possível validar seus dados. Tente novamente.").show()

                }
                else {

                    // A super user is an employee whose saved code equals
                    // wInfoEmpresa.superUsuario, and only that user must type a company code.
                    if (activity.prefs.getInt("codigo_funcionario", 0) == wInfoEmpresa.superUsuario.toInt() && activity.wEditEmpresa.getText().toString() == "") {

                        val wAlertDialog = AlertDialog.Builder(activity)

                        wAlertDialog.setTitle("Erro")

                        wAlertDialog.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setNegativeButton("OK", SuperUsuarioErroListener(this))
                        wAlertDialog.setMessage("A Empresa precisa ser informada quando é Super Usuário.").show()

                    }
                    else {

                        // Acerta o código informado para que possua sempre dois dígitos
                        // Ex.: 2 => 02, 3 => 03, 10 => 10
                        if (activity.prefs.getInt("codigo_funcionario", 0) == wInfoEmpresa.superUsuario.toInt())
                        {
                            if (activity.wEditEmpresa.getText().length == 1)
                            {
                                activity.wEditEmpresa.setText(activity.wEditEmpresa.getText().padStart(2, '0'))
                            }

                            // Padding only changes the text shown in the field, because toInt
                            // drops the leading zero again: "2" is shown as "02" and stored as 2.
                            wEmpresa = activity.wEditEmpresa.getText().toString().toInt()
                        }

                        // For anyone other than the super user, wEmpresa keeps whatever value the
                        // companion object already holds.
                        activity.ValidaFuncionario(wMatricula.getText().toString().toInt(), wEmpresa, activity.wSenha.getText().toString(), "")

                    }

                }

            }
            else {

                // Reached when either the employee number or the password is blank.
                val wAlertDialog = AlertDialog.Builder(activity)
                wAlertDialog.setTitle("Erro")

                wAlertDialog.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setNegativeButton("OK", DadosObrigatoriosListener(this))
                wAlertDialog.setMessage("Os dados solicitados precisam ser informados.").show()

            }
        }
    }
}
