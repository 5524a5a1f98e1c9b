/*
 * Runs on the UI thread after BuscaNomeEmpresaTask fetches the logo, showing the stored bitmap and
 * the service's reply as the company name.
 */
package com.syratec.sgtbusmobile

import org.ksoap2.serialization.SoapSerializationEnvelope

class BuscaNomeEmpresaShowLogo(private val task: BuscaNomeEmpresaTask, private val envelope: SoapSerializationEnvelope) :
    Runnable {
    override fun run() {
        // A failed download leaves wBmp_Logo2 null, which clears the image.
        task.activity.wImageLogoEmp?.setImageBitmap(task.activity.wBmp_Logo2)
        task.activity.wAuxNomeEmpresa.text = envelope.response.toString()
    }
}
