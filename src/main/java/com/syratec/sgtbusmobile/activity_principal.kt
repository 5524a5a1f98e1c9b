/*
 * The main screen shows three tabbed pages (notices, a feature menu and a web "mural"), a
 * navigation drawer, and a "news" badge that the server switches on and off. onCreate fills the
 * drawer header, logo and company text from static data in MainActivity, links the ViewPager and
 * TabLayout in both directions, and starts VerificaNovidade, which may show the badge.
 * PlaceholderFragment builds each page from its section-number argument. Page 0 fetches notices
 * through MostrarMensagens and adds them as child fragments. Page 2 stores its WebView in a
 * companion field that the activity reads when that page is selected. The SOAP calls run on
 * threads held in MainActivity statics, try up to three times, and post their UI changes with
 * runOnUiThread. If they keep failing, a dialog appears whose OK button ends the whole task. prefs
 * lives in a companion object and must be set in onCreate before the pager creates any fragment
 * that reads it.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import java.util.Date

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * The activity is its own drawer-item listener (registered in onCreate), so
 * onNavigationItemSelected below handles every drawer tap.
 */
class activity_principal : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    /**
     * It is only assigned and attached in onCreate. The pager itself asks it for the fragments.
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    var wNavigationView: NavigationView? = null
    /**
     * It is built from the bitmap held in MainActivity.wBmp_HeadMenu and used as the background of
     * the drawer header.
     */
    var wImageHeadMenu: Drawable? = null
    /**
     * lateinit: it is assigned in onCreate, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wDescEmp: TextView
    var wImageLogo: ImageView? = null
    /**
     * This is the news badge. VerificaNovidade sets it to VISIBLE, VistoNovidade sets it to
     * INVISIBLE, and onPageSelected checks it to decide whether to report the news as seen. It is
     * nullable because findViewById may find nothing.
     */
    var wImageNovidade: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_principal)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // prefs is static so that PlaceholderFragment can read it. It has to be assigned before
        // the adapter is attached further down, because the fragments read it when their views are
        // built.
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        wNavigationView = findViewById(R.id.nav_view)
        // Passing resources lets the drawable scale the bitmap for the screen density.
        this.wImageHeadMenu = BitmapDrawable(resources, MainActivity.wBmp_HeadMenu)
        // Index 0 is the first header view of the NavigationView. The safe calls skip this if
        // either the view or the header is missing.
        wNavigationView?.getHeaderView(0)?.background = wImageHeadMenu

        wImageLogo = findViewById(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        wImageNovidade = findViewById(R.id.imageNovidade)

        // The support fragment manager owns the page fragments, so they are kept across page
        // changes rather than rebuilt on every swipe.
        mSectionsPagerAdapter =
            SectionsPagerAdapter(supportFragmentManager)

        val mViewPager = findViewById<ViewPager>(R.id.container)
        mViewPager.adapter = mSectionsPagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        // These two listeners link the pager and the tabs both ways: swiping moves the tab
        // indicator, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(mViewPager))

        // A second page listener, in addition to the tab one. Only onPageSelected does any work.
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Position 2 is the mural page, whose fragment assigns
                // PlaceholderFragment.wWebView. That lateinit field must already be set here, or
                // reading it throws.
                if (position == 2) {

                    // Below API 21 the mural is not shown: loading is stopped, the view is cleared
                    // to a blank page, and OK sends the user back to the menu page (position 1).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        PlaceholderFragment.wWebView.stopLoading()
                        PlaceholderFragment.wWebView.loadUrl("about:blank")

                        AlertDialog.Builder(this@activity_principal)
                            .setTitle("Mensagem")
                            .setMessage("A versão do Android instalada neste dispositivo não dá suporte ao Mural!")
                            .setCancelable(false)
                            .setNegativeButton("OK",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        val wViewPage = findViewById<ViewPager>(R.id.container)
                                        wViewPage.setCurrentItem(1, true)
                                    }
                                })
                            .show()


                    } else {
                        // A null url means the WebView never started a page. This is taken as
                        // having no connection, and OK ends the task through finishAffinity.
                        if (PlaceholderFragment.wWebView.url == null) {
                            AlertDialog.Builder(this@activity_principal)
                                .setTitle("Oops!!!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                .setCancelable(false)
                                .setNegativeButton("OK",
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, which: Int) {
                                            finishAffinity()
                                        }
                                    })
                                .show()
                        }
                    }

                    // The news is reported as seen only while the badge is visible, so returning
                    // to the mural later sends no further call. The matrícula text must parse as
                    // an Int, or toInt throws here.
                    if ((wImageNovidade != null) && (wImageNovidade?.visibility == View.VISIBLE))
                        VistoNovidade(MainActivity.wMatricula.text.toString().toInt(), MainActivity.wEmpresa)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })


        // The toggle ties the toolbar's navigation button to the drawer so that it opens and
        // closes it.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // syncState sets the toggle icon to match the drawer's current open or closed state.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // The news check starts once per onCreate on its own thread. onCreate returns without
        // waiting for it.
        VerificaNovidade(MainActivity.wMatricula.text.toString().toInt(), MainActivity.wEmpresa)

    }

    /**
     * Returning true makes the inflated menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // Only action_settings is handled here, by opening activity_sobre. Every other item goes
        // to the superclass.
        if (id == R.id.action_settings) {
            val intent = Intent(this, activity_sobre::class.java)
            startActivity(intent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The first three items jump the pager to pages 0, 1 and 2 with a smooth scroll. The rest open
     * activities or end the screen.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        when (id) {
            R.id.nav_avisos -> {
                val wViewPage = findViewById<ViewPager>(R.id.container)
                wViewPage.setCurrentItem(0, true)
            }

            R.id.nav_menu -> {
                val wViewPage = findViewById<ViewPager>(R.id.container)
                wViewPage.setCurrentItem(1, true)
            }

            R.id.nav_mural -> {
                val wViewPage = findViewById<ViewPager>(R.id.container)
                wViewPage.setCurrentItem(2, true)
            }

            R.id.nav_trocarsenha -> {
                // Changing the password is allowed only when the stored codigo_funcionario equals
                // the typed matrícula. Example: stored 1234 and typed 1234 opens
                // activity_trocarsenha. Typed 5678 shows the dialog, and its OK goes to page 0. If
                // the key is missing, the default of 0 matches only a matrícula of 0.
                if (prefs.getInt(
                        "codigo_funcionario",
                        0
                    ) != MainActivity.wMatricula.text.toString().toInt()
                )
                    AlertDialog.Builder(this)
                        .setTitle("Mensagem")
                        .setMessage("A troca de Senha não pode ser realizada, pois a Matrícula utilizada neste acesso não é a registrada no dispositivo.")
                        .setCancelable(false)
                        .setNegativeButton("OK",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    val wViewPage = findViewById<ViewPager>(R.id.container)
                                    wViewPage.setCurrentItem(0, true)
                                }
                            })
                        .show()
                else
                    startActivity(Intent(this, activity_trocarsenha::class.java))
            }

            R.id.nav_infoempresa -> {
                val wIntent = Intent(this, activity_infoempresa::class.java)
                startActivity(wIntent)
            }

            R.id.nav_novoacesso -> {
                // The static flag is set before finish(), so it is already true once this activity
                // is gone.
                MainActivity.wNovoAcesso = true
                finish()
            }

            // finishAffinity finishes this activity and every activity below it in the task that
            // shares its affinity.
            R.id.nav_fechar -> finishAffinity()
        }

        // The drawer closes after every item, including those that have just started another
        // activity.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment yet for
     * that position. Each page is therefore built once with its section number, and after that its
     * view is recreated.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return PlaceholderFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Three pages match the section numbers 0, 1 and 2 that onCreateView handles. Its last
            // else branch is reached only for other numbers.
            return 3
        }
    }


    //noinspection SpellCheckingInspection
    class PlaceholderFragment : Fragment() {


        /**
         * This flag blocks repeat taps. The first tap on a menu item clears it, so more taps start
         * nothing until onResume sets it again.
         */
        var wCtrlAcao: Boolean = true
        /**
         * It holds the last notice fragment built. MostrarMensagens replaces it once for each
         * parsed notice.
         */
        var wAuxFragmentoAviso: fragment_Aviso = fragment_Aviso()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // The section number comes from the arguments that newInstance set, so the same page
            // is rebuilt after the fragment is recreated.
            if (arguments?.getInt(ARG_SECTION_NUMBER) == 0) {
                val rootView = inflater.inflate(R.layout.fragment_avisos, container, false)


                // Notices are fetched again when wTempo.time is exactly 1 or when at least 600000
                // ms (10 minutes) have passed. Example: last fetch at 12:00, view rebuilt at
                // 12:05, no fetch. Rebuilt at 12:10, new fetch. Otherwise the child fragments
                // already present stay as they are.
                if (MainActivity.wTempo.time == 1L || MainActivity.wTempo.time + 600000 <= Date().time) {
                    val childFM = childFragmentManager


                    // The notice fragments from earlier fetches are removed first, so that the new
                    // set is not added on top of them.
                    val frags = childFM.fragments

                    if (frags.size > 0) {

                        val transaction = childFM.beginTransaction()
                        for (frag in childFM.fragments) {
                            // Each child is looked up again by the tag it was added with (Frag_0,
                            // Frag_1, and so on) and removed.
                            transaction.remove(childFM.findFragmentByTag(frag.tag))
                        }
                        transaction.commit()

                    }

                    // This returns at once. The notices are added by the background thread after
                    // rootView is already on screen.
                    MostrarMensagens(
                        MainActivity.wMatricula.text.toString().toInt(),
                        MainActivity.wEmpresa
                    )
                    // The timestamp is taken when the fetch starts. The 10-minute window counts
                    // from this moment whatever the fetch returns.
                    MainActivity.wTempo = Date()
                }

                return rootView

            } else if (arguments?.getInt(ARG_SECTION_NUMBER) == 1) {
                // Menu items 0 to 5 are shown or hidden by position, so the order of items in the
                // nav_view_menu resource must stay the same as these indices.
                val rootView = inflater.inflate(R.layout.fragment_menu, container, false)
                // Exibe os itens de menu habilitados para a empresa
                if (MainActivity.wInfoEmpresa.usaEscala != "Não") {
                    val wNavigationViewMenu: NavigationView = rootView.findViewById(R.id.nav_view_menu)
                    val wEscala: MenuItem = wNavigationViewMenu.menu.getItem(0)
                    wEscala.isVisible = true
                }

                if (MainActivity.wInfoEmpresa.usaFerias != "Não") {
                    val wNavigationViewMenu: NavigationView = rootView.findViewById(R.id.nav_view_menu)
                    val wFerias: MenuItem = wNavigationViewMenu.menu.getItem(1)
                    wFerias.isVisible = true
                }
                // Escala and férias appear for any value other than "Não", but contracheques needs
                // exactly "Sim". It also needs the stored codigo_funcionario to equal either the
                // typed matrícula or the company's superUsuario.
                if ((MainActivity.wInfoEmpresa.usaContracheques == "Sim") &&
                    ((prefs.getInt("codigo_funcionario", 0) == MainActivity.wMatricula.text.toString().toInt()) ||
                            (prefs.getInt("codigo_funcionario", 0) == MainActivity.wInfoEmpresa.superUsuario.toInt()))) {
                    val wNavigationViewMenu: NavigationView = rootView.findViewById(R.id.nav_view_menu)
                    val wContracheques: MenuItem = wNavigationViewMenu.menu.getItem(2)
                    wContracheques.isVisible = true
                }
                // Solicitar serviço and solicitar escala appear only when their flag is exactly
                // "Sim".
                if (MainActivity.wInfoEmpresa.usaSolicitaServico == "Sim") {
                    val wNavigationViewMenu: NavigationView = rootView.findViewById(R.id.nav_view_menu)
                    val wSolicitaServico: MenuItem = wNavigationViewMenu.menu.getItem(3)
                    wSolicitaServico.isVisible = true
                }

                if (MainActivity.wInfoEmpresa.usaSolicitaEscala == "Sim") {
                    val wNavigationViewMenu: NavigationView = rootView.findViewById(R.id.nav_view_menu)
                    val wAuxMenu: MenuItem = wNavigationViewMenu.menu.getItem(4)
                    wAuxMenu.isVisible = true
                }

                // Item 5 is always shown. run only scopes the local variables.
                run {
                    val wNavigationViewMenu: NavigationView = rootView.findViewById(R.id.nav_view_menu)
                    val wAuxMenu: MenuItem = wNavigationViewMenu.menu.getItem(5)
                    wAuxMenu.isVisible = true
                }

                // Any wAuxFuncao other than 1 or 2 hides items 0, 3 and 4 again, overriding the
                // company flags above. This step therefore has to stay after them.
                if (MainActivity.wAuxFuncao != 1 && MainActivity.wAuxFuncao != 2) {
                    rootView.findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(0)
                        .isVisible = false
                    rootView.findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(3)
                        .isVisible = false
                    rootView.findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(4)
                        .isVisible = false
                }

                // Each branch first checks wCtrlAcao and clears it, so a double tap opens only one
                // activity.
                rootView.findViewById<NavigationView>(R.id.nav_view_menu).setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
                    override fun onNavigationItemSelected(item: MenuItem): Boolean {

                        when (item.itemId) {

                            R.id.nav_escala -> if (wCtrlAcao) {
                                wCtrlAcao = false
                                val wIntent = Intent(requireContext(), activity_escalas::class.java)
                                startActivity(wIntent)
                            }

                            R.id.nav_contracheques -> if (wCtrlAcao) {
                                wCtrlAcao = false

                                // The listener already runs on the UI thread, so runOnUiThread
                                // runs this block immediately instead of posting it.
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        val wIntent = Intent(
                                            requireContext(),
                                            activity_contracheques::class.java
                                        )
                                        startActivity(wIntent)
                                    }
                                })
                            }

                            R.id.nav_valealimentacao -> if (wCtrlAcao) {
                                wCtrlAcao = false
                                val wIntent = Intent(requireContext(), activity_valealimentacao::class.java)
                                startActivity(wIntent)
                            }
                            R.id.nav_solicitaservico -> if (wCtrlAcao) {
                                wCtrlAcao = false
                                val wIntent = Intent(requireContext(), activity_menusolicita::class.java)
                                startActivity(wIntent)
                            }

                            R.id.nav_solicitaescala -> if (wCtrlAcao) {
                                wCtrlAcao = false
                                val wIntent = Intent(requireContext(), activity_menusolicitaesc::class.java)
                                startActivity(wIntent)
                            }

                            R.id.nav_ferias -> if (wCtrlAcao) {
                                wCtrlAcao = false
                                val wIntent = Intent(requireContext(), activity_ferias::class.java)

                                startActivity(wIntent)
                            }
                        }
                        // It returns true for every item, including ones not listed, so every tap
                        // counts as handled.
                        return true
                    }
                })

                return rootView
            } else if (arguments?.getInt(ARG_SECTION_NUMBER) == 2) {
                val rootView = inflater.inflate(R.layout.fragment_mural, container, false)

                // The companion field is overwritten each time a mural view is built. The
                // activity's page listener always reads the latest one.
                wWebView = rootView.findViewById(R.id.webview)
                wWebView.settings.javaScriptEnabled = true
                wWebView.settings.domStorageEnabled = true
                // This plain client is replaced by the custom one two lines later. The last
                // assignment is the one that counts.
                wWebView.webViewClient = WebViewClient()

                wWebView.webViewClient = object : WebViewClient() {

                    // This is the older error callback that takes an error code and URL. Both
                    // error forms below follow the same steps: destroy the WebView, then show the
                    // dialog only if page 2 is currently on screen.
                    override fun onReceivedError(
                        view: WebView?,
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        // If the user is on another page, the WebView is destroyed without any
                        // dialog, and the failure is found later by the url == null check in
                        // onPageSelected.
                        wWebView.destroy()

                        val fragmentActivity = activity
                        if (fragmentActivity != null) {
                            val wViewPager = fragmentActivity.findViewById<ViewPager>(R.id.container)
                            if (wViewPager != null) {
                                // The dialog is shown only while the mural page is current. Its OK
                                // ends the whole task.
                                if (wViewPager.currentItem == 2) {
                                    AlertDialog.Builder(requireContext())
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    // activity may be null by the time OK is tapped, if
                                                    // the fragment has been detached. In that case the
                                                    // safe call does nothing.
                                                    activity?.finishAffinity()
                                                }
                                            })
                                        .show()
                                }
                            }
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Only a failed page, not one of its images or scripts, ends the mural.
                        if (request?.isForMainFrame == false) return
                        // This follows the same path as the older callback above, for main-frame
                        // failures only.
                        wWebView.destroy()

                        val fragmentActivity = activity
                        if (fragmentActivity != null) {
                            val wViewPager = fragmentActivity.findViewById<ViewPager>(R.id.container)
                            if (wViewPager != null) {
                                if (wViewPager.currentItem == 2) {
                                    AlertDialog.Builder(requireContext())
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    activity?.finishAffinity()
                                                }
                                            })
                                        .show()
                                }
                            }
                        }
                    }

                    // Returning false makes the WebView load the link itself, so navigation stays
                    // inside the mural.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        return false
                    }
                }

                wWebView.getSettings().setAllowContentAccess(true);
                wWebView.getSettings().setBuiltInZoomControls(true);
                wWebView.getSettings().setDisplayZoomControls(true);
                wWebView.getSettings().setUseWideViewPort(true);
                wWebView.getSettings().setLoadWithOverviewMode(true);

                // The address comes from the company data. Failures are reported through the
                // client set above.
                wWebView.loadUrl(MainActivity.wInfoEmpresa.url_Mural)

                return rootView

            } else {
                // This fallback page just shows the section number, formatted through the
                // section_format string.
                val rootView = inflater.inflate(R.layout.fragment_main, container, false)
                val textView = rootView.findViewById<TextView>(R.id.section_label)
                textView.text = getString(R.string.section_format, arguments?.getInt(ARG_SECTION_NUMBER))
                return rootView
            }
        }

        override fun onResume() {
            super.onResume()

            // The menu is enabled again whenever the fragment comes back into view, for example
            // after an activity it opened is closed.
            wCtrlAcao = true
        }

        /**
         * The notices are fetched on a new thread stored in MainActivity.wAuxThread. One child
         * fragment is added to Container_Fragment for each record, up to 9. If none are found, a
         * single "Sem Avisos" fragment is added instead.
         */
        private fun MostrarMensagens(
            fMatricula: Int,
            fEmpresa: Int
        ) {
            // interrupt only sets the previous thread's interrupt flag. The run loop below never
            // reads that flag.
            if (!MainActivity.wAuxThread.isInterrupted) {
                MainActivity.wAuxThread.interrupt()
            }

            // The thread reference is static and shared, so each call replaces the one stored by
            // an earlier call.
            MainActivity.wAuxThread = Thread(object : Runnable {
                override fun run() {
                    val SOAP_ACTION = "http://tempuri.org/MostrarMensagens"
                    val METHOD_NAME = "MostrarMensagens"
                    val NAMESPACE = "http://tempuri.org/"
                    val URL = "https://www.webservice.example/WS/Mensagens.asmx"
                    // i counts attempts from 1 to i_max. Each exception moves it up by one.
                    var i = 1
                    val i_max = 3


                    val request = SoapObject(NAMESPACE, METHOD_NAME)

                    request.addProperty("fFuncionario", fMatricula)
                    request.addProperty("fEmpresa", fEmpresa)

                    val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

                    envelope.setOutputSoapObject(request)
                    // dotNet makes ksoap2 encode the request in the style that .NET ASMX services
                    // expect.
                    envelope.dotNet = true

                    val androidHttpTransport = HttpTransportSE(URL)

                    // debug makes the transport keep the raw request and response dumps.
                    androidHttpTransport.debug = true

                    // Retry trace: if the first and second calls throw, i goes 1 to 2 to 3. If the
                    // third also throws, the dialog is shown and the loop ends. Any call that
                    // returns, even with a null response, stops the loop through the break below.
                    while (i <= i_max) {
                        try {

                            androidHttpTransport.call(SOAP_ACTION, envelope)

                            //Ao finalizar esse método, envelope será nossa resposta das informações desejadas das mensagens


                            if (envelope.response != null) {
                                // The notices are read from the response's text form. Each record
                                // starts with "{ID=" and is followed, in order, by Mensagem,
                                // Visualizada, OK, Tipo and DataBloq.
                                val wResp = envelope.response.toString()

                                // The transaction is built on this background thread and committed
                                // with commitAllowingStateLoss, so the commit does not throw if
                                // the fragment's state has already been saved.
                                val transaction = childFragmentManager.beginTransaction()
                                // The arrays have 9 slots, which matches the wIndex <= 8 limit
                                // below. Any records after the ninth are ignored.
                                val wID = arrayOfNulls<Int>(9)
                                val wTexto = arrayOfNulls<String>(9)
                                val wOK = arrayOfNulls<Byte>(9)
                                val wTipo = arrayOfNulls<String>(9)
                                val wDataBloq = arrayOfNulls<String>(9)

                                // The loop needs pos > 0. If there is no match (-1), or the marker
                                // is at index 0, no record is read.
                                var pos = wResp.indexOf("{ID=", 0)
                                var wIndex = 0

                                while ((pos > 0) && (wIndex <= 8)) {
                                    // Each field is the text between the end of one marker and the
                                    // start of the next, with both searched from pos. The offsets
                                    // equal the marker lengths: 4 for "{ID=", 11 for ";
                                    // Mensagem=", 14 for "; Visualizada=". Example: "{ID=12;
                                    // Mensagem=Oi; Visualizada=0; OK=" gives ID 12, text "Oi" and
                                    // byte 0.
                                    wID[wIndex] = wResp.substring(wResp.indexOf("{ID=", pos) + 4, wResp.indexOf("; Mensagem=", pos)).toInt()
                                    wTexto[wIndex] = wResp.substring(wResp.indexOf("; Mensagem=", pos) + 11, wResp.indexOf("; Visualizada=", pos))
                                    // If the ID or Visualizada text does not parse as a number,
                                    // toInt or toByte throws. The catch below then repeats the
                                    // whole SOAP call.
                                    wOK[wIndex] = wResp.substring(wResp.indexOf("; Visualizada=", pos) + 14, wResp.indexOf("; OK=", pos)).toByte()

                                    // 7 and 11 are the lengths of "; Tipo=" and "; DataBloq=". The
                                    // date stops at the first "T00:00:00" after pos, so only the
                                    // date part is kept.
                                    wTipo[wIndex] = wResp.substring(wResp.indexOf("; Tipo=", pos) + 7, wResp.indexOf("; DataBloq=", pos))
                                    wDataBloq[wIndex] = wResp.substring(wResp.indexOf("; DataBloq=", pos) + 11, wResp.indexOf("T00:00:00", pos))
                                    // All five values were assigned just above in this same pass,
                                    // so none of the !! operators is on a null.
                                    wAuxFragmentoAviso = fragment_Aviso.newInstance(wTipo[wIndex]!!, wTexto[wIndex]!!, wOK[wIndex]!!, wID[wIndex]!!, wDataBloq[wIndex]!!)

                                    // The tags run from Frag_0 to Frag_8. onCreateView later uses
                                    // them to find and remove these fragments.
                                    val wAuxString = ("Frag_"
                                            + wIndex.toString())
                                    transaction.add(R.id.Container_Fragment, wAuxFragmentoAviso, wAuxString)
                                    // Searching again from pos + 4 skips the current "{ID=" and
                                    // finds the next record, or -1 if there is none.
                                    pos = wResp.indexOf("{ID=", pos + 4)
                                    wIndex++
                                }
                                // A first slot that is still empty means no record was parsed, so
                                // one placeholder notice is added in its place.
                                if (wID[0] == null) {
                                    wAuxFragmentoAviso = fragment_Aviso.newInstance("Sem Avisos", "Funcionário sem Avisos", 1.toByte(), 0, "")
                                    val wAuxString = ("Frag_" + 0.toString())
                                    transaction.add(R.id.Container_Fragment, wAuxFragmentoAviso, wAuxString)
                                }
                                transaction.commitAllowingStateLoss()
                            } else {
                                // A null response shows the no-connection dialog once, without any
                                // retry, because the break just below still runs.
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        AlertDialog.Builder(requireContext())
                                            .setTitle("Oops!!!")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                            .setCancelable(false)
                                            .setNegativeButton("OK",
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                        activity?.finishAffinity()
                                                    }
                                                })
                                            .show()
                                    }
                                })
                            }
                            break
                        } catch (e: Exception) {
                            // Any exception, including the parse errors above, sends the loop back
                            // to make the same call again until i reaches i_max.
                            if (i < i_max) {
                                i++
                            } else {
                                // This is the third failure. The dialog is shown on the UI thread
                                // if the fragment still has an activity, and its OK ends the task.
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        AlertDialog.Builder(requireContext())
                                            .setTitle("Oops!!!")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                            .setCancelable(false)
                                            .setNegativeButton("OK",
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                        activity?.finishAffinity()
                                                    }
                                                })
                                            .show()
                                    }
                                })
                                break
                            }
                        }
                    }
                }
            })
            MainActivity.wAuxThread.start()
        }


        companion object {


            /**
             * The fragment argument representing the section number for a
             * fragment.
             */
            private var ARG_SECTION_NUMBER = "section_number"

            /**
             * The WebView is static so that the activity's page listener can stop it or check its
             * url. The mural page sets it in onCreateView.
             */
            lateinit var wWebView : WebView

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                // The section number is stored in the arguments Bundle rather than a field, so it
                // is still there when the system recreates the fragment.
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }

    /**
     * This asks the server whether there is news. A reply of 1 shows the badge. Any other reply,
     * or a null one, leaves the badge as it is. It shares wAuxThread2 with VistoNovidade, so
     * starting either one interrupts the other's stored thread.
     */
    private fun VerificaNovidade(fFuncionario: Int, fEmpresa: Int) {
        if (!MainActivity.wAuxThread2.isInterrupted)
            MainActivity.wAuxThread2.interrupt()

        MainActivity.wAuxThread2 = Thread(object : Runnable {
            override fun run() {
                val SOAP_ACTION = "http://tempuri.org/VerificaNovidade"
                val METHOD_NAME = "VerificaNovidade"
                val NAMESPACE = "http://tempuri.org/"
                val URL = "https://www.webservice.example/WS/Mensagens.asmx"
                var i = 1
                val i_max = 3

                val request = SoapObject(NAMESPACE, METHOD_NAME)

                request.addProperty("fFuncionario", fFuncionario)
                request.addProperty("fEmpresa", fEmpresa)

                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

                envelope.setOutputSoapObject(request)
                envelope.dotNet = true

                val androidHttpTransport = HttpTransportSE(URL)

                androidHttpTransport.debug = true

                while (i <= i_max) {
                    try {

                        androidHttpTransport.call(SOAP_ACTION, envelope)

                        //Ao finalizar esse método, envelope será nossa resposta das informações desejadas das mensagens

                        if (envelope.response != null) {
                            // If the response text is not a number, toInt throws and the call is
                            // tried again.
                            if (envelope.response.toString().toInt() == 1) {
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // The badge can be null if the layout has no
                                        // imageNovidade, so it is checked before use.
                                        if (wImageNovidade != null)
                                            wImageNovidade!!.setVisibility(View.VISIBLE)
                                    }
                                })
                            }
                        }
                        // Any reply that does not throw ends the loop. Only exceptions are
                        // retried.
                        break
                    } catch (e: Exception) {
                        if (i < i_max) {
                            i++
                        } else {
                            // Once all three attempts have failed, the dialog appears and OK ends
                            // the whole task.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    AlertDialog.Builder(this@activity_principal)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    finishAffinity()
                                                }
                                            })
                                        .show()
                                }
                            })
                            break
                        }
                    }
                }


            }
        })
        MainActivity.wAuxThread2.start()

    }

    /**
     * This tells the server that the news has been seen. A reply of 0 hides the badge. Any other
     * reply, or a null one, shows the no-connection dialog without a retry. Only exceptions are
     * retried, up to three attempts in all.
     */
    internal fun VistoNovidade(fFuncionario: Int, fEmpresa: Int) {
        if (!MainActivity.wAuxThread2.isInterrupted)
            MainActivity.wAuxThread2.interrupt()

        MainActivity.wAuxThread2 = Thread(object : Runnable {
            override fun run() {
                val SOAP_ACTION = "http://tempuri.org/VistoNovidade"
                val METHOD_NAME = "VistoNovidade"
                val NAMESPACE = "http://tempuri.org/"
                val URL = "https://www.webservice.example/WS/Mensagens.asmx"
                var i = 1
                val i_max = 3

                val request = SoapObject(NAMESPACE, METHOD_NAME)

                request.addProperty("fFuncionario", fFuncionario)
                request.addProperty("fEmpresa", fEmpresa)

                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

                envelope.setOutputSoapObject(request)
                envelope.dotNet = true

                val androidHttpTransport = HttpTransportSE(URL)

                androidHttpTransport.debug = true

                while (i <= i_max) {
                    try {

                        androidHttpTransport.call(SOAP_ACTION, envelope)

                        //Ao finalizar esse método, envelope será nossa resposta das informações desejadas das mensagens


                        if ((envelope.response != null) && (envelope.response.toString().toInt() == 0)) {
                            // INVISIBLE hides the badge but keeps its layout space.
                            // onPageSelected's visibility check then stops further calls.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    if (wImageNovidade != null)
                                        wImageNovidade!!.setVisibility(View.INVISIBLE)
                                }
                            })
                        } else {
                            // This branch covers a null response and any value other than 0. Its
                            // OK ends the task.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    AlertDialog.Builder(this@activity_principal)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    finishAffinity()
                                                }
                                            })
                                        .show()
                                }
                            })
                        }
                        // Any reply that does not throw ends the loop, whether or not it was 0.
                        break
                    } catch (e: Exception) {
                        if (i < i_max) {
                            i++
                        } else {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    AlertDialog.Builder(this@activity_principal)
                                        .setTitle("Oops!!!")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                                        .setCancelable(false)
                                        .setNegativeButton("OK",
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(dialog: DialogInterface, which: Int) {
                                                    finishAffinity()
                                                }
                                            })
                                        .show()
                                }
                            })
                            break
                        }
                    }
                }


            }
        })
        MainActivity.wAuxThread2.start()

    }

    companion object {
        /**
         * It is static so that the page fragments can read the stored codigo_funcionario. It is
         * assigned at the start of onCreate, and reading it before that throws.
         */
        lateinit var prefs:SharedPreferences
    }
}
