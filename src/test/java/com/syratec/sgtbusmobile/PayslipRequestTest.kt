/*
 * Robolectric tests that drive the payslip, service request and scale request screens by tapping
 * as a user would, then check dialogs, toasts, downloads, server rows and the colour of each
 * listed request. menuTab() logs in and opens the Menu tab. tap() finds a visible text, clicks its
 * nearest clickable ancestor and returns the screen that opened. Forms are filled with type() and
 * pick() and sent with confirm(). Each dialog text that confirm() returns must be dismissed with
 * AppHost.answer before the next step. All dates come from today's clock, so expectations are
 * offsets from today rather than fixed days.
 */
package com.syratec.sgtbusmobile

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PayslipRequestTest {

    @Before
    fun server() {
        AppHost.startServer()
    }

    /** Registered phone, login as 1001, main screen's Menu tab. */
    private fun menuTab(): activity_principal {
        val login = AppHost.loginScreen(1001)
        AppHost.enter(login, "1001", "senha123")
        val main = AppHost.next(login) as activity_principal
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        AppHost.settle()
        return main
    }

    /**
     * Depth-first search for a view whose text equals text exactly, where the first match in child
     * order wins. A view that is not VISIBLE is skipped together with all its children, so hidden
     * copies of a label are never matched.
     */
    private fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the visible item showing text and returns the screen it opened. */
    private fun tap(a: Activity, text: String): Activity? {
        // A miss fails the test and lists the texts that are on screen, which shows what was there
        // instead.
        var v = find(a.window.decorView, text) ?: throw AssertionError("no '$text' in " + AppHost.texts(a.window.decorView))
        // The matched label often has no listener of its own, so the loop climbs through its
        // parents until one has a listener, such as a clickable row that holds the text.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        return AppHost.next(a)
    }

    /**
     * Resource ids of the circle drawables, compared with the second element of each pair that
     * cards() returns.
     */
    private val verde = R.drawable.circulo_verde
    private val amarelo = R.drawable.circulo_amarelo
    private val vermelho = R.drawable.circulo_vermelho

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun confirm(a: Activity): String? {
        a.findViewById<Button>(R.id.Confirmar).performClick()
        AppHost.settle()
        return AppHost.message()
    }

    /**
     * Calendar.add carries over month and year ends, so day(31) gives a valid date in a later
     * month.
     */
    private fun day(days: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DATE, days) }

    private fun dmy(c: Calendar, pattern: String = "dd/MM/yyyy") = SimpleDateFormat(pattern).format(c.time)

    /** Picks today+days in the date picker that the date field opens. */
    private fun pick(form: Activity, days: Int) {
        // Clicking the date field opens the picker. The cast of the latest dialog fails the test
        // if something else opened instead.
        form.findViewById<View>(R.id.DataSolicita).performClick()
        val c = day(days)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, as DatePicker expects, so it is passed on unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
    }

    /** The request cards of a query screen: texts and circle drawable of each. */
    private fun cards(a: Activity, container: Int): List<Pair<List<String>, Int>> {
        // Each child of container is one card: its texts in order, and the resource id that its
        // NumeroDia background was created from.
        val box = a.findViewById<ViewGroup>(container)
        return (0 until box.childCount).map { box.getChildAt(it) }
            .map { AppHost.texts(it) to shadowOf(it.findViewById<View>(R.id.NumeroDia).background).createdFromResId }
    }


    @Test
    fun payslipOpensPdfAndQueuesDownload() {
        val list = tap(menuTab(), "Contracheques") as activity_contracheques
        val c = Calendar.getInstance()
        // Before the 5th the newest payslip is expected one month further back. On the 3rd of a
        // month the title is two months back; on the 10th it is one month back.
        if (c.get(Calendar.DAY_OF_MONTH) < 5) c.add(Calendar.MONTH, -1)
        c.add(Calendar.MONTH, -1)
        val view = tap(list, "Salário - " + dmy(c, "MM/yyyy")) as activity_view_contracheque
        // The PDF path joins folder 5, 001001, the month as MMyyyy and the suffix _1, and it has
        // no scheme.
        val pdf = "www.transit-service.example/Contracheques/5/001001_${dmy(c, "MMyyyy")}_1.PDF"
        // The web view must load this path through an embedded document viewer, while the download
        // below uses the same path with https.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=$pdf",
            shadowOf(view.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        val download = view.findViewById<View>(R.id.btn_download_contracheque)
        download.performClick()
        // The first click must ask only for WRITE_EXTERNAL_STORAGE. A DENIED result, delivered by
        // hand, must show the toast and queue nothing in the DownloadManager shadow.
        var ask = shadowOf(view).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), ask.requestedPermissions.toList())
        view.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permissão negada!\nNão foi possível realizar o download do Contracheque.", ShadowToast.getTextOfLatestToast())
        val dm = shadowOf(view.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(0, dm.requestCount)
        download.performClick()
        ask = shadowOf(view).lastRequestedPermission
        // The grant is recorded on the application before GRANTED is delivered, so a permission
        // check made while the result is handled passes too. Exactly one download must then be
        // queued.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)
        view.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        assertEquals("https://$pdf", req.uri.toString())
        // Only the end of the path is checked: the file keeps its server name under a Download
        // folder.
        assertTrue(req.destination.path!!.endsWith("/Download/" + pdf.substringAfterLast('/')))
        assertEquals("Baixando Contracheque!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun payslipMonthsThe13thInDecemberAndFileNames() {
        val list = tap(menuTab(), "Contracheques") as activity_contracheques
        val now = Calendar.getInstance()
        val c = now.clone() as Calendar
        if (c.get(Calendar.DAY_OF_MONTH) < 5) c.add(Calendar.MONTH, -1)
        // Expected titles and files are the three months before the adjusted month, newest first,
        // each with _1. In December a 13th payslip for the current month, with _4, is added after
        // them. It uses now, not the adjusted c.
        val items = (1..3).map { c.add(Calendar.MONTH, -1); "Salário - " + dmy(c, "MM/yyyy") to dmy(c, "MMyyyy") + "_1" } +
            (if (now.get(Calendar.MONTH) != Calendar.DECEMBER) emptyList()
            else listOf("13º Salário - " + dmy(now, "MM/yyyy") to dmy(now, "MMyyyy") + "_4"))
        // The visible payslip titles must equal this list in this order, so an extra or missing
        // month fails the test.
        assertEquals(items.map { it.first }, AppHost.texts(list.window.decorView).filter { it.contains("Salário - ") })
        for ((title, file) in items) {
            val view = tap(list, title) as activity_view_contracheque
            assertTrue(shadowOf(view.findViewById<WebView>(R.id.webview)).lastLoadedUrl.endsWith("/5/001001_$file.PDF"))
            AppHost.backTo(list)
        }
    }

    @Test
    fun serviceRequestIsSavedOnceAndListed() {
        // The query below must find no service request for 1001, so the server is started again
        // with this drop pattern for rows that begin with service|.
        AppHost.startServerWith(drop = Regex("service\\|.*"))
        val menu = tap(menuTab(), "Solicitação de serviço") as activity_menusolicita
        tap(menu, "Consultar solicitações")
        assertEquals("Funcionário sem Solicitações para visualizar.", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        AppHost.backTo(menu)

        var form = tap(menu, "Solicitar serviço") as activity_solicitaservico
        // An empty form is refused. The NEGATIVE answer keeps the form open for typing, whereas
        // the POSITIVE answer after a success closes it.
        assertEquals("Os dados solicitados precisam ser informados.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        type(form, R.id.Prefixo, "4321")
        type(form, R.id.Solicitacao, "Pneu careca")
        assertEquals("A sua Solicitação foi realizada com sucesso.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(form.isFinishing)
        AppHost.backTo(menu)

        form = tap(menu, "Solicitar serviço") as activity_solicitaservico
        type(form, R.id.Prefixo, "4321")
        type(form, R.id.Solicitacao, "Luz de freio queimada")
        // A second request for the same prefix on the same day is refused even with a different
        // text. Changing only the prefix lets the same text through.
        assertEquals("Solicitação já realizada para este Prefixo na Data.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        type(form, R.id.Prefixo, "4322")
        assertEquals("A sua Solicitação foi realizada com sucesso.", confirm(form))
        val today = dmy(day(0), "yyyy-MM-dd")
        // Server rows are date|prefix|text in the order they were sent, which shows that the
        // refused attempt stored nothing.
        assertEquals(listOf("$today|4321|Pneu careca", "$today|4322|Luz de freio queimada"), AppHost.server!!.serviceRequests(1001, 5))
        AppHost.answer(DialogInterface.BUTTON_POSITIVE)
        AppHost.backTo(menu)

        val cards = cards(tap(menu, "Consultar solicitações")!!, R.id.Container_Fragment_3)
        // Cards list the newest request first, and the first text of each card is its prefix.
        assertEquals(listOf("4322", "4321"), cards.map { it.first[0] })
        assertTrue(cards[1].first.containsAll(listOf(dmy(day(0)), "Pneu careca", "Solicitação em análise")))
        // Both new requests are still under analysis, so both circles are yellow.
        assertEquals(listOf(amarelo, amarelo), cards.map { it.second })
    }

    @Test
    fun scaleRequestIsSavedOnceAndListedByAnswer() {
        val menu = tap(menuTab(), "Solicitação de escala") as activity_menusolicitaesc
        var form = tap(menu, "Solicitar escala") as activity_solicitaescala
        type(form, R.id.Solicitacao, "Folga para mudança")
        assertEquals("Os dados solicitados precisam ser informados.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        pick(form, 5)
        assertEquals(dmy(day(5)), form.findViewById<EditText>(R.id.DataSolicita).text.toString())
        assertEquals("A sua Solicitação foi realizada com sucesso.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppHost.server!!.scaleRequests(1001, 5).contains(dmy(day(5), "yyyy-MM-dd") + "|Folga para mudança"))
        AppHost.backTo(menu)

        form = tap(menu, "Solicitar escala") as activity_solicitaescala
        type(form, R.id.Solicitacao, "Outra folga")
        pick(form, 5)
        // Scale requests clash by date alone: a different text for the same day is refused.
        assertEquals("Solicitação já realizada para esta Data.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        AppHost.backTo(menu)

        val cards = cards(tap(menu, "Consultar solicitações de escala")!!, R.id.Container_Fragment_4)
        // The request made above, five days ahead, comes first. It is followed by entries at +20,
        // +10 and −10 days that this test did not create. The second text of each card is its
        // date.
        assertEquals(listOf(5, 20, 10, -10).map { dmy(day(it)) }, cards.map { it.first[1] })
        // The answer is the text right after the Atendida: label. Here Em análise is yellow, Não
        // is red and Sim is green.
        assertEquals(listOf("Em análise", "Em análise", "Não", "Sim"), cards.map { it.first[it.first.indexOf("Atendida:") + 1] })
        assertEquals(listOf(amarelo, amarelo, vermelho, verde), cards.map { it.second })
    }

    @Test
    fun scaleRequestMinimumAndMaximumDates() {
        val menu = tap(menuTab(), "Solicitação de escala") as activity_menusolicitaesc
        var form = tap(menu, "Solicitar escala") as activity_solicitaescala
        type(form, R.id.Solicitacao, "Troca de turno")
        pick(form, 1)
        // Limits are relative to today: +1 is before the minimum of +2, and +31 is past the limit
        // of +30. Both bounds themselves are accepted, as +30 and +2 show below.
        assertEquals("Solicitação para esta Data não permitida, pois antecede a Data mínima de ${dmy(day(2))}.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        pick(form, 31)
        assertEquals("Solicitação para esta Data não permitida, pois ultrapassa a Data limite de ${dmy(day(30))}.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        pick(form, 30)
        assertEquals("A sua Solicitação foi realizada com sucesso.", confirm(form))
        AppHost.answer(DialogInterface.BUTTON_POSITIVE)
        AppHost.backTo(menu)
        form = tap(menu, "Solicitar escala") as activity_solicitaescala
        type(form, R.id.Solicitacao, "Troca de turno")
        pick(form, 2)
        assertEquals("A sua Solicitação foi realizada com sucesso.", confirm(form))
        // The last two rows, in the order sent, prove that both bounds were stored.
        assertEquals(listOf(30, 2).map { dmy(day(it), "yyyy-MM-dd") + "|Troca de turno" },
            AppHost.server!!.scaleRequests(1001, 5).takeLast(2))
    }

    @Test
    fun requestColourByAnswer() {
        val service = listOf("Atendida: ok", "Solicitação procede", "Solicitação em análise", "Defeito não localizado",
            "Solicitação não procede", "Prefixo Inexistente", "Aguardando peça")
        val scale = listOf("sim", "não", "Pendente")
        // Each seeded row ends with the answer text. Service rows get prefixes 100 to 106, and
        // scale rows end with an empty field.
        val rows = service.mapIndexed { i, r -> "service|${i + 1}|1001|5|today|10$i|Teste|$r" } +
            scale.mapIndexed { i, r -> "scalerequest|${i + 1}|1001|5|today|today+$i|Teste|$r|" }
        AppHost.startServerWith(*rows.toTypedArray(), drop = Regex("(service|scalerequest)\\|.*"))
        val main = menuTab()
        val menu = tap(main, "Solicitação de serviço")!!
        // Seven answers give one grey, three red, one yellow and two green cards. Read against the
        // seed list reversed, as the scale cards below are, Aguardando peça is grey and
        // Solicitação em análise is yellow.
        assertEquals(listOf(R.drawable.circulo_cinza, vermelho, vermelho, vermelho, amarelo, verde, verde),
            cards(tap(menu, "Consultar solicitações")!!, R.id.Container_Fragment_3).map { it.second })
        AppHost.backTo(main)
        val esc = cards(tap(tap(main, "Solicitação de escala")!!, "Consultar solicitações de escala")!!, R.id.Container_Fragment_4)
        // Scale cards also come in reverse of the seed order. Pendente is displayed as Em análise,
        // while sim and não appear exactly as stored.
        assertEquals(listOf("Em análise", "não", "sim"), esc.map { it.first[it.first.indexOf("Atendida:") + 1] })
        assertEquals(listOf(amarelo, vermelho, verde), esc.map { it.second })
    }
}
