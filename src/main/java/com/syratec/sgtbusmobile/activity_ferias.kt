package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class activity_ferias : AppCompatActivity(), View.OnClickListener {

    lateinit var wLayoutPrincipal     // Identificação do objeto de layout
            : RelativeLayout
    lateinit var wIdentFuncionario    // Identificação do objeto de identificação do funcionário
            : TextView
    lateinit var wTipoFerias          // Identificação do objeto de tipo de férias
            : TextView
    lateinit var wDataInicial         // Identificação do objeto de data inicial de férias
            : TextView
    lateinit var wDataFinal           // Identificação do objeto de data final de férias
            : TextView
    lateinit var wDescEmp             // Identificação do objeto de descrição da empresa
            : TextView
    var wImageLogo                    // Identificação do objeto de logo do layout
            : ImageView? = null
    var wCtrlAcao = true              // Flag para controle de ação do botão

    /****************************************************************************/
    /*                                                                          */
    /*        M I C R O      R O T I N A S     D E     S U P O R T E          */
    /*                                                                          */
    /****************************************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        // Executa a criação da atividade

        // Coloca o cabeçalho convencional
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ferias)

        // Coloca o logo
        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        // Coloca o nome da empresa
        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.setText(MainActivity.wInfoEmpresa.descricao)

        // Recolhe as informações de férias
        ObterFerias(
            MainActivity.Companion.wMatricula.getText().toString().toInt(),
            MainActivity.Companion.wEmpresa
        )

        // Coloca o menu superior
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onClick(view: View) {
        // Nenhum tratamento de toque nesta atividade
    }

    override fun onResume() {
        // Retorna ao programa

        // Coloca o cabeçalho convencional
        super.onResume()

        // Executa as atualizações necessárias
        wCtrlAcao = true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Retorna para a atividade anterior

        // Executa o retorno para a atividade anterior
        onBackPressed()
        return true
    }

    /****************************************************************************/
    /*                                                                          */
    /*              M I C R O      R O T I N A S     L O C A I S              */
    /*                                                                          */
    /****************************************************************************/

    private fun ObterFerias(fMatricula: Int, fEmpresa: Int) {
        // Obtém as informações de férias para o funcionário

        // Interrompe a Thread anterior se ela ainda não foi interrompida
        if (!MainActivity.Companion.wAuxThread.isInterrupted) MainActivity.Companion.wAuxThread.interrupt()

        // Constrói e executa a nova Thread de acesso
        MainActivity.Companion.wAuxThread = Thread(object : Runnable {
            override fun run() {
                // Cria o objeto de requisição de conexão
                val wRequest = SoapObject(
                    "http://tempuri.org/",
                    "ObterFerias"
                )

                // Coloca as propriedades passadas como parâmetro
                wRequest.addProperty("fFuncionario", fMatricula)
                wRequest.addProperty("fEmpresa", fEmpresa)

                // Cria o envelope SOAP
                val wEnvelope = SoapSerializationEnvelope(
                    SoapEnvelope.VER11
                )

                // Coloca o objeto de requisição no envelope
                wEnvelope.setOutputSoapObject(wRequest)
                wEnvelope.dotNet = true

                // Cria o transportador HTTP
                val wTransport = HttpTransportSE(
                    "https://www.transit-service.example/WebService/Mensagens.asmx"
                )
                wTransport.debug = true

                // Abre a conexão com o Web Service (até 3 tentativas...)
                var wContaTentativa = 1
                while (wContaTentativa <= 3) {
                    try {
                        // Executa a chamada ao Web Service
                        wTransport.call(
                            "http://tempuri.org/ObterFerias",
                            wEnvelope
                        )

                        // Verifica se solicitação voltou
                        if (wEnvelope.response != null) {
                            // Processa o retorno do acesso
                            val wRetorno = wEnvelope.response.toString()

                            // Recolhe as informações do retorno
                            var wID: String? = null
                            var wTipo: String? = null
                            var wVencimento: String? = null
                            var wDataIni: Date? = null
                            var wDataFim: Date? = null
                            var wApelido: String? = null
                            var wFormat: SimpleDateFormat
                            var wPos1: Int
                            var wPos2: Int

                            // ID
                            wPos1 = wRetorno.indexOf("{ID=") + 4
                            wPos2 = wRetorno.indexOf(";")
                            wID = wRetorno.substring(wPos1, wPos2)

                            // Preenche a demais informações se tiver
                            if (wID != "0") {
                                // Tipo
                                wPos1 = wRetorno.indexOf("; Tipo=") + 7
                                wPos2 = wRetorno.indexOf("; Vencimento=")
                                wTipo = wRetorno.substring(wPos1, wPos2)

                                // Vencimento
                                wPos1 = wRetorno.indexOf("; Vencimento=") + 13
                                wPos2 = wRetorno.indexOf("; DataInicial=")
                                wVencimento = wRetorno.substring(wPos1, wPos2)

                                // DataIni
                                wFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                wPos1 = wRetorno.indexOf("; DataInicial=") + 14
                                wPos2 = wRetorno.indexOf("; DataFinal=")
                                wDataIni = wFormat.parse(wRetorno.substring(wPos1, wPos2))

                                // DataFim
                                wFormat =
                                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                wPos1 = wRetorno.indexOf("; DataFinal=") + 12
                                wPos2 = wRetorno.indexOf("; Apelido=")
                                wDataFim = wFormat.parse(wRetorno.substring(wPos1, wPos2))

                                // Apelido
                                wPos1 = wRetorno.indexOf("; Apelido=") + 10
                                wPos2 = wRetorno.indexOf("; };")
                                wApelido = wRetorno.substring(wPos1, wPos2)
                            }

                            // Mostra o resultado da comunicação (em procedimento de thread)
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    // A screen the user has left shows nothing.
                                    if (isFinishing) return
                                    // Verifica se funcionário tem ferias
                                    if (wID == "0") {
                                        AlertDialog.Builder(this@activity_ferias)
                                            .setTitle("Mensagem")
                                            .setMessage("Funcionário sem informação de Férias para visualizar")
                                            .setCancelable(false)
                                            .setNegativeButton(
                                                "OK",
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(
                                                        dialog: DialogInterface,
                                                        id: Int
                                                    ) {
                                                        // Encerra a atividade
                                                        finish()
                                                    }
                                                }).show()
                                    } else {
                                        // Confirma informações

                                        // Coloca o número do funcionário e apelido nas informações
                                        wIdentFuncionario =
                                            findViewById<TextView>(R.id.IdentFuncionario)
                                        wIdentFuncionario.setText(
                                            "Funcionário: " + MainActivity.Companion.wMatricula.getText()
                                                .toString() + " - " + wApelido
                                        )

                                        // Coloca o tipo de férias nas informações
                                        wTipoFerias =
                                            findViewById<TextView>(R.id.TipoFerias)
                                        if (wTipo == "F") {
                                            wTipoFerias.setText(R.string.confirmadas)
                                            wTipoFerias.setTextColor(Color.GREEN)
                                        } else {
                                            wTipoFerias.setText(R.string.programadas)
                                            wTipoFerias.setTextColor(Color.RED)
                                        }

                                        // Coloca as datas nas informações
                                        val wFormatTela =
                                            SimpleDateFormat("dd/MM/yyyy")
                                        wDataInicial =
                                            findViewById<TextView>(R.id.DataInicial)
                                        wDataInicial.setText(
                                            wFormatTela.format(wDataIni)
                                        )
                                        wDataFinal =
                                            findViewById<TextView>(R.id.DataFinal)
                                        wDataFinal.setText(
                                            wFormatTela.format(wDataFim)
                                        )

                                        // Libera a tela para visualização
                                        wLayoutPrincipal =
                                            findViewById<RelativeLayout>(R.id.Principal)
                                        wLayoutPrincipal.setVisibility(View.VISIBLE)
                                    }
                                }
                            })
                        } else {
                            // Não conseguiu fazer a conexão correta (em procedimento de thread)
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    if (isFinishing) return
                                    AlertDialog.Builder(this@activity_ferias)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton(
                                            "OK",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(
                                                    dialog: DialogInterface,
                                                    id: Int
                                                ) {
                                                    // Encerra as atividades
                                                    finishAffinity()
                                                }
                                            }).show()
                                }
                            })
                        }

                        // Sai do laço de repetição
                        break
                    } catch (erro: Exception) {
                        // Falha no acesso: tenta novamente
                    }
                    wContaTentativa += 1
                }

                // Verifica se não conseguiu fazer a conexão após as 3 tentativas
                if (wContaTentativa > 3) {
                    // Não conseguiu fazer a conexão correta (em procedimento de thread)
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            if (isFinishing) return
                            AlertDialog.Builder(this@activity_ferias)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton(
                                    "OK",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(
                                            dialog: DialogInterface,
                                            id: Int
                                        ) {
                                            // Encerra as atividades
                                            finishAffinity()
                                        }
                                    }).show()
                        }
                    })
                }
            }
        })
        MainActivity.Companion.wAuxThread.start()
    }
}
