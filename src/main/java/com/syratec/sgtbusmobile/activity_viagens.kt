/*
 * Displays the trips for one table and date. onCreate fills the header from company data held in
 * MainActivity's companion and from the intent extras, then starts a worker thread that calls a
 * SOAP web service. That thread parses the response text by searching for field markers, creates
 * one fragment per record, and adds them all to a container in a single transaction. A layout
 * listener shows a scroll hint once the content is taller than the scroll view, and alert dialogs
 * for failures or empty results close either this activity or the whole task.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxThread
import com.syratec.sgtbusmobile.MainActivity.Companion.wBmp_Logo
import com.syratec.sgtbusmobile.MainActivity.Companion.wEmpresa
import com.syratec.sgtbusmobile.MainActivity.Companion.wInfoEmpresa
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class activity_viagens : AppCompatActivity(), View.OnClickListener {
    lateinit var wTabela: TextView
    lateinit var wDataEsc: TextView
    lateinit var wDescEmp: TextView
    lateinit var wPrompt_Tabela: TextView
    lateinit var wScroll: NestedScrollView
    lateinit var wContainer: LinearLayout
    lateinit var wImgRolagem: ImageView
    var wImageLogo: ImageView? = null
    var wCtrlAcao = true
    /**
     * Holds the fragment created most recently. The parse loop replaces it for every record, so
     * after loading it refers only to the last trip added.
     */
    var wAuxFragmentoViagem: fragment_viagem = fragment_viagem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viagens)

        wImageLogo = findViewById(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(wBmp_Logo)

        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = wInfoEmpresa.descricao

        wPrompt_Tabela = findViewById(R.id.Prompt_Tabela)
        // A perfil of exactly "F" switches the label to the os string. Any other value, including
        // an empty one, uses the tabela string.
        if (wInfoEmpresa.perfil=="F")
            wPrompt_Tabela.text = getString(R.string.os)
        else
            wPrompt_Tabela.text = getString(R.string.tabela)

        wTabela = findViewById(R.id.Tabela)
        // The !! throws if the activity was started without extras. Both "Tabela" and "DataEsc"
        // are expected to be present.
        wTabela.text = this.intent.extras!!.getString("Tabela")

        wDataEsc = findViewById(R.id.DataEsc)
        wDataEsc.text = this.intent.extras!!.getString("DataEsc")

        wScroll = findViewById(R.id.Rolagem)
        wContainer = findViewById(R.id.Container_Fragment_5)
        wImgRolagem = findViewById(R.id.ImgRolagem)
        // Rebuilds DataEsc from a day/month/year layout into year-month-day. Characters 0-1, 3-4
        // and 6-9 become "YYYY-MM-DD", so text "DD/MM/YYYY" becomes "YYYY-MM-DD". Text shorter
        // than 10 characters makes subSequence throw here.
        ViagensTabela(wEmpresa, "${ wDataEsc.text.subSequence(6,10) }-${ wDataEsc.text.subSequence(3, 5) }-${ wDataEsc.text.subSequence(0, 2) }", intent.extras!!.getString("Tabela")!!)

        // The listener stays registered and runs on every layout pass. It only ever makes the hint
        // visible and never hides it again.
        wContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (wContainer.height > wScroll.height )
                    wImgRolagem.visibility = View.VISIBLE
            }
        })

        // Configuração da ToolBar
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        wCtrlAcao = true
    }

    /**
     * Makes the toolbar's Up arrow behave the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun ViagensTabela (fEmpresa:Int, fData:String, fTabela:String) {
        // The worker thread lives in MainActivity's companion. The previous thread is signalled
        // before a new one replaces it in wAuxThread.
        if( !wAuxThread.isInterrupted )
            wAuxThread.interrupt()
        wAuxThread = Thread(object: Runnable {

            override fun run() {

                // AQUI FICAM AS ACOES A SEREM EXECUTADAS
                val SOAP_ACTION = "http://tempuri.org/ViagensTabela"
                val OPERATION_NAME = "ViagensTabela"
                val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
                val SOAP_ADDRESS = "http://service.example/WS/PublicaEscala.asmx"
                val request = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
                request.addProperty("fEmpresa", fEmpresa)
                request.addProperty("fData", fData)
                request.addProperty("fTabela", fTabela)
                val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                soapEnvelope.setOutputSoapObject(request)
                // Builds a SOAP 1.1 envelope, with ksoap2's dotNet mode set for the .asmx service.
                soapEnvelope.dotNet = true
                val transporte = HttpTransportSE(SOAP_ADDRESS)
                transporte.debug = true
                // Counts attempts, starting at 1. Both the transport and the envelope are reused
                // on every retry.
                var ctrl = 1
                // Até três tentativas: uma falha na chamada ou no processamento repete tudo
                while (ctrl <= 3) {

                    try {
                        transporte.call(SOAP_ACTION, soapEnvelope)
                        // A null response shows the alert at once and ends the thread without
                        // retrying. finishAffinity closes this activity together with the ones
                        // below it in the task.
                        if( soapEnvelope.response == null ){
                            runOnUiThread { AlertDialog.Builder(this@activity_viagens).setTitle("Oops!!!")
                                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                    .setCancelable(false).setNegativeButton("OK") { _, _ -> finishAffinity() }.show() }
                            return
                        }

                        // Primeiro é obtida a String de resposta da chamada
                        val Resultado = soapEnvelope.response.toString()

                        // Agora é iniciado o processamento dos dados retornados
                        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                        // A result of -1 means no records were found. A match at index 0 also
                        // fails the wInicio > 0 test in the loop.
                        var wInicio = Resultado.indexOf("{Sequencia=", 0)
                        var wCont = 0
                        var wAuxToken = ""
                        val Sequencia = arrayOfNulls<String>(60)
                        val Linha = arrayOfNulls<String>(60)
                        val Sentido = arrayOfNulls<String>(60)
                        val Tipo = arrayOfNulls<String>(60)
                        val Saida = arrayOfNulls<String>(60)
                        val Chegada = arrayOfNulls<String>(60)
                        val APD = arrayOfNulls<String>(60)
                        // Caps the loop at 60 records to match the array sizes. Any further
                        // records in the response are ignored.
                        var wLimite = 60

                        while (wInicio > 0 && wCont <= wLimite - 1) {

                            // Primeira variável
                            wAuxToken = "{Sequencia="
                            // Each field is the text between its own marker and the next marker,
                            // both searched from the current record's start. For "{Sequencia=3;
                            // Linha=…" this yields "3". A missing marker gives indexOf -1,
                            // substring throws, and the whole call is retried.
                            Sequencia[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; Linha=", wInicio))

                            // Segunda variável
                            wAuxToken = "; Linha="
                            Linha[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; Sentido=", wInicio))

                            // Terceira variável
                            wAuxToken = "; Sentido="
                            Sentido[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; Tipo=", wInicio))

                            // Quarta variável
                            wAuxToken = "; Tipo="
                            Tipo[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; Saida=", wInicio))

                            // Quinta variável
                            wAuxToken = "; Saida="
                            Saida[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; Chegada=", wInicio))

                            // Sexta variável
                            wAuxToken = "; Chegada="
                            Chegada[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; APD=", wInicio))

                            // Sétima variável
                            wAuxToken = "; APD="
                            APD[wCont] = Resultado.substring(Resultado.indexOf(wAuxToken, wInicio) + wAuxToken.length, Resultado.indexOf("; };", wInicio))

                            wAuxFragmentoViagem = fragment_viagem.newInstance(Sequencia[wCont], Linha[wCont], Sentido[wCont], Tipo[wCont], Saida[wCont], Chegada[wCont], APD[wCont])
                            // Fragments are tagged Frag_0, Frag_1 and so on, in response order.
                            transaction.add(R.id.Container_Fragment_5, wAuxFragmentoViagem, "Frag_$wCont")
                            // Adding 11, the length of "{Sequencia=", moves the search past the
                            // current record's marker so the next record is found.
                            wInicio = Resultado.indexOf("{Sequencia=", wInicio + 11)
                            wCont += 1
                        }

                        transaction.commitAllowingStateLoss()

                        runOnUiThread {
                            // If Sequencia[0] is null, no record was parsed. The user is told, and
                            // OK closes only this activity.
                            if(Sequencia[0]==null)
                                AlertDialog.Builder(this@activity_viagens).setTitle("Mensagem").setMessage("Não foram encontradas Viagens para esta Tabela").setCancelable(false).setNegativeButton("OK") { _, _ -> finish() }.show() }
                        // A successful parse ends the thread here, which skips the retry counter.
                        return
                    } catch (e: Exception ){
                        // Exceptions on the first and second attempts fall through to ctrl++ and
                        // retry. On the third, the alert is shown and the loop stops.
                        if (ctrl >= 3) {
                            runOnUiThread { AlertDialog.Builder(this@activity_viagens).setTitle("Oops!!!")
                                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                    .setCancelable(false).setNegativeButton("OK") { _, _ -> finishAffinity() }.show() }
                            break
                        }
                    }
                    ctrl++
                }
            }
        })
        wAuxThread.start()
    }

    override fun onClick(view: View) {
    }
}
