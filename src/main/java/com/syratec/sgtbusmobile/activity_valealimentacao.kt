/*
 * Shows an employee's meal-voucher summary: onCreate fills the company header from static state in
 * MainActivity, then ObterTickets calls a SOAP web service on a background thread stored in
 * MainActivity.wAuxThread. The worker parses the response text by searching for fixed markers,
 * then posts the result to the UI thread. There it shows either a dialog, when the quantity is "0"
 * or the call fails, or the filled-in detail layout. The call is tried up to three times when it
 * throws; a null response gives up at once.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.DialogInterface
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Activity for the meal-voucher screen; it implements View.OnClickListener, but its onClick has an
 * empty body.
 */
class activity_valealimentacao : AppCompatActivity(), View.OnClickListener {

    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView
    /**
     * Set to true on every resume.
     */
    var wCtrlAcao: Boolean = true

    /**
     * These lateinit views are assigned only inside the UI runnable of ObterTickets, so reading
     * them before a successful response throws UninitializedPropertyAccessException.
     */
    lateinit var wIdentFuncionario: TextView
    lateinit var wDataInicial: TextView
    lateinit var wDataFinal: TextView
    lateinit var wEntrega: TextView
    lateinit var wValor: TextView
    lateinit var wLayoutValor: LinearLayout
    lateinit var wLayoutPrincipal: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valealimentacao)

        // Recupera o logo da empresa a partir de 'wBmp_Logo' da classe MainActivity
        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        // The bitmap comes from a static field in MainActivity, so it must have been loaded there
        // before this screen opens.
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        // The registration field's text must be a whole number, or toInt throws here on the main
        // thread before the request is sent.
        val wMat = MainActivity.wMatricula.getText().toString().toInt()
        val wEmp = MainActivity.wEmpresa
        ObterTickets(wMat, wEmp)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The action bar may be absent, so the up button is enabled only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onResume() {
        super.onResume()
        wCtrlAcao = true
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed()
        return true
    }

    // ****************************************************************************
    // Rotina para ler os dados do Web Service
    // ****************************************************************************
    private fun ObterTickets(fMatricula: Int, fEmpresa: Int) {
        // ********************************************************************************
        // inicializa/interrompe a 'Thread'
        // ********************************************************************************
        if (!MainActivity.wAuxThread.isInterrupted()) {
            // MainActivity.wAuxThread is shared with other screens; a previous thread is
            // interrupted before the field is replaced by a new one.
            MainActivity.wAuxThread.interrupt()
        }
        // Consulta ao Web Service em Thread separada
        MainActivity.wAuxThread = Thread(object: Runnable {
            override fun run() {
                val request = SoapObject("http://tempuri.org/", "ObterTickets")
                request.addProperty("fFuncionario", fMatricula)
                request.addProperty("fEmpresa", fEmpresa)

                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                envelope.setOutputSoapObject(request)
                // dotNet makes ksoap2 encode the request the way ASP.NET services expect.
                envelope.dotNet = true

                val httpTransport = HttpTransportSE("http://www.service.example/WebService/Mensagens.asmx")
                // With debug on, the transport keeps text dumps of the request and response.
                httpTransport.debug = true

                // Até 3 tentativas em caso de falha na chamada
                var wRetry: Boolean
                // Each pass resets wRetry; only an exception on passes 1 or 2 sets it, so a null
                // response or a third failure ends the loop.
                for (i in 1..3) {
                    wRetry = false
                    try {
                        httpTransport.call("http://tempuri.org/ObterTickets", envelope)
                        if (envelope.response != null) {
                            // Variáveis
                            val wRetorno = envelope.response.toString()
                            var wCompet: Date? = null
                            var wDataFin: Date? = null
                            var wVlr: String? = null

                            //   Recupera QTDE
                            val ini = wRetorno.indexOf("{Qtde=") + "{Qtde=".length
                            val fim = wRetorno.indexOf(";")
                            val wQtde = wRetorno.substring(ini, fim)
                            // Se houver quantidade, continua
                            if (wQtde != "0") {
                                //   Recupera VALOR
                                val ini2 = wRetorno.indexOf("; Valor=") + "; Valor=".length
                                val fim2 = wRetorno.indexOf("; Compet=")
                                wVlr = wRetorno.substring(ini2, fim2)
                                //   Recupera COMPET
                                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                val ini3 = wRetorno.indexOf("; Compet=") + "; Compet=".length
                                val fim3 = wRetorno.indexOf("; DataFinal=")
                                wCompet = format.parse(wRetorno.substring(ini3, fim3))
                                //   Recupera DataFinal
                                val format2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                val ini4 = wRetorno.indexOf("; DataFinal=") + "; DataFinal=".length
                                // DataFinal is the last field, closed by "; };".
                                val fim4 = wRetorno.indexOf("; };")
                                wDataFin = format2.parse(wRetorno.substring(ini4, fim4))
                            }

                            // Atualização da Tela
                            runOnUiThread(Runnable {
                                // A screen the user has left shows nothing.
                                if (isFinishing) return@Runnable
                                // Mensagem: funcionário sem informação de Vale Alimentação
                                if (wQtde == "0") {
                                    // The dialog cannot be dismissed except by OK, which closes
                                    // this screen.
                                    AlertDialog.Builder(this@activity_valealimentacao)
                                            .setTitle("Mensagem")
                                            .setMessage("Funcionário sem informação de Vale Alimentação para visualizar.")
                                            .setCancelable(false)
                                            .setNegativeButton("OK", object: DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    finish()
                                                }
                                            })
                                            .show()
                                } else { // Atualiza a tela com as informações fornecidas
                                    // Informações do Colaborador
                                    wIdentFuncionario = findViewById<TextView>(R.id.IdentFuncionario)
                                    // Shows the registration number and nickname that MainActivity
                                    // holds.
                                    wIdentFuncionario.text = "Funcionário: " + MainActivity.wMatricula.getText().toString() + " - " + MainActivity.wAuxApelido
                                    // Data Inicial
                                    wDataInicial = findViewById<TextView>(R.id.DataInicial)
                                    // Both dates are shown day first, as dd/MM/yyyy.
                                    wDataInicial.text = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(wCompet)
                                    // Data Final
                                    wDataFinal = findViewById<TextView>(R.id.DataFinal)
                                    wDataFinal.text = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(wDataFin)
                                    // Entrega
                                    wEntrega = findViewById<TextView>(R.id.Entrega)
                                    wEntrega.text = wQtde
                                    // Valor
                                    var wValorD: Number
                                    try {
                                        // French number format reads a comma as the decimal point,
                                        // so "12,50" gives 12.5.
                                        wValorD = NumberFormat.getInstance(Locale.FRENCH).parse(wVlr)
                                    } catch (e: Exception) {
                                        // An unparseable value becomes 0, which leaves the value
                                        // row untouched by the check below.
                                        wValorD = 0
                                    }

                                    wLayoutValor = findViewById<LinearLayout>(R.id.Lay_Valor)
                                    // Only a unit value of at least one cent makes the value row
                                    // visible.
                                    if (wValorD.toDouble() >= 0.01) {
                                        wLayoutValor.visibility = View.VISIBLE
                                        wValor = findViewById<TextView>(R.id.Valor)
                                        // The total is unit value times quantity: 12.5 × 2 = 25.0,
                                        // printed with the "R$ ###,###.00" pattern.
                                        wValor.text = DecimalFormat("R$ ###,###.00").format(wValorD.toDouble() * Integer.parseInt(wQtde))
                                    }

                                    // Exibe a tela com informações
                                    wLayoutPrincipal = findViewById<RelativeLayout>(R.id.Principal)
                                    // The main layout is shown only after all fields are filled,
                                    // so the user never sees empty labels.
                                    wLayoutPrincipal.visibility = View.VISIBLE

                                }
                            })
                        } else {
                            // A null response ends the loop without a retry, because wRetry stays
                            // false.
                            runOnUiThread(Runnable {
                                if (isFinishing) return@Runnable
                                // Mensagem: provável falta de conexão com a Internet. Tente novamente mais tarde
                                AlertDialog.Builder(this@activity_valealimentacao)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, which: Int) {
                                                // finishAffinity closes this activity and the ones
                                                // below it in the task that share its affinity.
                                                finishAffinity()
                                            }})
                                        .show()
                            })
                        }
                    } catch (e: Exception) {
                        // Any exception in the try block, whether from the network or from string
                        // and date parsing, triggers another call on passes 1 and 2.
                        if (i < 3) {
                            wRetry = true
                        } else {
                            runOnUiThread(Runnable {
                                if (isFinishing) return@Runnable
                                // Mensagem: provável falta de conexão com a Internet. Tente novamente mais tarde
                                AlertDialog.Builder(this@activity_valealimentacao)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface, which: Int) {
                                                finishAffinity()
                                            }})
                                        .show()
                            })
                        }
                    }
                    // Leaves the loop after any outcome except an exception that is still allowed
                    // a retry.
                    if (!wRetry) break
                }
            }})
        // The request runs only once the thread is started here; onCreate returns without waiting
        // for it.
        MainActivity.wAuxThread.start()
    }

    /**
     * Required by View.OnClickListener.
     */
    override fun onClick(view: View) {
    }

}
