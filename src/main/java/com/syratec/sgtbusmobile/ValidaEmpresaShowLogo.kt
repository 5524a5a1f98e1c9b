/*
 * Shows MainActivity.wBmp_Logo in wImageLogo on the UI thread, and skips this when that view is
 * null.
 */
package com.syratec.sgtbusmobile

class ValidaEmpresaShowLogo(private val task: ValidaEmpresaTask) : Runnable {
    override fun run() {
        // Mostra a Logo
        task.activity.wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo);
    }
}
