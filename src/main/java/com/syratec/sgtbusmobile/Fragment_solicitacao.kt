/*
 * Builds a request card from four strings in the arguments Bundle. DataLan arrives as yyyy-MM-dd,
 * is rebuilt as dd/MM/yyyy for display, and is parsed back to find its weekday. Prefixo is shown
 * both in its own view and inside the round icon, whose colour follows the opening words of
 * Retorno.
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

class fragment_solicitacao : Fragment() {
    lateinit var wDataLan: TextView
    lateinit var wDiaSemana: TextView
    lateinit var wPrefixo: TextView
    lateinit var wNumeroIconeDia: TextView
    lateinit var wSolicitacao: TextView
    lateinit var wRetorno: TextView
    var wCtrlAcao = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_solicitacao, container, false)
        // DataLan arrives as yyyy-MM-dd and is shown as dd/MM/yyyy
        val wData = "${arguments?.getString("DataLan")?.substring(8,10)}/" +
                "${arguments?.getString("DataLan")?.substring(5,7)}/" +
                "${arguments?.getString("DataLan")?.substring(0,4)}"
        wDataLan = view.findViewById(R.id.DataLan)
        wDataLan.text = wData
        // Dia da Semana
        wDiaSemana = view.findViewById(R.id.DiaSemana)
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH)
        val calendar = Calendar.getInstance()
        // A null DataLan makes each piece "null", so wData is "null/null/null" and the parse
        // throws ParseException; a DataLan shorter than ten characters throws earlier, in
        // substring. The parsed date and the Calendar share the default time zone, so the weekday
        // is that of the shown date.
        calendar.time = formatter.parse(wData)
        when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> wDiaSemana.setText(R.string.segunda)
            Calendar.TUESDAY -> wDiaSemana.setText(R.string.terca)
            Calendar.WEDNESDAY -> wDiaSemana.setText(R.string.quarta)
            Calendar.THURSDAY -> wDiaSemana.setText(R.string.quinta)
            Calendar.FRIDAY -> wDiaSemana.setText(R.string.sexta)
            Calendar.SATURDAY -> wDiaSemana.setText(R.string.sabado)
            Calendar.SUNDAY -> wDiaSemana.setText(R.string.domingo)
        }
        // Prefixo
        wPrefixo = view.findViewById(R.id.Prefixo)
        wPrefixo.text = arguments?.getString("Prefixo")
        wNumeroIconeDia = view.findViewById(R.id.NumeroDia)
        // The icon carries the Prefixo text, not a day number.
        wNumeroIconeDia.text = wPrefixo.text
        wRetorno = view.findViewById(R.id.Retorno)
        wRetorno.text = arguments?.getString("Retorno")
        // Branches are tried top to bottom, and startsWith is case-sensitive. For example,
        // "Atendida parcialmente" gives green, "solicitação em análise" in lower case falls to
        // grey, and a null Retorno shows as empty text and also gets grey.
        when {
            wRetorno.text.startsWith("Atendida") ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_verde)
            wRetorno.text.startsWith("Solicitação procede") ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_verde)
            wRetorno.text.startsWith("Solicitação em análise") ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_amarelo)
            wRetorno.text.startsWith("Defeito não localizado") ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_vermelho)
            wRetorno.text.startsWith("Solicitação não procede") ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_vermelho)
            wRetorno.text.startsWith("Prefixo Inexistente") ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_vermelho)
            else ->
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_cinza)
        }
        wSolicitacao = view.findViewById(R.id.Solicitacao)
        wSolicitacao.text = arguments?.getString("Solicitacao")
        // The empty listener makes the card consume taps without acting on them.
        view.setOnClickListener {
        }
        return view
    }

    override fun onResume(){
        super.onResume()
        wCtrlAcao = true
    }

    companion object {
        /**
         * Each parameter goes under the key onCreateView reads; null values are stored and read
         * back as null.
         */
        fun newInstance(fDataLan: String?, fPrefixo: String?, fSolicitacao: String?, fRetorno: String?) =
            fragment_solicitacao().apply {
                arguments = Bundle().apply {
                    putString("DataLan", fDataLan)
                    putString("Prefixo", fPrefixo)
                    putString("Solicitacao", fSolicitacao)
                    putString("Retorno", fRetorno)
                }
            }
    }
}
