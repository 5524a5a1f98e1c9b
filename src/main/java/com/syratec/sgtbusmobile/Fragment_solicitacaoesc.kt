/*
 * Builds a card for a schedule request from five strings in the arguments Bundle. DataSolicita and
 * DataLan arrive as yyyy-MM-dd and are shown as dd/MM/yyyy, but only DataSolicita is parsed,
 * giving the weekday and the day number in the icon. Atendida sets the icon colour: SIM gives
 * green, NÃO gives red, and anything else gives yellow with the text replaced by Em análise.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

//----------------------------------------------------------------------------------------------------------------------
// Fragment Solicitação Escala
//----------------------------------------------------------------------------------------------------------------------
class fragment_solicitacaoesc : Fragment() {
    //------------------------------------------------------------------------------------------------------------------
    // Variaveis
    lateinit var wDiaSemana: TextView
    lateinit var wNumeroIconeDia: TextView
    lateinit var wDataSolicita: TextView
    lateinit var wDataLan: TextView
    lateinit var wSolicitacao: TextView
    lateinit var wAtendida: TextView
    lateinit var wJustificativa: TextView

    var wCtrlAcao = true //Sim, pode executar uma ação
    //------------------------------------------------------------------------------------------------------------------
    // OnCreate
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_solicitacaoesc, container, false)

        // Texto para data da Solicitação
        val dtSolicitacao = "${arguments?.getString("DataSolicita")?.substring(8,10)}" +
                "/${arguments?.getString("DataSolicita")?.substring(5,7)}" +
                "/${arguments?.getString("DataSolicita")?.substring(0,4)}"
        //------
        wDataSolicita = v.findViewById<TextView>(R.id.DataSolicita)
        // dtSolicitacao takes characters 8 to 9 as the day, 5 to 6 as the month and 0 to 3 as the
        // year. A null DataSolicita gives "null/null/null", which the parse below rejects with
        // ParseException, and a shorter string throws in substring.
        wDataSolicita .setText(dtSolicitacao)
        //-------
        // Dia da semana
        wDiaSemana = v.findViewById<TextView>(R.id.DiaSemana)

        val cal = Calendar.getInstance()
        // The parse and the Calendar both use the default time zone, so DAY_OF_WEEK matches the
        // shown date. SimpleDateFormat is lenient by default, so an out-of-range day rolls into a
        // later date.
        cal.time = SimpleDateFormat("dd/MM/yyyy",  Locale.FRENCH).parse(dtSolicitacao)

        when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> wDiaSemana.setText(R.string.segunda)

            Calendar.TUESDAY -> wDiaSemana.setText(R.string.terca)

            Calendar.WEDNESDAY ->  wDiaSemana.setText(R.string.quarta)

            Calendar.THURSDAY ->  wDiaSemana.setText(R.string.quinta)

            Calendar.FRIDAY ->  wDiaSemana.setText(R.string.sexta)

            Calendar.SATURDAY -> wDiaSemana.setText(R.string.sabado)

            Calendar.SUNDAY -> wDiaSemana.setText(R.string.domingo)
        }
        //-------
        // Circulo com o nr. do dia, cor de fundo definida conforme atendida ou não
        wNumeroIconeDia = v.findViewById<TextView>(R.id.NumeroDia)
        // These characters come from the rebuilt text, so they are the day digits of DataSolicita.
        wNumeroIconeDia.setText(dtSolicitacao.substring(0,2))
        //------
        // Data da solicitacao/aprovação
        wDataLan = v.findViewById<TextView>(R.id.DataLan)
        // DataLan is reordered the same way but only displayed, so a null value shows
        // "null/null/null" instead of throwing; a non-null string shorter than ten characters
        // still throws in substring.
        val dtLan = "${arguments?.getString("DataLan")?.substring(8,10)}" +
                "/${arguments?.getString("DataLan")?.substring(5,7)}" +
                "/${arguments?.getString("DataLan")?.substring(0,4)}"
        wDataLan.setText(dtLan)
        //------
        // Atendida SIM ou NÃO - Se Sim - ícone verde, se não - ícone vermelho. Se vazio - Em análise (ícone amarelo)
        wAtendida = v.findViewById<TextView>(R.id.Atendida)
        wAtendida.setText(arguments?.getString("Atendida"))

        // uppercase() does not depend on the device locale, so "sim" and "Sim" both count as SIM.
        if (wAtendida.text.toString().uppercase() == "SIM") {
            wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_verde) //Verde, SIM
        }
        else
        {
            // "não" uppercases to "NÃO" and matches, while "nao" without the tilde becomes "NAO"
            // and falls to the in-analysis branch.
            if (wAtendida.text.toString().uppercase() == "NÃO") {
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_vermelho) //Vermelho, NÃO
            }
            else {
                // Any other value, null or empty included, is overwritten on screen, so wAtendida
                // no longer shows the argument itself.
                wAtendida.setText("Em análise")
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_amarelo) //Amarelo, em análise
            }
        }
        //------
        wJustificativa = v.findViewById<TextView>(R.id.Justificativa)
        wJustificativa.setText(arguments?.getString("Justificativa"))
        //------
        // Solicitação - Folgas, descanso
        wSolicitacao = v.findViewById<TextView>(R.id.Solicitacao)
        wSolicitacao.setText(arguments?.getString("Solicitacao"))

        //------
        v.setOnClickListener { view ->
            //Nenhuma ação ao clicar
        }//setOnClickListener
        //------------------------------------
        return v
    }

    companion object {
        /**
         * Stores the five values under the keys onCreateView reads. DataSolicita must be a full
         * yyyy-MM-dd date for the view to build, while DataLan may be null but not a shorter
         * non-null string.
         */
        fun newInstance(fDataLan: String?, fDataSolicita: String?, fSolicitacao: String?, fAtendida: String?, fJustificativa: String?): fragment_solicitacaoesc {
            val bundle = Bundle()
            bundle.putString("DataLan",fDataLan)
            bundle.putString("DataSolicita", fDataSolicita)
            bundle.putString("Solicitacao", fSolicitacao)
            bundle.putString("Atendida", fAtendida)
            bundle.putString("Justificativa",fJustificativa)


            //-----
            val fragment = fragment_solicitacaoesc()
            fragment.arguments = bundle
            return fragment
        } //Fim, newInstance
    }//Fim - Companion

    //------------------------------------------------------------------------------------------------------------------
    // onResume
    override fun onResume() {

        super.onResume()
        // Sets wCtrlAcao back to true on every resume, the first display included.
        wCtrlAcao = true
    }//Fim - onResume
    //------------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------------
} //Fim - Class
