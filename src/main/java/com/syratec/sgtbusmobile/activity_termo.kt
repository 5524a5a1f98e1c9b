/*
 * Shows a terms document in a WebView and opens MainActivity from the advance button, whose
 * enabled state follows the acceptance checkbox.
 */
package com.syratec.sgtbusmobile

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox

class activity_termo : AppCompatActivity() {
    lateinit var wBotao_Avancar: Button
    lateinit var wCheck_Aceito: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_termo)

        wBotao_Avancar = findViewById<Button>(R.id.Avancar)
        // Clicking starts MainActivity without finishing this activity, so Back returns here.
        wBotao_Avancar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@activity_termo, MainActivity::class.java)
                startActivity(intent)
            }
        })

        wCheck_Aceito = findViewById<CheckBox>(R.id.Aceito)
        wCheck_Aceito.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The checkbox only changes the button after a click, so until then the button
                // keeps whatever enabled state the layout gives it.
                if (wCheck_Aceito.isChecked) {
                    wBotao_Avancar.isEnabled = true
                } else {
                    wBotao_Avancar.isEnabled = false

                }
            }
        })

        val mWebView = findViewById<WebView>(R.id.webView1)
        mWebView.settings.allowFileAccess = true
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.builtInZoomControls = true

        // A plain WebViewClient keeps page navigation inside this WebView rather than handing
        // links to a browser.
        mWebView.webViewClient = WebViewClient()

        // The PDF goes through the Google Docs viewer page, which receives the document address in
        // its url parameter.
        mWebView.loadUrl("http://docs.google.com/viewer?url=www.app-vendor.example/termo/termo.pdf")
    }

    override fun onResume() {
        super.onResume()
    }

}
