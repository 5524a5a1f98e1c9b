/*
 * Builds one schedule day card from the values newInstance packs into the arguments Bundle.
 * onCreateView reads them back by the same keys, turns DataEsc from dd/MM/yyyy into yyyy-MM-dd to
 * find its weekday, and fills the views. Settings in MainActivity.wInfoEmpresa decide whether the
 * line row and the second shift are collapsed, and whether the Tabela prompt reads OS or Tabela.
 * The Ver Viagens link opens activity_viagens for this Tabela and date, and wCtrlAcao lets only
 * one such start through until onResume sets it back.
 */
package com.syratec.sgtbusmobile

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class fragment_escala : Fragment() {
    /**
     * Restores the second-shift row to its natural height when the journey is shown.
     */
    val WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT
    /**
     * The first tap on Ver Viagens clears this, and only onResume sets it again, so taps made
     * before the new activity covers this one start no second activity.
     */
    var wCtrlAcao : Boolean = true

    lateinit var wLay_Linha : LinearLayout
    lateinit var wLinha : TextView
    lateinit var wPrompt_Tabela : TextView
    lateinit var wTabela : TextView
    lateinit var wDataEsc : TextView
    lateinit var wDiaSemana : TextView
    lateinit var wNumeroIconeDia : TextView
    lateinit var wVeiculo: TextView
    lateinit var wLocalPegada: TextView
    lateinit var wPrompt_Jornada : TextView
    lateinit var wTurno1Ini: TextView
    lateinit var wPrompt_As : TextView
    lateinit var wTurno1Fim: TextView
    lateinit var wLay_Turno2 : LinearLayout
    lateinit var wTurno2Ini: TextView
    lateinit var wTurno2Fim: TextView
    lateinit var wVerViagens: TextView

    companion object {
        /**
         * Stores all twelve values under the keys onCreateView reads. fVisualizada must not be
         * null, because the cast to Byte throws for null.
         */
        fun newInstance(fDataEsc: String?, fLinha: String?, fTabela: String?, fMotivo: String?,
                        fVeiculo: String?, fLocalPegada: String?, fTurno1Ini: String?, fTurno1Fim: String?,
                        fTurno2Ini: String?, fTurno2Fim: String?, fApelido: String?,
                        fVisualizada: Byte?): fragment_escala {
            val args = Bundle()
            args.putString("DataEsc", fDataEsc)
            args.putString("Linha", fLinha)
            args.putString("Tabela", fTabela)
            args.putString("Motivo", fMotivo)
            args.putString("Veiculo", fVeiculo)
            args.putString("LocalPegada", fLocalPegada)
            args.putString("Turno1Ini", fTurno1Ini)
            args.putString("Turno1Fim", fTurno1Fim)
            args.putString("Turno2Ini", fTurno2Ini)
            args.putString("Turno2Fim", fTurno2Fim)
            args.putString("Apelido", fApelido)
            args.putByte("Visualizada", fVisualizada as Byte)
            val fragment = fragment_escala()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_escala, container, false)

        wDataEsc = view.findViewById<TextView>(R.id.DataEsc)
        wDataEsc.setText(arguments?.getString("DataEsc"))
        // DataEsc must be exactly dd/MM/yyyy: characters 6 to 9 become the year, 3 to 4 the month
        // and 0 to 1 the day, joined with hyphens. A null argument leaves the view text empty, and
        // substring then throws.
        var vDataEscVisao = wDataEsc.getText().toString()
        vDataEscVisao = vDataEscVisao.substring(6, 10) + "-" +
                vDataEscVisao.substring(3, 5) + "-" +
                vDataEscVisao.substring(0, 2)

        wDiaSemana = view.findViewById<TextView>(R.id.DiaSemana)

        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        // The parse and the Calendar both use the default time zone, so DAY_OF_WEEK is the weekday
        // of the shown date. Text the pattern cannot read throws ParseException, and because
        // SimpleDateFormat is lenient by default, an out-of-range day or month rolls over into a
        // later date.
        cal.setTime(sdf.parse(vDataEscVisao))

        when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> { wDiaSemana.setText(R.string.domingo) }
            Calendar.MONDAY -> { wDiaSemana.setText(R.string.segunda) }
            Calendar.TUESDAY -> { wDiaSemana.setText(R.string.terca) }
            Calendar.WEDNESDAY -> { wDiaSemana.setText(R.string.quarta) }
            Calendar.THURSDAY -> { wDiaSemana.setText(R.string.quinta) }
            Calendar.FRIDAY -> { wDiaSemana.setText(R.string.sexta) }
            Calendar.SATURDAY -> { wDiaSemana.setText(R.string.sabado) }
        }

        wNumeroIconeDia = view.findViewById<TextView>(R.id.NumeroDia)
        // The first two characters of the displayed date are the day digits.
        wNumeroIconeDia.text = wDataEsc.text.subSequence(0,2).toString()
        // Red is the default; the Visualizada check further down replaces it with grey, so that
        // check must stay after this line.
        wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_vermelho)

        wLay_Linha = view.findViewById<LinearLayout>(R.id.Lay_Linha)
        // Only the exact value "Não" collapses the line row, which is hidden by setting its height
        // to 0 rather than by changing its visibility.
        if (MainActivity.wInfoEmpresa.mostraLinha == "Não" ) {
            wLay_Linha.layoutParams.height = 0
        }

        wLinha = view.findViewById<TextView>(R.id.Linha)
        wLinha.setText(arguments?.getString("Linha"))

        wPrompt_Tabela = view.findViewById<TextView>(R.id.Prompt_Tabela)
        // Profile "F" labels the Tabela value as OS; every other profile, null included, labels it
        // Tabela.
        if (MainActivity.wInfoEmpresa.perfil == "F")
            wPrompt_Tabela.text = getString(R.string.os)
        else
            wPrompt_Tabela.text = getString(R.string.tabela)

        wTabela = view.findViewById<TextView>(R.id.Tabela)
        wTabela.setText(arguments?.getString("Tabela"))

        wVeiculo = view.findViewById<TextView>(R.id.Veiculo)
        wVeiculo.setText(arguments?.getString("Veiculo"))

        wLocalPegada = view.findViewById<TextView>(R.id.LocalPegada)
        wLocalPegada.setText(arguments?.getString("LocalPegada"))

        wTurno1Ini = view.findViewById<TextView>(R.id.Turno1Ini)
        wTurno1Ini.setText(arguments?.getString("Turno1Ini"))

        wTurno1Fim = view.findViewById<TextView>(R.id.Turno1Fim)
        wTurno1Fim.setText(arguments?.getString("Turno1Fim"))

        wTurno2Ini = view.findViewById<TextView>(R.id.Turno2Ini)
        wTurno2Ini.setText(arguments?.getString("Turno2Ini"))

        wTurno2Fim = view.findViewById<TextView>(R.id.Turno2Fim)
        wTurno2Fim.setText(arguments?.getString("Turno2Fim"))

        wPrompt_Jornada = view.findViewById<TextView>(R.id.Prompt_Jornada)

        wPrompt_As = view.findViewById<TextView>(R.id.Prompt_As)

        wLay_Turno2 = view.findViewById<LinearLayout>(R.id.Lay_Turno2)

        // With "Não", only the start time of the first shift is shown, under the pegada label, and
        // the second-shift row is collapsed. Any other value shows the full range, and each branch
        // sets every view the other one touches.
        if (MainActivity.wInfoEmpresa.mostraJornada == "Não") {
            wPrompt_Jornada.text = getString(R.string.pegada)
            wPrompt_As.visibility = View.INVISIBLE
            wTurno1Fim.visibility = View.INVISIBLE
            wLay_Turno2.layoutParams.height = 0
        }
        else {
            wPrompt_Jornada.text = getString(R.string.jornada)
            wPrompt_As.visibility = View.VISIBLE
            wTurno1Fim.visibility = View.VISIBLE
            wLay_Turno2.layoutParams.height = WRAP_CONTENT
        }

        arguments?.let {
            val vState = it.getByte("Visualizada", 0)
            // A missing key reads as 0 and keeps the red icon; only 1 turns it grey.
            if (vState.toInt() == 1) {
                wNumeroIconeDia.setBackgroundResource(R.drawable.circulo_cinza)
            }
        }

        this.wVerViagens = view.findViewById<TextView>(R.id.VerViagens)
        this.wVerViagens.setOnClickListener{
            if (this.wCtrlAcao){
                this.wCtrlAcao = false
                val intent = Intent(this.requireContext(), activity_viagens::class.java)
                // Passes the shown text, so DataEsc goes out in the dd/MM/yyyy form it arrived in.
                intent.putExtra("Tabela", this.wTabela.text)
                intent.putExtra("DataEsc", this.wDataEsc.text)
                val bundle = ActivityOptions.makeCustomAnimation(this.requireContext(), android.R.anim.slide_in_left,android.R.anim.slide_out_right).toBundle()
                startActivity(intent, bundle)
            }
        }

        // Empty listener makes the card consume its own clicks
        view.setOnClickListener {
        }
        return view
    }

    /**
     * Runs on first display and on every return, so Ver Viagens works again after the started
     * activity is left.
     */
    override fun onResume() {
        super.onResume()
        this.wCtrlAcao = true
    }


}
