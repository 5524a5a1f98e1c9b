/*
 * Looks up a company's name by code through a SOAP call, retrying up to three times, then
 * downloads its logo and posts one of four UI Runnables. run() blocks on network I/O, so it must
 * not run on the main thread, and all view work goes through runOnUiThread. The logo URL and
 * bitmap are written to the activity before BuscaNomeEmpresaShowLogo, which reads them, is posted.
 */
package com.syratec.sgtbusmobile

import android.graphics.BitmapFactory
import java.net.URL
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class BuscaNomeEmpresaTask(val activity: MainActivity, private val fCodigo: Int) :
    Runnable {
    override fun run() {
        /**
         * Passagem de parâmetros para o Servidor Web
         */
        val fMetodo = "BuscaNomeEmpresa"
        val request = SoapObject("http://tempuri.org/", fMetodo)
        request.addProperty("fCodigo", fCodigo)

        /**
         * Execução do serviço
         * */
        val soapEnvelope =
            SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope.setOutputSoapObject(request)
        soapEnvelope.dotNet = true
        val transport = HttpTransportSE("http://servidor.example/WS/PublicaEscala.asmx")
        transport.debug = true
        var tries = 0

        // Até 3 tentativas de chamada
        while (true) {
            tries++
            try {
                transport.call("http://tempuri.org/$fMetodo", soapEnvelope)
            } catch (ex: Exception) {
                // Retries happen at once with no delay: failures on tries 1 and 2 loop again, and
                // a third failure shows the no-connection alert and ends run().
                if (tries < 3) {
                    continue
                } else {
                    activity.runOnUiThread(BuscaNomeEmpresaNoConnection(this))
                    return
                }
            }

            break
        }
        if (soapEnvelope.response == null) {
            activity.runOnUiThread(BuscaNomeEmpresaNoResponse(this))
        }
        else {
            // The service marks an unknown code with the literal reply NAO_EXISTE, and any other
            // text is taken as the company name.
            if (soapEnvelope.response.toString() == "NAO_EXISTE")
                activity.runOnUiThread(BuscaNomeEmpresaNotFound(this))
            else {
                activity.wUrl_Logo2 =
                        URL("http://servidor.example/Logos/" + fCodigo.toString() + ".png")
                // A logo that can't be fetched leaves the name shown without one.
                activity.wBmp_Logo2 = try {
                    activity.wUrl_Logo2?.openStream()?.use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }
                activity.runOnUiThread(BuscaNomeEmpresaShowLogo(this, soapEnvelope))
                }
        }
    }
}
