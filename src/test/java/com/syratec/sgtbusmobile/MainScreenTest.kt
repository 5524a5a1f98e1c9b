/*
 * Robolectric tests for the screens reached after login: the main screen's tabs, drawer, novelty
 * mark and about screen; notice cards and their detail; the menu tab; the daily scale cards; and
 * the trips of a table. The login helper signs in through AppHost and returns the screen that
 * login started. The other helpers read cards, texts, circle drawables and the grey seen state
 * from views. Several tests also leave a screen with Home while the server is still holding its
 * answer, then return to it, to check that the answer still arrives and shows without a dialog.
 * Tests that need their own data replace the server's data with startServerWith text lines.
 */
package com.syratec.sgtbusmobile

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun server() {
        AppHost.startServer()
    }

    /**
     * The phone number defaults to the matricula and the company to 5; the !! makes the test fail
     * if login started no screen.
     */
    private fun login(mat: Int, senha: String, phone: Int = mat, emp: Int = 5): Activity {
        val main = AppHost.loginScreen(phone, emp)
        AppHost.enter(main, "$mat", senha)
        return AppHost.next(main)!!
    }

    /**
     * Returns the container's child views in display order, one per card or row.
     */
    private fun cards(a: Activity, id: Int) = a.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Gives the drawable resource id the view's background was built from, which is how the card
     * colours are compared.
     */
    private fun circle(v: View, id: Int) = shadowOf(v.findViewById<View>(id).background).createdFromResId
    /**
     * A card counts as seen when its type text is drawn in Color.GRAY.
     */
    private fun grey(card: View) = card.findViewById<TextView>(R.id.TipoAviso).currentTextColor == Color.GRAY
    private fun pick(a: Activity, nav: Int, item: Int) {
        // The item must be visible before it is run, so a hidden menu item fails the test instead
        // of being triggered anyway.
        assertTrue(a.findViewById<NavigationView>(nav).menu.findItem(item).isVisible)
        a.findViewById<NavigationView>(nav).menu.performIdentifierAction(item, 0)
        AppHost.settle()
    }
    /** The screen that `from` opened, which the user leaves (Home) before its answer arrives and then comes back to. */
    private fun awayBeforeTheAnswer(from: Activity): Activity {
        // While the server holds its answer, the last screen is paused, saves its state and is
        // stopped, which is what Home does.
        val screen = AppHost.nextWhileServerWaits(from) { AppHost.screens.last().pause().saveInstanceState(Bundle()).stop() }
        // Restarting and resuming that screen, then settling, lets the held answer be delivered to
        // it.
        AppHost.screens.last().restart().resume()
        AppHost.settle()
        return screen
    }
    /**
     * Formats today plus offset days, e.g. day(-1) is yesterday as dd/MM/yyyy, and day(0, "dd") is
     * today's day of the month.
     */
    private fun day(offset: Int, pattern: String = "dd/MM/yyyy") =
        SimpleDateFormat(pattern).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

    @Test
    fun mainScreenTabsDrawerNoveltyAndAbout() {
        val p = login(1001, "senha123") as activity_principal
        assertEquals("SGTBus Mobile", p.supportActionBar!!.title)
        val tabs = p.findViewById<TabLayout>(R.id.tabs)
        val pager = p.findViewById<ViewPager>(R.id.container)
        assertEquals(listOf("Avisos", "Menu", "Mural"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Viação Exemplo Ltda", text(p.window.decorView, R.id.DescEmp))
        val novidade = p.findViewById<View>(R.id.imageNovidade)
        assertEquals(View.VISIBLE, novidade.visibility)
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
        pick(p, R.id.nav_view, R.id.nav_avisos)
        assertEquals(0, pager.currentItem)
        // Opening the notices page leaves the novelty set on the server; only opening the mural
        // clears it and hides the mark.
        assertTrue(AppHost.server!!.novelty(1001, 5))
        pick(p, R.id.nav_view, R.id.nav_mural)
        assertEquals(2, pager.currentItem)
        assertEquals(View.INVISIBLE, novidade.visibility)
        assertFalse(AppHost.server!!.novelty(1001, 5))
        assertNull(AppHost.dialog())
        val mural = activity_principal.PlaceholderFragment.wWebView
        // A failed load of a sub-resource, not the main frame, must neither destroy the mural
        // WebView nor show a dialog.
        shadowOf(mural).webViewClient.onReceivedError(mural, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://www.transit-service.example/Mural/falta.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        assertFalse(shadowOf(mural).wasDestroyCalled())
        assertNull(AppHost.dialog())
        pick(p, R.id.nav_view, R.id.nav_menu)
        assertEquals(1, pager.currentItem)
        pick(p, R.id.nav_view, R.id.nav_trocarsenha)
        assertTrue(AppHost.next(p) is activity_trocarsenha)
        pick(p, R.id.nav_view, R.id.nav_infoempresa)
        assertTrue(AppHost.next(p) is activity_infoempresa)
        // The action bar's settings item opens the about screen, which shows the nome_empresa
        // string.
        shadowOf(p).clickMenuItem(R.id.action_settings)
        val sobre = AppHost.next(p) as activity_sobre
        assertEquals(sobre.getString(R.string.nome_empresa), text(sobre.window.decorView, R.id.Nome))
    }

    @Test
    fun noticesShowAsCardsAndTappingMarksCallsAndMessagesSeen() {
        val p = login(1001, "senha123")
        val c = cards(p, R.id.Container_Fragment)
        // Each type has a letter and colour: Chamada C red, Mensagem M blue, Vencimento CNH V
        // orange, Informativo X black.
        assertEquals(listOf("Chamada", "Mensagem", "Vencimento CNH", "Informativo", "Mensagem"), c.map { text(it, R.id.TipoAviso) })
        assertEquals(listOf("C", "M", "V", "X", "M"), c.map { text(it, R.id.LetraIconeTipo) })
        assertEquals(listOf(R.drawable.circulo_vermelho, R.drawable.circulo_azul, R.drawable.circulo_laranja,
            R.drawable.circulo_preto, R.drawable.circulo_azul), c.map { circle(it, R.id.LetraIconeTipo) })
        // The card shows a cut preview ending in "...", while the notice screen shows the full
        // text.
        assertEquals("Comparecer ao setor de tráfego amanhã às...", text(c[0], R.id.AmostraTexto))
        assertEquals("Escala de feriado publicada no mural.", text(c[4], R.id.AmostraTexto))
        assertEquals(listOf(false, false, false, false, true), c.map { grey(it) })
        c[0].performClick()
        val aviso = AppHost.next(p) as activity_aviso
        assertEquals("Comparecer ao setor de tráfego amanhã às 8h para a reciclagem anual.", text(aviso.window.decorView, R.id.TextoAviso))
        assertTrue(AppHost.server!!.noticeSeen(101, 5))
        // Opening a Chamada or Mensagem marks it seen on the server and greys its card.
        assertTrue(grey(c[0]))
        c[1].performClick()
        assertTrue(AppHost.next(p) is activity_aviso)
        assertTrue(AppHost.server!!.noticeSeen(102, 5))
        c[3].performClick()
        assertTrue(AppHost.next(p) is activity_aviso)
        assertTrue(grey(c[3]))
        // The Informativo card turns grey on the phone, but the server is not told it was seen.
        assertFalse(AppHost.server!!.noticeSeen(104, 5))

        // The user leaves the main screen (Home) before the notices arrive, then comes back to them.
        val login = AppHost.loginScreen(1001)
        AppHost.enter(login, "1001", "senha123")
        val away = awayBeforeTheAnswer(login)
        assertNull(AppHost.dialog())
        assertEquals(5, cards(away, R.id.Container_Fragment).size)

        // Super user 900 on phone 1001 has no notices, so a single Sem Avisos card appears and
        // tapping it opens nothing.
        val none = login(900, "super900", phone = 1001)
        val only = cards(none, R.id.Container_Fragment).single()
        assertEquals("Sem Avisos", text(only, R.id.TipoAviso))
        only.performClick()
        assertNull(AppHost.next(none))
    }

    @Test
    fun noticeDetailShowsLetterTypeTextAndBlockOnlyWhenDue() {
        val p = login(1001, "senha123")
        cards(p, R.id.Container_Fragment)[2].performClick()
        val a = AppHost.next(p) as activity_aviso
        val v = a.window.decorView
        assertEquals(listOf("V", "Vencimento CNH"), listOf(text(v, R.id.LetraIconeTipo), text(v, R.id.TipoAviso)))
        assertEquals("Sua CNH vence em 15 dias. Providencie a renovação para não ter o acesso bloqueado.", text(v, R.id.TextoAviso))
        assertEquals(R.drawable.circulo_laranja, circle(v, R.id.LetraIconeTipo))
        // The CNH notice is not due yet, so the blocked image stays hidden; employee 1004 is
        // blocked and goes straight to the notice at login.
        assertTrue(v.findViewById<View>(R.id.ImgBloqueado).visibility != View.VISIBLE)

        val b = login(1004, "bloq44") as activity_aviso
        val w = b.window.decorView
        assertEquals("Sua CNH está vencida. Acesso bloqueado até a apresentação da nova CNH.", text(w, R.id.TextoAviso))
        assertEquals(View.VISIBLE, w.findViewById<View>(R.id.ImgBloqueado).visibility)
        assertEquals(b.getString(R.string.acesso_bloqueado), text(w, R.id.StrAcessoBloq))
    }

    @Test
    fun menuTabShowsAllowedItemsAndEachOpensItsScreen() {
        val p = login(1001, "senha123")
        // Each menu item opens its own screen; backTo returns to the main screen before the next
        // item is picked.
        val screens = listOf(R.id.nav_escala to activity_escalas::class.java, R.id.nav_ferias to activity_ferias::class.java,
            R.id.nav_contracheques to activity_contracheques::class.java, R.id.nav_solicitaservico to activity_menusolicita::class.java,
            R.id.nav_solicitaescala to activity_menusolicitaesc::class.java, R.id.nav_valealimentacao to activity_valealimentacao::class.java)
        for ((item, screen) in screens) {
            pick(p, R.id.nav_view_menu, item)
            assertEquals(screen, AppHost.next(p)!!.javaClass)
            AppHost.backTo(p)
        }

        val other = login(2001, "modelo1", emp = 12)
        val menu = other.findViewById<NavigationView>(R.id.nav_view_menu).menu
        // Menu items visible to employee 2001 of company 12: first and sixth only, and no novelty
        // mark.
        assertEquals(listOf(true, false, false, false, false, true), (0 until 6).map { menu.getItem(it).isVisible })
        assertTrue(other.findViewById<View>(R.id.imageNovidade).visibility != View.VISIBLE)
        // Employee 1002 goes through the greeting first; the main screen it leads to shows a
        // different set of visible menu items.
        val greeting = login(1002, "abc123", phone = 1001)
        greeting.findViewById<Button>(R.id.Entrar).performClick()
        val fn = AppHost.next(greeting)!!.findViewById<NavigationView>(R.id.nav_view_menu).menu
        assertEquals(listOf(false, true, false, false, false, true), (0 until 6).map { fn.getItem(it).isVisible })
    }

    @Test
    fun scalesShowOneCardPerDayColouredAndMarkEachSeen() {
        val p = login(1001, "senha123")
        pick(p, R.id.nav_view_menu, R.id.nav_escala)
        val e = AppHost.next(p) as activity_escalas
        val c = cards(e, R.id.Container_Fragment_2)
        // There is one card per day, from yesterday to three days ahead, and each shows its date
        // as dd/MM/yyyy.
        assertEquals((-1..3).map { day(it) }, c.map { text(it, R.id.DataEsc) })
        assertEquals(listOf(R.drawable.circulo_cinza, R.drawable.circulo_vermelho, R.drawable.circulo_vermelho,
            R.drawable.circulo_amarelo, R.drawable.circulo_vermelho), c.map { circle(it, R.id.NumeroDia) })
        // The weekday name is picked by DAY_OF_WEEK - 1, so Sunday (1) maps to domingo at index 0.
        assertEquals(listOf(day(0, "dd"), e.getString(listOf(R.string.domingo, R.string.segunda, R.string.terca, R.string.quarta, R.string.quinta,
            R.string.sexta, R.string.sabado)[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]), "215 - Centro/Bairro", "T015", "1234", "Garagem Central", "05:30", "09:45", "11:00", "14:15"),
            listOf(R.id.NumeroDia, R.id.DiaSemana, R.id.Linha, R.id.Tabela, R.id.Veiculo, R.id.LocalPegada,
                R.id.Turno1Ini, R.id.Turno1Fim, R.id.Turno2Ini, R.id.Turno2Fim).map { text(c[1], it) })
        assertEquals(listOf("*** Funcionário Não Escalado ***", "Folga"), listOf(text(c[3], R.id.MsgNaoEscalado), text(c[3], R.id.Motivo)))
        assertEquals("*** Funcionário na Reserva ***", text(c[4], R.id.MsgNaoEscalado))
        assertEquals("Funcionário: 1001 - Carlos", text(e.window.decorView, R.id.IdentFuncionario))
        // These are the table codes of the five days in order; a day without work is stored with
        // table 0.
        val tables = listOf("T015", "T015", "T022", "0", "RES01")
        assertTrue((-1..3).all { AppHost.server!!.scaleDaySeen(1001, 5, day(it, "yyyy-MM-dd"), tables[it + 1]) })

        AppHost.backTo(p)
        pick(p, R.id.nav_view_menu, R.id.nav_escala)
        val again = AppHost.next(p) as activity_escalas
        // After the first view has marked every day seen, all five circles come back grey.
        assertEquals(List(5) { R.drawable.circulo_cinza }, cards(again, R.id.Container_Fragment_2).map { circle(it, R.id.NumeroDia) })

        // The user leaves the screen (Home) before the scale arrives, then comes back to it.
        AppHost.backTo(p)
        pick(p, R.id.nav_view_menu, R.id.nav_escala)
        val away = awayBeforeTheAnswer(p)
        assertNull(AppHost.dialog())
        assertEquals(5, cards(away, R.id.Container_Fragment_2).size)
        assertEquals("Funcionário: 1001 - Carlos", text(away.window.decorView, R.id.IdentFuncionario))
    }

    @Test
    fun tripsOfATableOneRowEachOrNoneMessage() {
        val p = login(1001, "senha123")
        pick(p, R.id.nav_view_menu, R.id.nav_escala)
        val e = AppHost.next(p) as activity_escalas
        val c = cards(e, R.id.Container_Fragment_2)
        c[1].findViewById<View>(R.id.VerViagens).performClick()
        val v = AppHost.next(e) as activity_viagens
        assertEquals(listOf("T015", day(0)), listOf(text(v.window.decorView, R.id.Tabela), text(v.window.decorView, R.id.DataEsc)))
        val rows = cards(v, R.id.Container_Fragment_5)
        assertEquals(listOf("01", "02", "03", "04"), rows.map { text(it, R.id.Sequencia) })
        assertEquals(listOf("215 - Centro/Bairro", "Ida", "Expresso", "11:10", "11:50"),
            listOf(R.id.Linha, R.id.Sentido, R.id.Tipo, R.id.Saida, R.id.Chegada).map { text(rows[2], it) })
        // The APD image shows on every trip row except the third.
        assertEquals(listOf(true, true, false, true), rows.map { it.findViewById<View>(R.id.ImgAPD).visibility == View.VISIBLE })

        // Yesterday's card has the same table T015, yet no trips come back, so the app shows a
        // message and finishes the trips screen when the message is answered.
        c[0].findViewById<View>(R.id.VerViagens).performClick()
        val none = AppHost.next(e) as activity_viagens
        assertEquals("Não foram encontradas Viagens para esta Tabela", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(none.isFinishing)
    }

    @Test
    fun noticeCardLetterColourGreyAndPreviewFollowItsFields() {
        // The text sets up eleven notices for employee 1005; the fields after the company are the
        // text, two flags, the type and a block date.
        AppHost.startServerWith("""
            employee|1005|5|pw5|000.000.001-91|1|Ana|today-30y+10d|today-2y+10d
            notice|501|1005|5|Troca de uniforme na garagem amanhã cedo|0|0|Mensagem|
            notice|502|1005|5|Troca de uniforme na garagem amanhã cedo!|0|0|Mensagem|
            notice|503|1005|5|Chamada já atendida|1|1|Chamada|
            notice|504|1005|5|Vencimento já visto|1|1|Vencimento CNH|today+30
            notice|505|1005|5|Outro tipo já visto|1|1|Comunicado|
        """.trimIndent() + (506..511).joinToString("") { "\nnotice|$it|1005|5|Aviso $it|0|0|Mensagem|" })
        val c = cards(login(1005, "pw5"), R.id.Container_Fragment)
        // Only nine of the eleven notices become cards, the first nine in order, so the last card
        // is Aviso 509.
        assertEquals(9, c.size)
        // The 40-character text is shown whole, while the same text one character longer is cut to
        // 40 characters plus "...".
        assertEquals(listOf("Troca de uniforme na garagem amanhã cedo", "Troca de uniforme na garagem amanhã cedo..."),
            c.take(2).map { text(it, R.id.AmostraTexto) })
        // Notices with both flags set to 1 are grey; those with flags 0 are not.
        assertEquals(listOf(false, false, true, true, true, false), c.take(6).map { grey(it) })
        assertEquals(listOf(R.drawable.circulo_vermelho, R.drawable.circulo_laranja, R.drawable.circulo_preto),
            c.subList(2, 5).map { circle(it, R.id.LetraIconeTipo) })
        // Read more shows on Chamada and Vencimento CNH cards but not on other types.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), c.subList(2, 5).map { it.findViewById<View>(R.id.LeiaMais).visibility })
        assertEquals("Aviso 509", text(c[8], R.id.AmostraTexto))
    }

    @Test
    fun scaleDayColourFollowsSeenThenReserveLegend() {
        // Four days with no work are set up, each with a table, a reason, a seen flag and a code.
        AppHost.startServerWith("""
            employee|1005|5|pw5|000.000.001-91|1|Ana|today-30y+10d|today-2y+10d
            dayoff|1005|5|today|RES02|Reserva|1|RES
            dayoff|1005|5|today+1|RES03|Reserva|0|res
            dayoff|1005|5|today+2|0|Folga|1|FOL
            dayoff|1005|5|today+3|0|Atestado|0|
        """.trimIndent())
        val p = login(1005, "pw5")
        pick(p, R.id.nav_view_menu, R.id.nav_escala)
        val c = cards(AppHost.next(p)!!, R.id.Container_Fragment_2)
        // Days flagged 1 are grey; of the unflagged ones, the Reserva day is red and the Atestado
        // day is yellow.
        assertEquals(listOf(R.drawable.circulo_cinza, R.drawable.circulo_vermelho, R.drawable.circulo_cinza, R.drawable.circulo_amarelo),
            c.map { circle(it, R.id.NumeroDia) })
        // Both Reserva days get the reserve message whatever their flag; the Folga and Atestado
        // days do not.
        assertEquals(listOf(true, true, false, false), c.map { text(it, R.id.MsgNaoEscalado).contains("Reserva") })
    }
}
