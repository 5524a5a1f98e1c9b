/*
 * Shows an about screen that fills text views from string resources and MainActivity's shared
 * company data, shows a logo and header bitmap, and embeds a map with one marker. The header
 * bitmap is downloaded once on a worker thread and cached in MainActivity.wBmp_HeadSobre, so later
 * openings of the screen reuse it. Every button goes through onClick: two dial the numbers shown
 * in the phone views, and two switch the map between normal and hybrid. Dialing stores the number
 * in wNroTel before it asks for CALL_PHONE, so onRequestPermissionsResult can repeat the same call
 * once the permission is granted.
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
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions

import java.net.URL

class activity_sobre : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener {
	companion object {
	}

	/**
	 * Assigned only in onMapReady, so the map-type buttons depend on the map having loaded first.
	 */
	private lateinit var mMap: GoogleMap
	lateinit var wBotao_CallPhone1 : Button
	lateinit var wBotao_CallPhone2 : Button
	lateinit var wBotao_Mapa : Button
	lateinit var wBotao_Satelite : Button
	lateinit var wBairro : TextView
	lateinit var wCidade: TextView
	lateinit var wDescEmp : TextView
	lateinit var wEmail1 : TextView
	lateinit var wEmail2 : TextView
	lateinit var wEmail3 : TextView
	lateinit var wEndereco : TextView
	lateinit var wEstado: TextView
	var wImageLogo : ImageView? = null
	var wImageHeader : ImageView? = null
	lateinit var wLay_Email1: LinearLayout
	lateinit var wLay_Email2: LinearLayout
	lateinit var wLay_Email3: LinearLayout
	lateinit var wLay_Site: LinearLayout
	lateinit var wLay_Telefone: LinearLayout
	lateinit var wLay_Telefone2: LinearLayout
	lateinit var wNome: TextView
	lateinit var wSite : TextView
	lateinit var wTelefone: TextView
	lateinit var wTelefone2: TextView
	var wUrl_Header: URL? = null
	/**
	 * Last number passed to ChamaFone, kept so the permission callback can dial it again.
	 */
	lateinit var wNroTel : String



	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sobre)
		// A number waiting for the call permission outlives a rotation.
		savedInstanceState?.getString("wNroTel")?.let { wNroTel = it }

		wImageLogo = findViewById<ImageView>(R.id.imageViewLogo)
		wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

		wDescEmp = findViewById<TextView>(R.id.DescEmp)
		wDescEmp.text = MainActivity.wInfoEmpresa.descricao

		// The header view is looked up before BuscaHeaderEmpresa starts, so the UI-thread callback
		// finds it already assigned.
		wImageHeader = findViewById<ImageView>(R.id.imageViewHeader)
		BuscaHeaderEmpresa(0)

		wNome = findViewById<TextView>(R.id.Nome)
		wNome.text = getString(R.string.nome_empresa)

		wEndereco = findViewById<TextView>(R.id.Endereco)
		wEndereco.text = getString(R.string.endereco)

		wBairro = findViewById<TextView>(R.id.Bairro)
		wBairro.text = getString(R.string.bairro)

		wCidade = findViewById<TextView>(R.id.Cidade)
		wCidade.text = getString(R.string.cidade)

		wEstado = findViewById<TextView>(R.id.Estado)
		wEstado.text = getString(R.string.uf)

		wTelefone = findViewById<TextView>(R.id.Telefone)
		wTelefone.text = getString(R.string.telefone)

		wTelefone2 = findViewById<TextView>(R.id.Telefone2)
		wTelefone2.text = getString(R.string.telefone2)

		wEmail1 = findViewById<TextView>(R.id.Email1)
		wEmail1.text = getString(R.string.email)

		wLay_Email2 = findViewById<LinearLayout>(R.id.Lay_Email2)
		// INVISIBLE hides these rows but keeps their space in the layout, unlike GONE.
		wLay_Email2.visibility = View.INVISIBLE

		wLay_Email3 = findViewById<LinearLayout>(R.id.Lay_Email3)
		wLay_Email3.visibility = View.INVISIBLE

		wSite = findViewById<TextView>(R.id.Site)
		wSite.text = getString(R.string.site)

		wBotao_CallPhone1 = findViewById<Button>(R.id.CallPhone1)
		wBotao_CallPhone1.setOnClickListener(this)

		wBotao_CallPhone2 = findViewById<Button>(R.id.CallPhone2)
		wBotao_CallPhone2.setOnClickListener(this)

		wBotao_Mapa = findViewById<Button>(R.id.Mapa)
		wBotao_Mapa.setOnClickListener(this)

		wBotao_Satelite = findViewById<Button>(R.id.Satelite)
		wBotao_Satelite.setOnClickListener(this)

		val mapFragment = supportFragmentManager
				.findFragmentById(R.id.map) as SupportMapFragment
		// The map loads asynchronously, and this activity receives it in onMapReady.
		mapFragment.getMapAsync(this)

		val myToolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(myToolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		if (::wNroTel.isInitialized) outState.putString("wNroTel", wNroTel)
	}

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

	override fun onClick(view: View) {
		if (view.id == R.id.CallPhone1) {
			// The number is read from the text view at click time, so it is the string resource's
			// text with its punctuation still in it.
			wNroTel= wTelefone.text.toString()
			ChamaFone(wNroTel)
		}
		else if (view.id == R.id.CallPhone2) {
			wNroTel= wTelefone2.text.toString()
			ChamaFone(wNroTel)
		}
		// The map-type buttons act once the map has loaded.
		else if (view.id == R.id.Mapa && ::mMap.isInitialized) {
			mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
			// The chosen button gets the selected background and the other is reset, so only one
			// of the pair looks selected.
			wBotao_Mapa.setBackgroundResource(R.drawable.fundo_botao_sel)
			wBotao_Satelite.setBackgroundResource(R.drawable.fundo_botao)

		}
		else if (view.id == R.id.Satelite && ::mMap.isInitialized) {
			mMap.mapType = GoogleMap.MAP_TYPE_HYBRID
			wBotao_Satelite.setBackgroundResource(R.drawable.fundo_botao_sel)
			wBotao_Mapa.setBackgroundResource(R.drawable.fundo_botao)
		}
	}

	/**
	 * Sets the map type, zoom controls and raw-resource style, adds a marker with its info window
	 * already open, and centres the camera on it.
	 */
	override fun onMapReady(googleMap: GoogleMap) {
		mMap = googleMap

		// Add a marker at the company's location and move the camera.
		val wLatLng = LatLng(-30.063166, -51.164501)
		mMap.mapType = GoogleMap.MAP_TYPE_NORMAL

		val uisetting = mMap.uiSettings
		uisetting.isZoomControlsEnabled = true

		mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json))

		val endereco = mMap.addMarker(MarkerOptions().position(wLatLng).title("Empresa Exemplo Ltda"))
		endereco.showInfoWindow()

		// Zoom level 17 gives a street-level view around the marker.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(wLatLng,17f))
	}

	/**
	 * Checks the shared cache off the main thread and decodes the stream only when it is empty,
	 * then posts to the UI thread because views may only be changed there.
	 */
	private fun BuscaHeaderEmpresa(fEmpresa : Int) {
		val wCarregar = Thread( Runnable {
			if (MainActivity.wBmp_HeadSobre == null) {
				wUrl_Header = URL("http://www.empresa.example/Headers/header_soft.png")
				// With no connection the header stays empty.
				try {
					MainActivity.wBmp_HeadSobre = wUrl_Header?.openStream()?.use { BitmapFactory.decodeStream(it) }
				} catch (e: Exception) {
				}
			}
			runOnUiThread {
				wImageHeader?.setImageBitmap(MainActivity.wBmp_HeadSobre) }
		})
		wCarregar.start()
	}

	/**
	 * Builds a tel: URI by removing parentheses and hyphens and adding a leading 0 when there is
	 * none. For example, "(51) 3333-4444" becomes "tel:051 33334444". Spaces are not removed.
	 */
	private fun ChamaFone(fNumero : String) {
		val wCall = Intent(Intent.ACTION_CALL)

		if (fNumero.startsWith("0"))
			wCall.data = Uri.parse("tel:" + fNumero.replace("(", "").replace(")", "").replace("-", ""))
		else
			wCall.data = Uri.parse("tel:0" + fNumero.replace("(", "").replace(")", "").replace("-", ""))

		// Below API 23, permissions are granted at install, so the call starts at once. From M on,
		// the permission is checked at runtime.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.CALL_PHONE)
					== PackageManager.PERMISSION_GRANTED) {
				startActivity(wCall)
			} else {
				// Request code 1 is the value that onRequestPermissionsResult matches to retry the
				// call.
				ActivityCompat.requestPermissions(this,
						arrayOf(Manifest.permission.CALL_PHONE), 1)
			}
		}
		else
			startActivity(wCall)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// An empty result (cancelled request) or a denial does nothing. A grant redials the number
		// saved in wNroTel.
		if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			ChamaFone(wNroTel)
		}
	}
}
