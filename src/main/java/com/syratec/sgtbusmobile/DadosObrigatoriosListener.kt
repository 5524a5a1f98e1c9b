/*
 * Dialog button handler: puts wCtrlAcao back to true, re-enabling the validate click, and returns
 * focus to wMatricula.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import com.syratec.sgtbusmobile.MainActivity.Companion.wMatricula

internal class DadosObrigatoriosListener(private val listener: LoginClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        listener.activity.wCtrlAcao = true
        wMatricula.requestFocus()
    }
}
