/*
 * On a dialog button press, sets wCtrlAcao back to true and moves focus to the activity's
 * wEditEmpresa field.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface

internal class SuperUsuarioErroListener(private val listener: LoginClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity.wCtrlAcao = true
        listener.activity.wEditEmpresa.requestFocus()
    }
}
