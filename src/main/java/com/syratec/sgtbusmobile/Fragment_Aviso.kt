package com.syratec.sgtbusmobile

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Private keeps this file-scoped, so each fragment file in this package can declare the same key
 * names without a clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Card for one notice in the list. It shows the type, a coloured letter icon and the first 40
 * characters of the text. A tap opens activity_aviso, and calls and messages not yet seen are
 * marked as seen on the web service.
 */
class fragment_Aviso : Fragment() {

    lateinit var wTipoAviso: TextView // Identifica como sendo uma chamada, mensagem ou vencimento da CNH
    lateinit var wLetraIconeTipo: TextView // Letra (C, M, V ou X) colocada dentro do ícone circular
    lateinit var wLeiaMais: TextView // Texto "Leia Mais", oculto quando o tipo do aviso não é reconhecido
    lateinit var wAmostraTexto: TextView // Amostra do Texto da Chamada, Mensagem ou do Vencimento da CNH
    var wCtrlAcao = true // Impede que o aviso seja aberto mais de uma vez antes do fragment ser retomado
    companion object {

        // Com esse método eu demonstro para quem está usando essa classe que os parâmetros necessários para a criação
        // de um objeto do tipo desta classe são esses aqui
        fun newInstance(fTipo: String?, fTexto: String?, fVisualizada: Byte?, fID: Int?, fDataBloq: String?): fragment_Aviso {
            val args = Bundle() // Criando um objeto do tipo Bundle
            args.putString("Tipo", fTipo) // Colocando o Tipo em uma String
            args.putString("Texto", fTexto) // Colocando o Texto em uma String
            // fVisualizada and fID must be non-null here, because these casts throw on null. Tipo,
            // Texto and DataBloq may be null when stored.
            args.putByte("Visualizada", fVisualizada as Byte) // Colocando o Status de Visualizada em um Byte
            args.putInt("ID", fID as Int) // Colocando o ID da Chamada ou da Mensagem em um Int
            args.putString("DataBloq", fDataBloq)
            val fragment = fragment_Aviso() // Criando um fragment do tipo Aviso
            fragment.arguments = args // Associando os argumentos (Tipo, Texto, Visualizada, ID e DataBloq) ao fragment
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_aviso, container, false)

        wTipoAviso = view.findViewById<TextView>(R.id.TipoAviso)
        wTipoAviso.text = arguments?.getString("Tipo")

        // Definindo a letra e a cor do ícone conforme o tipo do aviso
        wLetraIconeTipo = view.findViewById<TextView>(R.id.LetraIconeTipo)
        wLeiaMais = view.findViewById<TextView>(R.id.LeiaMais)
        // The letter and colour chosen here are also passed to activity_aviso as LetraIconeTipo.
        // An unknown type gets X and hides "Leia Mais".
        if (wTipoAviso.text == "Chamada") {
            wLetraIconeTipo.text = "C"
            wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_vermelho)
        } else if (wTipoAviso.text == "Mensagem") {
            wLetraIconeTipo.text = "M"
            wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_azul)
        } else if (wTipoAviso.text == "Vencimento CNH") {
            wLetraIconeTipo.text = "V"
            wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_laranja)
        } else {
            wLetraIconeTipo.text = "X"
            wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_preto)
            wLeiaMais.visibility = View.INVISIBLE
        }

        wAmostraTexto = view.findViewById<TextView>(R.id.AmostraTexto)
        // Texto must not be null, because the cast to Int throws when the length is null. For
        // example, a 50-character text shows its first 40 characters plus "...", 43 in all. A text
        // of exactly 40 characters is shown whole.
        if ((arguments?.getString("Texto")?.length as Int) <= 40) {
            wAmostraTexto.text = arguments?.getString("Texto")
        } else {
            val vAmostraTexto = arguments?.getString("Texto")?.substring(0, 40)
            wAmostraTexto.text = vAmostraTexto + "..."
        }

        // Alterando o visual das Chamadas ou Mensagens que já foram visualizadas pelo usuário
        val vVisualiz: Byte? = arguments?.getByte("Visualizada", 0)
        // getByte falls back to 0 when the key is absent, so such a notice is drawn as not seen.
        if (vVisualiz != null && vVisualiz == 1.toByte()) {
            wTipoAviso.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            wTipoAviso.setTextSize(28f)
            wTipoAviso.setTextColor(Color.GRAY)
            wAmostraTexto.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            wAmostraTexto.setTextSize(14f)
        }

        view.setOnClickListener({ v: View? ->

                if (wTipoAviso.text != "Sem Avisos") {

                    // The flag stays false until onResume, so repeated taps while the activity is
                    // opening start only one activity and one web service call.
                    if (wCtrlAcao == true) {
                        wCtrlAcao = false

                        // Ao clicar no Layout eu chamo a Activity_Aviso enviando como parâmetros a letra do ícone, o tipo, o texto e a "DataBloq"
                        val intent = Intent(requireContext(), activity_aviso::class.java)
                        // activity_aviso receives the icon letter and type as already shown on the
                        // card, plus the raw Texto and DataBloq.
                        intent.putExtra("LetraIconeTipo", wLetraIconeTipo.text)
                        intent.putExtra("TipoAviso", wTipoAviso.text)
                        intent.putExtra("TextoAviso", arguments?.getString("Texto"))
                        intent.putExtra("DataBloq", arguments?.getString("DataBloq"))
                        val options = ActivityOptions.makeCustomAnimation(requireContext(), android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        startActivity(intent, options.toBundle())

                        // Verificando se a notificação que o usuário acabou de clicar não é uma chamada nem uma mensagem
                        if (!(arguments?.getString("Tipo").equals("Chamada")) && !(arguments?.getString("Tipo").equals("Mensagem"))) {
                            wTipoAviso.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                            wTipoAviso.setTextSize(28f)
                            wTipoAviso.setTextColor(Color.GRAY)
                            wAmostraTexto.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                            wAmostraTexto.setTextSize(14f)
                            // The seen state is kept in the arguments Bundle, so later taps and a
                            // rebuilt view read Visualizada = 1.
                            arguments?.putByte("Visualizada", 1)
                            // Sai da função após alterar o visual do wTipoAviso e wAmostraTexto
                            return@setOnClickListener
                        }
                        // Verificando se a notificação que o usuário acabou de clicar já foi ou não visualizada
                        val vVisualizada = arguments?.getByte("Visualizada", 0)
                        // Only notices not yet seen trigger a web service call. A missing flag
                        // reads as 0.
                        if (vVisualizada != null && vVisualizada == 0.toByte()) {
                            // Atualiza a variável "Visualizada" deste Aviso particular(Chamada/Mensagem) usando o WebService
                            if (arguments?.getString("Tipo").equals("Chamada")) {
                                VistoChamada3(arguments?.getInt("ID") as Int, 1, MainActivity.wEmpresa)
                            } else {
                                VistoMensagem3(arguments?.getInt("ID") as Int, 1, MainActivity.wEmpresa)
                            }
                        }

                    }

                }

        })

        return view

    }

    override fun onResume() {
        super.onResume()
        // Re-enables taps when the user comes back from activity_aviso.
        wCtrlAcao = true
    }

    /**
     * Marks message fID as seen (fVisto = 1) for company fEmpresa on a background thread. Only a
     * reply of 1 greys the card and records Visualizada = 1. Any other reply, or three failed
     * attempts, shows a dialog whose OK button closes the whole app.
     */
    private fun VistoMensagem3(fID: Int, fVisto: Int, fEmpresa: Int) {

        // Iniciando uma thread auxiliar para poder escutar a resposta do WebService Service
        if (!MainActivity.wAuxThread2.isInterrupted) {
            // The previous request thread shared through MainActivity is signalled before the
            // field is replaced with the new thread.
            MainActivity.wAuxThread2.interrupt()
        }
        MainActivity.wAuxThread2 = Thread(Runnable {

            val soapObject = SoapObject("http://tempuri.org/", "VistoMensagem3") //With METHOD_NAME you will select the function you want to perform on the webservice
            // Colocando os parâmetros em seus respectivos campos
            soapObject.addProperty("fID", fID)
            soapObject.addProperty("fVisto", fVisto)
            soapObject.addProperty("fEmpresa", fEmpresa)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.setOutputSoapObject(soapObject)
            // Uses .NET-style encoding for the asmx service endpoint.
            envelope.dotNet = true

            val http = HttpTransportSE("https://ws.avisos.example/Servico/Mensagens.asmx")
            http.debug = true

            // Up to three attempts. Only an exception moves on to the next attempt. A reply that
            // arrives but is not 1 ends the loop at once.
            for(vContador in 1..3) {
                try {
                    http.call("http://tempuri.org/VistoMensagem3", envelope)
                    // The reply must parse as an integer equal to 1. Text that is not numeric
                    // throws NumberFormatException, which the catch below counts as a failed
                    // attempt.
                    if (envelope.response == null || envelope.response.toString().toInt().equals(1) == false) {
                        // Views and dialogs must be touched on the UI thread. If the fragment is
                        // no longer attached, activity is null and nothing is shown.
                        activity?.runOnUiThread(Runnable {
                            AlertDialog.Builder(requireContext())
                                    .setTitle("Oops!!!")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", { dialog, which ->
                                        activity?.finishAffinity()
                                    })
                                    .show()
                        })
                        break
                    } else {
                        // Same visual change as onCreateView applies to notices already seen, so a
                        // refreshed card and a live one look alike.
                        activity?.runOnUiThread(Runnable {
                            // Alterando o visual das Chamadas ou Mensagens que já foram visualizadas pelo usuário
                            wTipoAviso.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                            wTipoAviso.setTextSize(28f)
                            wTipoAviso.setTextColor(Color.GRAY)
                            wAmostraTexto.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                            wAmostraTexto.setTextSize(14f)
                            arguments?.putByte("Visualizada", 1)
                        })
                        break
                    }
                } catch (ex: Exception) {
                    // Attempts 1 and 2 fail silently. The dialog appears only after the third
                    // exception.
                    if (vContador < 3) continue

                    activity?.runOnUiThread(Runnable {
                        AlertDialog.Builder(requireContext())
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK", { dialog, which -> activity?.finishAffinity() })
                                .show()
                    })
                    break
                }
            } // Fim do FOR que tenta enviar para o WebService

        }); // Fim da Thread
        // Dando Start na Thread
        MainActivity.wAuxThread2.start()
    }

    /**
     * Same flow as VistoMensagem3, but calls the VistoChamada3 operation for call fID.
     */
    private fun VistoChamada3(fID: Int, fVisto: Int, fEmpresa: Int) {

        // Iniciando uma thread auxiliar para poder escutar a resposta do WebService Service
        if (!MainActivity.wAuxThread2.isInterrupted) {
            // The previous request thread shared through MainActivity is signalled before the
            // field is replaced with the new thread.
            MainActivity.wAuxThread2.interrupt()
        }
        MainActivity.wAuxThread2 = Thread(Runnable {

            val soapObject = SoapObject("http://tempuri.org/", "VistoChamada3") //With METHOD_NAME you will select the function you want to perform on the webservice
            // Colocando os parâmetros em seus respectivos campos
            soapObject.addProperty("fID", fID)
            soapObject.addProperty("fVisto", fVisto)
            soapObject.addProperty("fEmpresa", fEmpresa)

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.setOutputSoapObject(soapObject)
            envelope.dotNet = true

            val http = HttpTransportSE("https://ws.avisos.example/Servico/Mensagens.asmx")
            http.debug = true

            // Up to three attempts. Only an exception moves on to the next attempt. A reply that
            // arrives but is not 1 ends the loop at once.
            for(vContador in 1..3) {
                try {
                    http.call("http://tempuri.org/VistoChamada3", envelope)
                    // The reply must parse as an integer equal to 1. Text that is not numeric
                    // throws NumberFormatException, which the catch below counts as a failed
                    // attempt.
                    if (envelope.response == null || envelope.response.toString().toInt().equals(1) == false) {
                        activity?.runOnUiThread(Runnable {
                            AlertDialog.Builder(requireContext())
                                    .setTitle("Oops!!!")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                    .setCancelable(false)
                                    .setNegativeButton("OK", { dialog, which ->
                                        activity?.finishAffinity()
                                    })
                                    .show()
                        })
                        break
                    } else {
                        // Same visual change as onCreateView applies to notices already seen, so a
                        // refreshed card and a live one look alike.
                        activity?.runOnUiThread(Runnable {
                            // Alterando o visual das Chamadas ou Mensagens que já foram visualizadas pelo usuário
                            wTipoAviso.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                            wTipoAviso.setTextSize(28f)
                            wTipoAviso.setTextColor(Color.GRAY)
                            wAmostraTexto.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                            wAmostraTexto.setTextSize(14f)
                            arguments?.putByte("Visualizada", 1)
                        })
                        break
                    }
                } catch (ex: Exception) {
                    // Attempts 1 and 2 fail silently. The dialog appears only after the third
                    // exception.
                    if (vContador < 3) continue

                    activity?.runOnUiThread(Runnable {
                        AlertDialog.Builder(requireContext())
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK", { dialog, which -> activity?.finishAffinity() })
                                .show()
                    })
                    break
                }
            } // Fim do FOR que tenta enviar para o WebService

        }); // Fim da Thread
        // Dando Start na Thread
        MainActivity.wAuxThread2.start()
    }
}
