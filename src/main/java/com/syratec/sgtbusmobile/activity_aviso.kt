/*
 * Shows a single notice passed in through intent extras: its letter icon, type, text and a
 * blocking date, together with the company logo and description from MainActivity's companion
 * object. Everything is set up once in onCreate. The icon colour depends on the notice type, and a
 * "blocked" image and message appear only when the blocking date has already been reached. The
 * toolbar's up arrow works the same as the back button.
 */
package com.syratec.sgtbusmobile

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syratec.sgtbusmobile.MainActivity.Companion.wBmp_Logo
import com.syratec.sgtbusmobile.MainActivity.Companion.wInfoEmpresa
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class activity_aviso : AppCompatActivity(), View.OnClickListener {

    var wCtrlAcao = true
    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView
    lateinit var wLetraIconeTipo: TextView
    lateinit var wTipoAviso: TextView
    lateinit var wTextoAviso: TextView
    lateinit var wImgBloqueado: ImageView
    lateinit var wStrAcessoBloq: TextView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aviso)

        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(wBmp_Logo)

        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.setText(wInfoEmpresa.descricao)

        wLetraIconeTipo = findViewById<TextView>(R.id.LetraIconeTipo)
        // The extras are force-unwrapped, so the activity must be started with them; getString may
        // still return null for a missing key, and the view then shows no text.
        wLetraIconeTipo.setText(intent.extras!!.getString("LetraIconeTipo"))

        wTipoAviso = findViewById<TextView>(R.id.TipoAviso)
        wTipoAviso.setText(intent.extras!!.getString("TipoAviso"))

        wTextoAviso = findViewById<TextView>(R.id.TextoAviso)
        wTextoAviso.setText(intent.extras!!.getString("TextoAviso"))

        val wDate = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd")

        // DataBloq must use the yyyy-MM-dd format, and SimpleDateFormat.parse throws a
        // ParseException for text it cannot read.
        wDate.setTime(sdf.parse(intent.extras!!.getString("DataBloq")))

        // Dates in year 1 or earlier are ignored. Parsing gives midnight of the date, so a
        // blocking date equal to today already counts as reached, while tomorrow's date does not.
        if ((wDate.get(Calendar.YEAR) > 1) && (wDate.getTime() <= Date())) {

            // These lateinit views are only bound inside this branch, so reading them when the
            // date test fails would throw.
            wImgBloqueado  = findViewById<ImageView>(R.id.ImgBloqueado)
            wImgBloqueado.setVisibility(View.VISIBLE)

            wStrAcessoBloq = findViewById<TextView>(R.id.StrAcessoBloq)
            wStrAcessoBloq.setText(R.string.acesso_bloqueado)

        }

        // "Chamada" gets a red circle and "Vencimento CNH" an orange one; any other type,
        // including missing text, falls back to blue.
        if (wTipoAviso.text == "Chamada")
            wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_vermelho)
        else
            if (wTipoAviso.text == "Vencimento CNH")
                wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_laranja)
            else
                wLetraIconeTipo.setBackgroundResource(R.drawable.circulo_azul)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(mToolbar)
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setDisplayShowHomeEnabled(true)

    }

    override fun onClick(view: View) {

    }

    override fun onResume() {

        super.onResume()

        // The flag is set back to true whenever the activity returns to the foreground.
        wCtrlAcao = true

    }

    /**
     * Returning true tells the support library that the up action was handled after going back.
     */
    override fun onSupportNavigateUp(): Boolean {

        onBackPressed()

        return true

    }

}
