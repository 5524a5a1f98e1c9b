/*
 * Shows the description from MainActivity.wInfoEmpresa, and reveals the company-entry layout
 * prefilled with MainActivity.wEmpresa only when the stored employee code equals superUsuario.
 */
package com.syratec.sgtbusmobile

import android.view.View

class ValidaEmpresaShowInfo(private val task: ValidaEmpresaTask) : Runnable {
    override fun run() {
        // Mostra as informações
        task.activity.wDescEmp.text = MainActivity.wInfoEmpresa.descricao
        // A missing codigo_funcionario preference reads as 0, so it matches only a superUsuario of
        // 0.
        if (task.activity.prefs.getInt("codigo_funcionario", 0) == MainActivity.wInfoEmpresa.superUsuario.toInt()) {
            task.activity.wLay_Empresa.visibility = View.VISIBLE
            task.activity.wEditEmpresa.setText(MainActivity.wEmpresa.toString())
        }
    }
}
