/*
 * Shows a company's details screen built from data held in MainActivity's companion fields: logo,
 * header image, description, address, up to two phones, three emails, a site and a map marker.
 * onCreate fills the views, hides the row of any blank contact field, registers this activity as
 * click listener for four buttons and requests the map asynchronously. onMapReady later stores the
 * map and centres it on the company's coordinates. The call buttons go through ChamaFone, which
 * builds a tel: URI and, on API 23 and later, asks for CALL_PHONE first;
 * onRequestPermissionsResult retries with the number saved in wNroTel. The map and satellite
 * buttons switch the map type and swap which button shows as selected.
 */
package com.syratec.sgtbusmobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.net.URL

class activity_infoempresa : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener {
    /**
     * Assigned only in onMapReady; the map-type branches of onClick read it.
     */
    private lateinit var mMap: GoogleMap
    var wImageLogo: ImageView? = null
    var wImageHeader: ImageView? = null
    lateinit var wNome: TextView
    lateinit var wDescEmp: TextView
    lateinit var wEndereco: TextView
    lateinit var wBairro: TextView
    lateinit var wCidade: TextView
    lateinit var wEstado: TextView
    lateinit var wTelefone: TextView
    lateinit var wTelefone2: TextView
    /**
     * Keeps the number of the last call attempt so that onRequestPermissionsResult can dial it
     * once permission is granted.
     */
    lateinit var wNroTel: String
    lateinit var wLay_Telefone: LinearLayout
    lateinit var wLay_Telefone2: LinearLayout
    lateinit var wEmail1: TextView
    lateinit var wEmail2: TextView
    lateinit var wEmail3: TextView
    lateinit var wLay_Email1: LinearLayout
    lateinit var wLay_Email2: LinearLayout
    lateinit var wLay_Email3: LinearLayout
    lateinit var wSite: TextView
    lateinit var wLay_Site: LinearLayout
    lateinit var wBotao_CallPhone1: Button
    lateinit var wBotao_CallPhone2: Button
    lateinit var wBotao_Mapa: Button
    lateinit var wBotao_Satelite: Button
    var wUrl_Header: URL? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infoempresa)
        // A number waiting for the call permission outlives a rotation.
        savedInstanceState?.getString("wNroTel")?.let { wNroTel = it }

        wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        wImageHeader = findViewById<ImageView>(R.id.imageViewHeader)
        // The header is fetched on a background thread, so the image appears some time after
        // onCreate returns.
        BuscaHeaderEmpresa(MainActivity.wEmpresa)

        wDescEmp = findViewById<TextView>(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        wNome = findViewById<TextView>(R.id.Nome)
        wNome.text = MainActivity.wInfoEmpresa.descricao

        wEndereco = findViewById<TextView>(R.id.Endereco)
        wEndereco.text = MainActivity.wInfoEmpresa.endereco

        wBairro = findViewById<TextView>(R.id.Bairro)
        wBairro.text = "Bairro: " + MainActivity.wInfoEmpresa.bairro

        wCidade = findViewById<TextView>(R.id.Cidade)
        wCidade.text = MainActivity.wInfoEmpresa.cidade

        wEstado = findViewById<TextView>(R.id.Estado)
        wEstado.text = MainActivity.wInfoEmpresa.uf

        // A value made only of spaces counts as empty. The row is then set INVISIBLE, which keeps
        // its space in the layout, unlike GONE. The same rule applies to the second phone, the
        // three emails and the site below.
        if (MainActivity.wInfoEmpresa.telefone.trim() != "") {
            wTelefone = findViewById<TextView>(R.id.Telefone)
            wTelefone.text = MainActivity.wInfoEmpresa.telefone
        } else {
            wLay_Telefone = findViewById<LinearLayout>(R.id.Lay_Telefone)
            wLay_Telefone.visibility = LinearLayout.INVISIBLE
        }

        if (MainActivity.wInfoEmpresa.telefone2.trim() != "") {
            wTelefone2 = findViewById<TextView>(R.id.Telefone2)
            wTelefone2.text = MainActivity.wInfoEmpresa.telefone2
        } else {
            wLay_Telefone2 = findViewById<LinearLayout>(R.id.Lay_Telefone2)
            wLay_Telefone2.visibility = LinearLayout.INVISIBLE
        }

        if (MainActivity.wInfoEmpresa.email1.trim() != "") {
            wEmail1 = findViewById<TextView>(R.id.Email1)
            wEmail1.text = MainActivity.wInfoEmpresa.email1
        } else {
            wLay_Email1 = findViewById<LinearLayout>(R.id.Lay_Email1)
            wLay_Email1.visibility = LinearLayout.INVISIBLE
        }

        if (MainActivity.wInfoEmpresa.email2.trim() != "") {
            wEmail2 = findViewById<TextView>(R.id.Email2)
            wEmail2.text = MainActivity.wInfoEmpresa.email2
        } else {
            wLay_Email2 = findViewById<LinearLayout>(R.id.Lay_Email2)
            wLay_Email2.visibility = LinearLayout.INVISIBLE
        }

        if (MainActivity.wInfoEmpresa.email3.trim() != "") {
            wEmail3 = findViewById<TextView>(R.id.Email3)
            wEmail3.text = MainActivity.wInfoEmpresa.email3
        } else {
            wLay_Email3 = findViewById<LinearLayout>(R.id.Lay_Email3)
            wLay_Email3.visibility = LinearLayout.INVISIBLE
        }

        if (MainActivity.wInfoEmpresa.site.trim() != "") {
            wSite = findViewById<TextView>(R.id.Site)
            wSite.text = MainActivity.wInfoEmpresa.site
        } else {
            wLay_Site = findViewById<LinearLayout>(R.id.Lay_Site)
            wLay_Site.visibility = LinearLayout.INVISIBLE
        }

        // All four buttons share this activity's onClick, which tells them apart by view id.
        wBotao_CallPhone1  = findViewById<Button>(R.id.CallPhone1)
        wBotao_CallPhone1.setOnClickListener(this)

        wBotao_CallPhone2  = findViewById<Button>(R.id.CallPhone2)
        wBotao_CallPhone2.setOnClickListener(this)

        wBotao_Mapa  = findViewById<Button>(R.id.Mapa)
        wBotao_Mapa.setOnClickListener(this)

        wBotao_Satelite  = findViewById<Button>(R.id.Satelite)
        wBotao_Satelite.setOnClickListener(this)

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later, once the map is ready, and is the only place mMap gets assigned.
        mapFragment.getMapAsync(this)

        // The toolbar becomes the action bar with an up arrow, and onSupportNavigateUp handles
        // taps on that arrow.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        mActionBar?.setDisplayShowHomeEnabled(true)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::wNroTel.isInitialized) outState.putString("wNroTel", wNroTel)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Treats the up arrow like the back key, returning to the previous screen.
        onBackPressed()
        return true
    }

    override fun onClick(view: View) {
        if (view.id == R.id.CallPhone1) {
            // The number is read from the displayed text, so it keeps whatever formatting the data
            // had. ChamaFone normalises it.
            wNroTel = wTelefone.text.toString()
            ChamaFone(wNroTel)
        } else if (view.id == R.id.CallPhone2) {
            wNroTel = wTelefone2.text.toString()
            ChamaFone(wNroTel)
        } else if (view.id == R.id.Mapa && ::mMap.isInitialized) {
            // The chosen button gets fundo_botao_sel and the other gets fundo_botao, so only one
            // button shows as selected at a time.
            mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            wBotao_Mapa.setBackgroundResource(R.drawable.fundo_botao_sel)
            wBotao_Satelite.setBackgroundResource(R.drawable.fundo_botao)
        } else if (view.id == R.id.Satelite && ::mMap.isInitialized) {
            mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
            wBotao_Satelite.setBackgroundResource(R.drawable.fundo_botao_sel)
            wBotao_Mapa.setBackgroundResource(R.drawable.fundo_botao)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {

        mMap = googleMap

        val wLatLng = LatLng(MainActivity.wInfoEmpresa.lat.replace(",", ".").toDouble(),
                MainActivity.wInfoEmpresa.lng.replace(",", ".").toDouble())

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL)

        val mapUI = mMap.getUiSettings()
        mapUI.setZoomControlsEnabled(true)

        mMap.addMarker(MarkerOptions().position(wLatLng).title("Localização da Empresa"))

        // Jumps without animation to the marker at zoom level 17.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(wLatLng, 17f))

    }

    // Downloads the company header image once, then shows it on the UI thread.
    private fun BuscaHeaderEmpresa(fEmpresa: Int) {

        // Runs on its own thread because Android forbids network I/O on the main thread.
        Thread(object : Runnable {
            override fun run() {

                // The bitmap is kept in MainActivity's companion, so later openings of this screen
                // reuse it without downloading again.
                if (MainActivity.wBmp_HeadInfo == null) {
                    wUrl_Header = URL("http://media.example/Headers/header_" + fEmpresa.toString() + ".png")
                    // With no connection the header stays empty.
                    try {
                        MainActivity.wBmp_HeadInfo = wUrl_Header?.openStream()?.use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                    }
                }

                // Views may only be touched from the UI thread. If decoding produced no bitmap,
                // the header stays empty.
                runOnUiThread {
                    wImageHeader?.setImageBitmap(MainActivity.wBmp_HeadInfo)
                }
            }
        }).start()
    }

    private fun ChamaFone(fNumero: String) {

        val wIntent = Intent(Intent.ACTION_CALL)

        // Removes only parentheses and hyphens and makes sure the number starts with 0. For
        // example, "(11)3333-4444" becomes "tel:01133334444", while a number already starting with
        // 0 gets no extra prefix. Spaces and dots pass through unchanged.
        if (fNumero.startsWith("0")) {
            wIntent.setData(Uri.parse("tel:" + fNumero.replace("(", "").replace(")", "").replace("-", "")))
        } else {
            wIntent.setData(Uri.parse("tel:" + "0" + fNumero.replace("(", "").replace(")", "").replace("-", "")))
        }

        // From API 23, CALL_PHONE is a runtime permission. If it is missing, no call is placed
        // now; the call happens after the user answers, through onRequestPermissionsResult with
        // request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this@activity_infoempresa, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@activity_infoempresa, arrayOf(Manifest.permission.CALL_PHONE), 1)
            } else {
                startActivity(wIntent)
            }
        } else {
            startActivity(wIntent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Request code 1 matches the request made in ChamaFone. If the result is empty (for
            // example, the dialog was dismissed) or the permission is denied, nothing happens.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ChamaFone(wNroTel)
            }
        }

    }

    companion object
}
