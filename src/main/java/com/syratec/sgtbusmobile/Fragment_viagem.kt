/*
 * Shows one trip as a list item. A factory packs seven nullable strings into the fragment's
 * arguments Bundle, and onCreateView reads them back by the same keys into the inflated views. The
 * arguments must therefore be set through newInstance before the view is created.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * File-private, so these constants do not clash with the same names declared in the other fragment
 * files.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class fragment_viagem : Fragment() {

    // view binding
    lateinit var wSequencia : TextView
    lateinit var wLinha : TextView
    lateinit var wSentido : TextView
    lateinit var wTipo : TextView
    lateinit var wSaida : TextView
    lateinit var wChegada : TextView
    /**
     * Starts true and is set back to true on every resume; nothing else in this class changes it.
     */
    var wCtrlAcao : Boolean = true
    lateinit var wImgAPD : ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v : View = inflater.inflate(R.layout.fragment_viagem, container, false)

        // view binding
        wSequencia = v.findViewById(R.id.Sequencia)
        // A missing value leaves the text null; otherwise it is left-padded to two characters, so
        // "7" shows as "07" while "12" or "123" stay unchanged.
        wSequencia.text = arguments?.getString("Sequencia")?.padStart(2,'0')

        wLinha = v.findViewById(R.id.Linha)
        wLinha.text = arguments?.getString("Linha")

        wSentido = v.findViewById(R.id.Sentido)
        wSentido.text = arguments?.getString("Sentido")

        wTipo = v.findViewById(R.id.Tipo)
        wTipo.text = arguments?.getString("Tipo")

        wSaida = v.findViewById(R.id.Saida)
        wSaida.text = arguments?.getString("Saida")

        wChegada = v.findViewById(R.id.Chegada)
        wChegada.text = arguments?.getString("Chegada")

        wImgAPD = v.findViewById(R.id.ImgAPD)
        // Only the exact string "Sim" shows the icon; any other value, including null, keeps the
        // visibility the layout gives it.
        if (arguments?.getString("APD") == "Sim") {
            wImgAPD.visibility = View.VISIBLE
        }

        // clicks on the item are consumed without any action
        v.setOnClickListener { view ->
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        wCtrlAcao = true
    }

    companion object {
        /**
         * Each parameter is stored under the key onCreateView reads back, so a renamed key must
         * change in both places; null values are stored and read back as null.
         */
        fun newInstance(fSequencia: String?, fLinha : String?, fSentido : String?, fTipo : String?, fSaida : String?, fChegada : String?, fAPD : String?) : fragment_viagem {
            val args = Bundle()
            args.putString("Sequencia", fSequencia)
            args.putString("Linha", fLinha)
            args.putString("Sentido", fSentido)
            args.putString("Tipo", fTipo)
            args.putString("Saida", fSaida)
            args.putString("Chegada", fChegada)
            args.putString("APD", fAPD)
            val fragment = fragment_viagem()
            fragment.setArguments(args)
            return fragment
        }
    }
}
