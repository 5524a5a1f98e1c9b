/*
 * Builds the day card for a date with no assignment: DataEsc gives the weekday and the day number,
 * Legenda picks the message and the icon colour, and Motivo is shown as the reason. newInstance
 * stores thirteen values, and onCreateView reads DataEsc, Legenda, Motivo and Visualizada from
 * them. Colours are set in order, red or yellow first and then grey for a viewed day, so the grey
 * wins.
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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class fragment_naoescalado : Fragment()
{
    lateinit var wDataEsc : TextView
    lateinit var wNumeroIconeDia : TextView
    lateinit var wDiaSemana : TextView
    lateinit var wMsgNaoEscalado : TextView
    lateinit var wMotivo : TextView
    var wCtrlAcao = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_naoescalado,container,false)

        wDataEsc = view.findViewById(R.id.DataEsc)
        wDataEsc.text = arguments?.getString("DataEsc")

        val wDataTela = wDataEsc.text.toString()

        // dd/MM/yyyy -> yyyy-MM-dd
        // Requires DataEsc as exactly "dd/MM/yyyy"; e.g. "05/03/2024" becomes "2024-03-05". A null
        // or shorter argument makes substring throw when the view is created.
        val wStrData = StringBuilder().append(wDataTela.substring(6,10)).append("-").append(wDataTela.substring(3,5)).append("-").append(wDataTela.substring(0,2)).toString()

        wDiaSemana = view.findViewById(R.id.DiaSemana)

//------------------ Instância Calendar -----------------------------------------------------------------
        val date = SimpleDateFormat("yyyy-MM-dd").parse(wStrData)

        // instância Calendar
        val calendar = Calendar.getInstance()
        // The parse and Calendar.getInstance share the default time zone, so the weekday below is
        // that of the shown date. Unreadable text has already thrown ParseException at the parse
        // above.
        calendar.setTime(date)

        when(calendar.get(Calendar.DAY_OF_WEEK)){
            Calendar.SUNDAY -> wDiaSemana.setText(R.string.domingo)
            Calendar.MONDAY -> wDiaSemana.setText(R.string.segunda)
            Calendar.TUESDAY -> wDiaSemana.setText(R.string.terca)
            Calendar.WEDNESDAY -> wDiaSemana.setText(R.string.quarta)
            Calendar.THURSDAY -> wDiaSemana.setText(R.string.quinta)
            Calendar.FRIDAY -> wDiaSemana.setText(R.string.sexta)
            Calendar.SATURDAY -> wDiaSemana.setText(R.string.sabado)
        }
        //------------------------------------------------------------------------------------------------------

        wNumeroIconeDia = view.findViewById(R.id.NumeroDia)

        // Takes the day digits from the start of the dd/MM/yyyy text.
        wNumeroIconeDia.text = wDataEsc.text.subSequence(0,2).toString()

        wMsgNaoEscalado = view.findViewById(R.id.MsgNaoEscalado)

        // uppercase() ignores the device locale, so "res" or "Res" match RES. A missing Legenda
        // stays null and falls into the Não Escalado branch.
        var wLegenda = arguments?.getString("Legenda")?.uppercase()

        if(wLegenda == "RES") {
            wMsgNaoEscalado.setText("*** Funcionário na Reserva ***")
            wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_vermelho)
        }else{
            wMsgNaoEscalado.setText("*** Funcionário Não Escalado ***")
            wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_amarelo)
        }

        wMotivo = view.findViewById(R.id.Motivo)
        wMotivo.text = arguments?.getString("Motivo")

        if(arguments != null)
        {
            // A missing key reads as 0, so the legend colour stays.
            val stat = arguments!!.getByte("Visualizada", 0)

            // This runs after the legend colour is set, so a viewed day is grey whether it is RES
            // or not.
            if (stat == 1.toByte()) {
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_cinza)
            }
        }

        // The empty listener makes the card consume taps without acting on them.
        view.setOnClickListener {  }

        return view
    }

    override fun onResume() {
        super.onResume()

        wCtrlAcao = true
    }

    companion object
    {
        // Each of the thirteen values goes under its own key. fVisualizada must not be null,
        // because the cast to Byte throws for null.
        fun newInstance(fDataEsc : String? , fLinha : String? , fTabela : String? , fMotivo : String? , fVeiculo : String? , fLocalPegada : String? , fTurno1Ini : String?, fTurno1Fim : String? , fTurno2Ini : String? , fTurno2Fim : String? , fApelido : String? , fVisualizada : Byte? , fLegenda : String?) : fragment_naoescalado
        {
            val args = Bundle()

            args.putString("DataEsc",fDataEsc)

            args.putString("Linha",fLinha)
            args.putString("Tabela",fTabela)
            args.putString("Motivo",fMotivo)
            args.putString("Veiculo",fVeiculo)
            args.putString("LocalPegada",fLocalPegada)
            args.putString("Turno1Ini",fTurno1Ini)
            args.putString("Turno1Fim",fTurno1Fim)
            args.putString("Turno2Ini",fTurno2Ini)
            args.putString("Turno2Fim",fTurno2Fim)
            args.putString("Apelido",fApelido)
            args.putByte("Visualizada",fVisualizada as Byte)
            args.putString("Legenda",fLegenda)

            val fragment = fragment_naoescalado()

            fragment.arguments = args

            return fragment
        }
    }
}
