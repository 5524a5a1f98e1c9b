/*
 * Shows a payslip PDF inside a WebView through the Google Docs viewer and lets the user save the
 * same file to the public Downloads folder. onCreate builds the file's address from the company
 * URL held in MainActivity and the "NomePDF" extra, then loads the viewer. The download button
 * first checks for external storage write permission; once it is granted, either at once or
 * through onRequestPermissionsResult, downloadPDFContracheque queues the file with
 * DownloadManager. A broadcast receiver registered just before each enqueue reports the outcome
 * for the stored download ID and then unregisters itself.
 */
package com.syratec.sgtbusmobile

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

class activity_view_contracheque : AppCompatActivity (), View.OnClickListener
{
    var wImageLogo : ImageView? = null
    lateinit var wDescEmp : TextView
    private lateinit var wPdfURL : String
    private lateinit var wNomePdf : String
    // ID of the last queued download, starting at 0; the receiver ignores completions with any
    // other ID.
    private var wDownloadID : Long = 0
    // Set only in downloadPDFContracheque, before the receiver is registered, so the receiver
    // never reads it uninitialised.
    private lateinit var wDownloadManager: DownloadManager
    // Matched in onRequestPermissionsResult to tell this permission request apart from others.
    private val DOWNLOAD_REQUEST_CODE = 1000
    var wCtrlAcao: Boolean = true


    private val downloadBroadcastReceiver = object:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra gives -1, which is never the stored ID, so such broadcasts return
            // early.
            val wIdDownload : Long? = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Another download's end leaves the receiver waiting for the last one asked for.
            if (wIdDownload != wDownloadID)
            {
                return
            }
            //Checa se o download foi completado ou não
            val wQuery = DownloadManager.Query().setFilterById (wDownloadID)
            // The cursor holds at most the one row for this ID; moveToFirst is false if the
            // download was removed from the manager.
            val wCursor = wDownloadManager.query(wQuery)

