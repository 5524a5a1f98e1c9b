/*
 * Sends a code, a company and a token string to a registration SOAP service, retrying the call up
 * to three times on exceptions. run() blocks on the network, so it belongs off the main thread,
 * and its only UI effects are the two alert Runnables it posts. A successful call whose reply
 * reads as true posts nothing.
 */
package com.syratec.sgtbusmobile

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class EnviarTokenTask(
    val activity: MainActivity, private val fCodigo: Int,
    private val fEmpresa: Int, private val fToken: String
) : Runnable {
    override fun run() {
        /**
         * Passagem de parâmetros para o Servidor Web
         */
        val fMetodo = "EnviarToken"
        /** Propriedades  */
        val request = SoapObject("http://tempuri.org/", fMetodo)
        request.addProperty("fCodigo", fCodigo)
        request.addProperty("fEmpresa", fEmpresa)
        request.addProperty("fToken", fToken)

        /**
         * Execução do serviço
         */
        val envelope =
            SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(request)
        envelope.dotNet = true
        val transport =
            HttpTransportSE("http://servidor.example/WS/RegistraDispositivo.asmx")
        transport.debug = true
        var tries = 0

        // Até 3 tentativas de chamada
        while (true) {
            tries++
            try {
                transport.call("http://tempuri.org/$fMetodo", envelope)
                // String.toBoolean is true only for "true" in any letter case, so a reply of "1",
                // "true " with a trailing space, or null all post EnviarTokenFalse.
                if ( (null == envelope.response) || !envelope.response.toString().toBoolean() )
                    activity.runOnUiThread(EnviarTokenFalse(this))
                } catch (ex: Exception) {
                // Tries 1 and 2 retry immediately, and the third exception posts the no-connection
                // alert and leaves the loop.
                if (tries < 3) {
                    continue
                } else {
                    activity.runOnUiThread( EnviarTokenNoConnection(this) )
                    break
                }
            }

            break
        }

    }
}
