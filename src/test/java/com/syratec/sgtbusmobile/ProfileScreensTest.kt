/*
 * Robolectric tests for the vacation, meal voucher, password change, company information and about
 * screens, including their dialogs, maps and phone calls. login() sets the phone's registered
 * employee and company, enters credentials and returns the screen that opened. menu() fires an
 * item of the Menu tab and drawer() fires an item of the side drawer; each returns the next
 * screen, and drawer() returns null when none opens. Calls are checked through the ACTION_CALL
 * intent that the screen starts. CALL_PHONE is either granted before the tap (call) or given as
 * the answer to the screen's own request (callAsking). Two tests then stop the server and clear a
 * static header bitmap to check that the screen still opens, without a header and without crashes.
 */
package com.syratec.sgtbusmobile

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest {

    @Before
    fun server() {
        AppHost.startServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns null when no screen follows, as with a wrong password, so callers can assert the
     * refusal.
     */
    private fun enter(login: MainActivity, matricula: String, senha: String): Activity? {
        AppHost.enter(login, matricula, senha)
        return AppHost.next(login)
    }

    /**
     * registered and empresa set whose phone this is, which need not be the employee logging in.
     * The !! fails the test if login opens no screen.
     */
    private fun login(matricula: String, senha: String, registered: Int = 1001, empresa: Int = 5) =
        enter(AppHost.loginScreen(registered, empresa), matricula, senha)!!

    /**
     * Asserting visibility first makes a hidden item fail the test instead of being fired
     * silently. open defaults to the next screen but can be replaced, for example to press Back
     * before the answer arrives.
     */
    private fun menu(p: Activity, item: Int, open: (Activity) -> Activity = { AppHost.next(it)!! }): Activity {
        p.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        AppHost.settle()
        val nav = p.findViewById<NavigationView>(R.id.nav_view_menu)
        assertTrue(nav.menu.findItem(item).isVisible)
        nav.menu.performIdentifierAction(item, 0)
        return open(p)
    }

    private fun drawer(p: Activity, item: Int): Activity? {
        p.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return AppHost.next(p)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun day(offset: Int): String = SimpleDateFormat("dd/MM/yyyy")
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

    /**
     * Works only if getMapAsync calls back before it returns. Otherwise map stays null and the !!
     * throws.
     */
    private fun map(a: AppCompatActivity): GoogleMap {
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /**
     * Polls until the header image holds a bitmap or the timeout passes. The offline checks pass
     * 1000 ms and expect false.
     */
    private fun headerShown(a: Activity, timeoutMs: Long = 15000) =
        AppHost.waitUntil(timeoutMs) { (a.findViewById<ImageView>(R.id.imageViewHeader).drawable as? BitmapDrawable)?.bitmap != null }

    private fun call(a: Activity, button: Int): String? {
        a.findViewById<Button>(button).performClick()
        return dialled(a)
    }

    /**
     * Takes the next started activity, requires it to be ACTION_CALL and returns its tel: URI.
     * Returns null when nothing was started, as after a denial.
     */
    private fun dialled(a: Activity): String? = shadowOf(a).nextStartedActivity
        ?.also { assertEquals(Intent.ACTION_CALL, it.action) }?.data?.toString()

    private fun callAsking(a: Activity, button: Int, grant: Boolean): String? {
        a.findViewById<Button>(button).performClick()
        // The click starts the permission request as an activity for result. Taking that intent
        // here leaves only a possible call for dialled() to see.
        val request = shadowOf(a).nextStartedActivity
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The result intent carries the names and grant results that Activity turns into
        // onRequestPermissionsResult. Granting on the application first lets a later permission
        // check in the screen pass too.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CALL_PHONE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        return dialled(a)
    }

    // 1001 opens Férias from the Menu tab and sees the confirmed vacation and its dates.
    @Test
    fun vacationShowsConfirmedPeriod() {
        val ferias = menu(login("1001", "senha123"), R.id.nav_ferias)
        assertEquals(View.VISIBLE, ferias.findViewById<View>(R.id.Principal).visibility)
        assertEquals("Funcionário: 1001 - Carlos", text(ferias, R.id.IdentFuncionario))
        assertEquals("Férias confirmadas", text(ferias, R.id.TipoFerias))
        assertEquals(Color.GREEN, ferias.findViewById<TextView>(R.id.TipoFerias).currentTextColor)
        // Start and end dates are expected 40 and 69 days from today.
        assertEquals(listOf(day(40), day(69)), listOf(text(ferias, R.id.DataInicial), text(ferias, R.id.DataFinal)))
    }

    // 1001 opens Vale alimentação and sees the period, the count and count x value.
    @Test
    fun mealVouchersShowPeriodCountAndTotal() {
        val vale = menu(login("1001", "senha123"), R.id.nav_valealimentacao)
        assertEquals(View.VISIBLE, vale.findViewById<View>(R.id.Principal).visibility)
        assertEquals("Funcionário: 1001 - Carlos", text(vale, R.id.IdentFuncionario))
        assertEquals(listOf(day(-30), day(-1)), listOf(text(vale, R.id.DataInicial), text(vale, R.id.DataFinal)))
        assertEquals("22", text(vale, R.id.Entrega))
        // Replacing the comma lets the check hold whatever decimal separator the locale uses. The
        // total 561.00 is 22 vouchers at 25.50 each.
        assertEquals("R$ 561.00", text(vale, R.id.Valor).replace(',', '.'))
    }

    // 900 on a phone registered to 1001 has no vacation nor vouchers and may not change the password.
    @Test
    fun employeeWithoutRecordsGetsDialogsAndMayNotChangeThePhonesPassword() {
        val p = login("900", "super900")
        val ferias = menu(p, R.id.nav_ferias)
        assertEquals("Funcionário sem informação de Férias para visualizar", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        // The NEGATIVE answer to the no-data dialog closes the screen.
        assertTrue(ferias.isFinishing)
        // No screen opens here; the refusal arrives only as a dialog.
        assertNull(drawer(p, R.id.nav_trocarsenha))
        assertEquals("A troca de Senha não pode ser realizada, pois a Matrícula utilizada neste acesso não é a registrada no dispositivo.", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        val vale = menu(login("900", "super900"), R.id.nav_valealimentacao)
        assertEquals("Funcionário sem informação de Vale Alimentação para visualizar.", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(vale.isFinishing)

        // Leaving either screen (Back) before its answer arrives shows nothing afterwards.
        val q = login("900", "super900")
        for (item in listOf(R.id.nav_ferias, R.id.nav_valealimentacao)) {
            // The replaced open presses Back while the server holds its answer. The screen must
            // finish, and no dialog may appear afterwards.
            val left = menu(q, item) { AppHost.nextWhileServerWaits(it) { screen -> screen.onBackPressed() } }
            assertTrue(left.isFinishing)
            assertNull(AppHost.dialog())
        }
    }

    // Empty, mismatched and wrong passwords are refused; the right change reaches the server and logs in.
    @Test
    fun changePasswordRejectsMistakesThenTheNewOneLogsIn() {
        val troca = drawer(login("1001", "senha123"), R.id.nav_trocarsenha) as activity_trocarsenha
        // All three fields are set on every attempt, so no value carries over from the previous
        // one.
        fun confirm(atual: String, nova: String, nova2: String): String? {
            troca.findViewById<EditText>(R.id.SenhaAtual).setText(atual)
            troca.findViewById<EditText>(R.id.NovaSenha).setText(nova)
            troca.findViewById<EditText>(R.id.NovaSenha2).setText(nova2)
            troca.findViewById<Button>(R.id.Confirmar).performClick()
            AppHost.settle()
            return AppHost.message()
        }
        // The refusals are checked in this order: a blank field, then new passwords that differ,
        // then a wrong current password.
        assertEquals("Os dados solicitados precisam ser informados.", confirm("senha123", "", "nova1"))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Falha na confirmação da Nova Senha.", confirm("senha123", "nova1", "nova2"))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("A Senha Atual está incorreta.", confirm("errada", "nova1", "nova1"))
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        // None of the refused attempts may have changed the stored password.
        assertEquals("senha123", AppHost.server!!.password(1001, 5))
        assertEquals("A sua Senha foi trocada com sucesso.", confirm("senha123", "nova1", "nova1"))
        AppHost.answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(troca.isFinishing)
        assertEquals("nova1", AppHost.server!!.password(1001, 5))

        val login = AppHost.loginScreen(1001)
        // The old password no longer logs in: enter returns null and an error dialog is shown.
        assertNull(enter(login, "1001", "senha123"))
        assertEquals("Matrícula e/ou Senha inválidos!!", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(enter(login, "1001", "nova1") is activity_principal)
    }

    // The company's data, header, map and calls (CALL_PHONE denied, then granted).
    @Test
    fun companyInfoShowsDataMapAndCalls() {
        val p = login("1001", "senha123")
        val info = drawer(p, R.id.nav_infoempresa) as activity_infoempresa
        val texts = AppHost.texts(info.window.decorView)
        // The failure message names the text that is missing from the screen.
        for (t in listOf("Viação Exemplo Ltda", "Rua das Flores, 100", "Bairro: Centro", "São Paulo", "SP", "(11) 3333-4444",
                "(11) 98888-7777", "contato@viacao.example", "rh@viacao.example", "www.viacao.example")) assertTrue(t, texts.contains(t))
        // Only two addresses are expected above, so the third e-mail row must be hidden.
        assertEquals(View.INVISIBLE, info.findViewById<View>(R.id.Lay_Email3).visibility)
        assertTrue(headerShown(info))
        val map = map(info)
        val marker = map.markers.single()
        assertEquals("Localização da Empresa", marker.title)
        assertEquals(listOf(-23.5505, -46.6333), listOf(marker.position.latitude, marker.position.longitude))
        // The camera is centred on the marker at zoom 17. The two buttons below switch between the
        // hybrid and normal map types.
        assertEquals(marker.position.toString(), map.cameraTarget.toString())
        assertEquals(17f, map.cameraZoom)
        info.findViewById<Button>(R.id.Satelite).performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)
        info.findViewById<Button>(R.id.Mapa).performClick()
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)

        // Denied gives no call. When granted, the bracketed area code gains a leading 0 and a
        // space, and the punctuation of the number is dropped.
        assertNull(callAsking(info, R.id.CallPhone1, false))
        assertEquals("tel:011 988887777", callAsking(info, R.id.CallPhone2, true))
        // CALL_PHONE is now held, so CallPhone1 dials at once without asking and is formatted the
        // same way.
        assertEquals("tel:011 33334444", call(info, R.id.CallPhone1))

        // Offline, the screen opens without its header.
        AppHost.backTo(p)
        AppHost.stopServer()
        // Clearing this static bitmap stops a header loaded earlier in this test from being shown
        // again.
        MainActivity.wBmp_HeadInfo = null
        val offline = drawer(p, R.id.nav_infoempresa)!!
        assertFalse(headerShown(offline, 1000))
        // No crash may be recorded while the screen opens offline.
        assertTrue(AppHost.crashes.isEmpty())
    }

    // The maker's data from resources, header, styled map and calls.
    @Test
    fun aboutShowsMakerDataStyledMapAndCalls() {
        val p = login("1001", "senha123")
        // The settings item of the options menu opens the about screen.
        shadowOf(p).clickMenuItem(R.id.action_settings)
        val sobre = AppHost.next(p) as activity_sobre
        val texts = AppHost.texts(sobre.window.decorView)
        for (r in listOf(R.string.nome_empresa, R.string.endereco, R.string.bairro, R.string.cidade, R.string.uf,
                R.string.telefone, R.string.telefone2, R.string.email, R.string.site)) assertTrue(texts.contains(sobre.getString(r)))
        assertEquals(View.INVISIBLE, sobre.findViewById<View>(R.id.Lay_Email2).visibility)
        assertTrue(headerShown(sobre))
        val map = map(sobre)
        val style = sobre.resources.openRawResource(R.raw.style_json).use { String(it.readBytes()) }
        // The map must carry exactly the JSON of the raw resource style_json.
        assertEquals(style, map.mapStyle!!.json)
        val marker = map.markers.single()
        assertEquals("Empresa Exemplo Ltda", marker.title)
        // The marker's info window must already be shown when the screen opens.
        assertTrue(marker.isInfoWindowShown)
        assertEquals(marker.position.toString(), map.cameraTarget.toString())
        sobre.findViewById<Button>(R.id.Satelite).performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)

        // The first call asks for CALL_PHONE. Once it is granted, the second call dials without
        // asking.
        assertEquals("tel:000 00000000", callAsking(sobre, R.id.CallPhone1, true))
        assertEquals("tel:000 00000001", call(sobre, R.id.CallPhone2))

        // Offline, the screen opens without its header.
        AppHost.backTo(p)
        AppHost.stopServer()
        MainActivity.wBmp_HeadSobre = null
        shadowOf(p).clickMenuItem(R.id.action_settings)
        val offline = AppHost.next(p)!!
        assertFalse(headerShown(offline, 1000))
        assertTrue(AppHost.crashes.isEmpty())
    }

    // A vacation not of type F is shown as programmed, in red.
    @Test
    fun programmedVacationIsShownInRed() {
        val greeting = login("1003", "xyz789") as activity_felizaniver
        // Employee 1003 first lands on a greeting screen, whose Entrar button leads to the main
        // screen.
        greeting.findViewById<Button>(R.id.Entrar).performClick()
        val ferias = menu(AppHost.next(greeting)!!, R.id.nav_ferias)
        assertEquals("Férias programadas", text(ferias, R.id.TipoFerias))
        assertEquals(Color.RED, ferias.findViewById<TextView>(R.id.TipoFerias).currentTextColor)
    }

    // Company 12: blank phone/email rows are hidden; a number starting with 0 gets no extra 0.
    @Test
    fun phoneWithLeadingZeroIsDialledAsIsAndBlankRowsHide() {
        val info = drawer(login("2001", "modelo1", 2001, 12), R.id.nav_infoempresa)!!
        for (row in listOf(R.id.Lay_Telefone2, R.id.Lay_Email2, R.id.Lay_Email3))
            assertEquals(View.INVISIBLE, info.findViewById<View>(row).visibility)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.Lay_Email1).visibility)
        // The permission is granted beforehand, so call() sees the dial without any request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Unlike the bracketed numbers above, no space is inserted either.
        assertEquals("tel:08007701234", call(info, R.id.CallPhone1))
    }
}