            if (null != wCursor) {
                if (wCursor.moveToFirst()) {
                    val wStatuscolInd = wCursor.getColumnIndex (DownloadManager.COLUMN_STATUS)
                    // Only success and failure show a toast; any other status ends silently, but
                    // the receiver is still unregistered below.
                    if (wCursor.getInt (wStatuscolInd) == DownloadManager.STATUS_SUCCESSFUL)
                    {
                        //PDF baixado com sucesso
                       Toast.makeText(this@activity_view_contracheque, "$wNomePdf baixado com sucesso", Toast.LENGTH_SHORT).show()
                    }
                    else if(wCursor.getInt (wStatuscolInd) == DownloadManager.STATUS_FAILED)
                    {
                        //falha no download deste PDF
                        Toast.makeText(this@activity_view_contracheque, "erro ao baixar o arquivo $wNomePdf", Toast.LENGTH_SHORT).show()
                    }
                }
                wCursor.close()
            }
            // The receiver removes itself after handling its own download, so each new download
            // registers it again.
            unregisterReceiver (this)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_contracheque)

        wImageLogo = findViewById(R.id.imageViewLogo)
        // The logo and company description come from static fields of MainActivity, which must
        // already be filled when this screen opens.
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)
        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text=MainActivity.wInfoEmpresa.descricao

        // define um de classe para usar sua visão como uma janela de navegação.
        val wWebView = findViewById<WebView>(R.id.webview)
        // JavaScript is enabled because the Google Docs viewer page loaded below is what renders
        // the PDF.
        wWebView.settings.allowFileAccess = true
        wWebView.settings.javaScriptEnabled= true
        wWebView.settings.builtInZoomControls= true
        wWebView.webViewClient = WebViewClient()

        val extras = intent.extras

        // The activity requires a "NomePDF" extra; with no extras at all, the !! throws and
        // onCreate fails.
        wNomePdf=extras!!.getString("NomePDF")
        // The PDF address is the company's base URL followed by the file name, e.g. base
        // "site/pdf/" and name "jan.pdf" give "site/pdf/jan.pdf".
        wPdfURL=MainActivity.wInfoEmpresa.url_PDF+wNomePdf
        findViewById<ImageView>(R.id.btn_download_contracheque).setOnClickListener (object :View.OnClickListener{
            override fun onClick(view: View?)
            {
                //download do Contracheque
                chamaDownloadContracheque()
            }
        })


            wWebView.webViewClient = object : WebViewClient()
            {
                // Older callback form, used for errors in the main page load; it closes the viewer
                // and offers only a way out.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    wWebView.destroy()
                    val dialog = AlertDialog.Builder(this@activity_view_contracheque)
                    dialog.setTitle("Oops!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            .setCancelable(false)
                            .setNegativeButton("OK")
                            { _, _ ->
                                finishAffinity()
                            }
                    dialog.show()
                }

                // On API 23 and up this form is called for every failed resource, hence the
                // main-frame check below.
                @TargetApi(android.os.Build.VERSION_CODES.M)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Only a failed page, not one of its images or scripts, ends the viewer.
                    if (request?.isForMainFrame == false) return
                    wWebView.destroy()

                    val dialog = AlertDialog.Builder(this@activity_view_contracheque)
                    dialog.setTitle("Oops!!!")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                            .setCancelable(false)
                            .setNegativeButton("OK")
                            { _, _ ->
                                finishAffinity()
                            }
                    dialog.show()
                }
            }
            // The PDF is not loaded directly; its address goes into the viewer's url parameter and
            // the viewer returns it as an embedded page.
            wWebView.loadUrl("https://docs.google.com/viewer?embedded=true&url="+wPdfURL)
        setSupportActionBar(findViewById(R.id.toolbar))
        //Set Voltar
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        wCtrlAcao = true
    }

    override fun onDestroy()
    {
        super.onDestroy()
        try
        {
            // unregisterReceiver throws when the receiver is not registered, as when no download
            // was started or it already removed itself; the empty catch absorbs that.
            unregisterReceiver(downloadBroadcastReceiver)
        }
        catch(e:Exception){}
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed()
        return true
    }

    private fun chamaDownloadContracheque()
    {
        //Verifica se a permissão de download não está concedida
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            //verifica se a permissão foi recusada pelo usuário
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
            {
                //Mostra uma explicação assincrona ao usuario o porque foi preciso usar essa permissão
                Toast.makeText(this, "Permissão necessária para realizar o download do Contracheque", Toast.LENGTH_SHORT).show()
                requisitaPermissaoDownload()
            }
            else
            {
                requisitaPermissaoDownload()
            }
        }
        else
        {
            // With the permission already granted, the download starts at once, without going
            // through onRequestPermissionsResult.
            downloadPDFContracheque()
        }
    }

    private fun downloadPDFContracheque()
    {
        // The download URI puts the https scheme in front of the same address the viewer embeds.
        val uri = Uri.parse("https://"+wPdfURL)
        val request = DownloadManager.Request(uri)
        // The file is saved in the public Downloads folder under the PDF's own name, with a
        // notification shown during and after the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                .setTitle(wNomePdf)
                .setDescription("Baixando...")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,wNomePdf)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        wDownloadManager=getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The receiver is registered before enqueue, so it is already listening when the download
        // starts; its broadcasts arrive on the main thread, so the ID below is stored before any
        // broadcast is handled.
        registerReceiver(downloadBroadcastReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        wDownloadID = wDownloadManager.enqueue(request) //enqueue coloca na fila e inicia o download automaticamente
        Toast.makeText(this, "Baixando Contracheque!", Toast.LENGTH_SHORT).show()
    }

    private fun requisitaPermissaoDownload()
    {
        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE),DOWNLOAD_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == DOWNLOAD_REQUEST_CODE)
        {
            // An empty result array means the request was interrupted and is treated the same as a
            // denial.
            if ( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               downloadPDFContracheque()
            }
            else
            {
                Toast.makeText(this, "Permissão negada!\nNão foi possível realizar o download do Contracheque.", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onClick(view: View)
    {

    }
}
