/*
 * Robolectric tests that drive the app's start and login flow: splash with and without network,
 * the terms and CPF check on a new phone, loading or refusing a company, super-user company
 * choice, password login, push tokens, topics and notifications, greetings, the drawer and notice
 * blocking. Every test starts from the server set up by AppHost.startServer in the @Before method.
 * A test either keeps the server's own data or replaces it through startServerWith. Each test then
 * works the screens through AppHost: open a screen, enter data, read the dialog, answer it, and
 * take the next started activity. Results are checked on views, on static fields of MainActivity,
 * in shared preferences and in the server's counters.
 */
package com.syratec.sgtbusmobile

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    /**
     * These are getters, so each use reads the current application, preferences and server again;
     * the !! throws if AppHost.server is null, for example after stopServer.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val server get() = AppHost.server!!

    @Before
    fun server() {
        AppHost.startServer()
    }

    /**
     * Both must hold: finishing the activity alone is not enough, because the AppHost.closedApp
     * flag must also be set.
     */
    private fun closedApp(a: Activity) = a.isFinishing && AppHost.closedApp

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Gives an ISO date string, e.g. day(-40, -100) is today minus 40 years and then minus 100
     * days, as yyyy-MM-dd.
     */
    private fun day(years: Long, days: Long) = LocalDate.now().plusYears(years).plusDays(days).toString()

    /**
     * Uses the same yyyy-MM-dd pattern as day(), so a Calendar from the app can be compared with
     * it as a plain string.
     */
    private fun ymd(c: Calendar) = SimpleDateFormat("yyyy-MM-dd").format(c.time)

    /**
     * Opens the login screen for phone number mat, types mat and senha, and returns whatever
     * activity the login started, or null if none.
     */
    private fun login(mat: Int, senha: String): Activity? {
        val main = AppHost.loginScreen(mat)
        AppHost.enter(main, "$mat", senha)
        return AppHost.next(main)
    }

    @Test
    fun startWithoutNetworkSaysOopsAndClosesElseRegisteredPhoneOpensLogin() {
        // The current network info is kept so it can be restored after the offline part of the
        // test.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        val offline = AppHost.launch(splash::class.java)
        assertNull(AppHost.next(offline))
        assertEquals("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.", AppHost.message())
        AppHost.answer(BUTTON_NEGATIVE)
        assertTrue(closedApp(offline))
        shadowOf(manager).setActiveNetworkInfo(network)
        // The pause and resume before advancing the clock by the splash's own interval show that
        // the splash still starts a screen after being interrupted.
        val left = Robolectric.buildActivity(splash::class.java).setup().pause().resume().get()
        AppHost.advance(left.interval)
        assertEquals(activity_termo::class.java.name, shadowOf(left).nextStartedActivity.component!!.className)
        // A second null read proves the splash started exactly one screen, not one per resume.
        assertNull(shadowOf(left).nextStartedActivity)
        val main = AppHost.loginScreen(1001)
        assertEquals("1001", text(main, R.id.Matricula))
        // The login screen fills in the matricula for the phone but leaves the password empty.
        assertEquals("", text(main, R.id.Senha))
    }

    @Test
    fun newPhoneGoesToTermsAndAWrongCpfIsRefused() {
        val termo = AppHost.next(AppHost.launch(splash::class.java)) as activity_termo
        termo.findViewById<CheckBox>(R.id.Aceito).performClick()
        termo.findViewById<Button>(R.id.Avancar).performClick()
        val main = AppHost.next(termo) as MainActivity
        main.findViewById<EditText>(R.id.Matricula).setText("1001")
        main.findViewById<EditText>(R.id.CodigoEmpresa).setText("5")
        // This CPF fails the app's own validity check, so no lookup is done; the later one passes
        // the check but is not found on the server.
        main.findViewById<EditText>(R.id.CPF).setText("31860427535")
        main.findViewById<Button>(R.id.Validar).performClick()
        AppHost.settle()
        assertEquals(listOf(" CPF Inválido", "O CPF informado foi considerado como inválido.", "OK"), AppHost.texts(AppHost.dialog()!!.window!!.decorView))
        // Focus is moved away first, so the check after the answer proves that closing the dialog
        // puts focus back on the CPF field.
        main.findViewById<EditText>(R.id.Matricula).requestFocus()
        AppHost.answer(BUTTON_NEGATIVE)
        assertTrue(main.findViewById<EditText>(R.id.CPF).isFocused)
        main.findViewById<EditText>(R.id.CPF).setText("12345678909")
        main.findViewById<Button>(R.id.Validar).performClick()
        AppHost.settle()
        assertTrue(AppHost.message()!!.startsWith("O CPF informado não foi encontrado no SGTBus"))
        AppHost.answer(BUTTON_NEGATIVE)
        assertTrue(main.findViewById<EditText>(R.id.CPF).isFocused)
        // A refused CPF leaves Entrar hidden, stores no codigo_funcionario and records no access.
        assertEquals(View.GONE, main.findViewById<Button>(R.id.Entrar).visibility)
        assertFalse(prefs.contains("codigo_funcionario"))
        assertEquals(0, server.accessCount(1001, 5))
    }

    @Test
    fun loginStartLoadsTheCompanyAndRefusesAnUnavailableOne() {
        // Clearing the static cache makes the login screen load the logos and company data again
        // instead of reusing a previous test's.
        MainActivity.wBmp_Logo = null
        MainActivity.wBmp_HeadMenu = null
        MainActivity.wInfoEmpresa = MainActivity.InfoEmpresa()
        val main = AppHost.loginScreen(1001)
        val logo = (main.findViewById<ImageView>(R.id.imageViewLogo).drawable as BitmapDrawable).bitmap
        // The same instance, not just an equal bitmap, shows the ImageView uses the cached static
        // bitmap.
        assertSame(MainActivity.wBmp_Logo, logo)
        assertEquals(listOf(200, 100, 320, 80), listOf(logo.width, logo.height, MainActivity.wBmp_HeadMenu!!.width, MainActivity.wBmp_HeadMenu!!.height))
        val info = MainActivity.wInfoEmpresa
        assertEquals(listOf("Viação Exemplo Ltda", "SP", "-23,5505", "www.transit-service.example/Contracheques/5/", "Exemplo", "900"),
            listOf(info.descricao, info.uf, info.lat, info.url_PDF, info.nomeReduzido, info.superUsuario))
        assertEquals("Viação Exemplo Ltda", text(main, R.id.DescEmp))
        // An ordinary user does not see the company field; the super-user test expects it visible.
        assertEquals(View.GONE, main.findViewById<View>(R.id.Lay_Empresa).visibility)

        // The server is replaced by one with only this company record; every refused company in
        // the loop must show its message and then close the app.
        AppHost.startServerWith("company|7|SEM_CONEXAO|1|Sete" + "|".repeat(33))
        for ((emp, msg) in listOf(
            7 to "Ocorreu algum problema e o sistema não conseguiu acessar o banco de dados.",
            8 to "Foge do nosso controle, mas o sistema está temporariamente indisponível",
            9 to "A empresa está com alguns problemas.")) {
            val refused = AppHost.loginScreen(1001, emp)
            assertTrue(msg, AppHost.message()!!.startsWith(msg))
            AppHost.answer(BUTTON_NEGATIVE)
            assertTrue(closedApp(refused))
        }
        // With no server at all, opening the login screen must show the no-connection dialog and
        // record no crash.
        AppHost.stopServer()
        AppHost.loginScreen(1001)
        assertTrue(AppHost.crashes.isEmpty())
        // Several dialogs may have been shown in this test, so it searches them for one still
        // showing the message.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text ==
            "É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde." })
    }

    @Test
    fun superUserPicksTheCompanyOnTheLoginScreen() {
        // Phone 900 opens as a super user, so the company field is shown and starts with the
        // phone's company 5.
        val main = AppHost.loginScreen(900, funcao = 2)
        val empresa = main.findViewById<EditText>(R.id.Empresa)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.Lay_Empresa).visibility)
        assertEquals("5", empresa.text.toString())
        empresa.setText("12")
        AppHost.settle()
        assertEquals("Modelo", text(main, R.id.NomeRedEmp))
        assertEquals(200, (main.findViewById<ImageView>(R.id.imageViewLogoEmp).drawable as BitmapDrawable).bitmap.width)
        // An unknown company clears both the field and the short name after the message is
        // answered.
        empresa.setText("77")
        AppHost.settle()
        assertEquals("A Empresa informada não existe.", AppHost.message())
        AppHost.answer(BUTTON_NEGATIVE)
        assertEquals("", empresa.text.toString())
        assertEquals("", text(main, R.id.NomeRedEmp))
        // Logging in with the company field empty is refused; after entering 12 the login goes
        // through and MainActivity.wEmpresa holds 12.
        AppHost.enter(main, "900", "super900")
        assertEquals("A Empresa precisa ser informada quando é Super Usuário.", AppHost.message())
        AppHost.answer(BUTTON_NEGATIVE)
        empresa.setText("12")
        AppHost.enter(main, "900", "super900")
        assertTrue(AppHost.next(main) is activity_principal)
        assertEquals(12, MainActivity.wEmpresa)
    }

    @Test
    fun loginChecksFieldsAndPasswordThenSavesTheProfileAndRecordsTheAccess() {
        val main = AppHost.loginScreen(1001, funcao = 3)
        // An empty password is refused before any check with the server.
        AppHost.enter(main, "1001", "")
        assertEquals("Os dados solicitados precisam ser informados.", AppHost.message())
        AppHost.answer(BUTTON_NEGATIVE)
        AppHost.enter(main, "1001", "errada")
        assertEquals("Matrícula e/ou Senha inválidos!!", AppHost.message())
        AppHost.answer(BUTTON_NEGATIVE)
        // A wrong password clears only the password, puts focus on the matricula, and records no
        // access.
        assertEquals("", text(main, R.id.Senha))
        assertTrue(main.findViewById<EditText>(R.id.Matricula).isFocused)
        assertEquals(0, server.accessCount(1001, 5))
        AppHost.enter(main, "1001", "senha123")
        assertTrue(AppHost.next(main) is activity_principal)
        // The screen was opened with funcao = 3, but the stored value is 1, so a successful login
        // replaces it with the employee's own value.
        assertEquals(1, prefs.getInt("codigo_funcao", 0))
        assertEquals("Carlos", MainActivity.wAuxApelido)
        // The employee's stored birth date is 40 years and 100 days before today, and the
        // admission date is 8 years ago plus 50 days, checked as yyyy-MM-dd.
        assertEquals(day(-40, -100), ymd(MainActivity.wAuxNascimento))
        assertEquals(day(-8, 50), ymd(MainActivity.wAuxAdmissao))
        assertEquals(1, server.accessCount(1001, 5))
    }

    @Test
    fun pushTokenIsSentAndTopicsFollowCompanyAndFunction() {
        // Clearing the static token and every subscribed topic makes the first screen open obtain
        // them again.
        MainActivity.wFCMToken = null
        val fm = FirebaseMessaging.getInstance()
        fm.topics.forEach { fm.unsubscribeFromTopic(it) }
        AppHost.loginScreen(1001, funcao = 3)
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(token, MainActivity.wFCMToken)
        // After the first open the app has the token but no topics, and the server still holds the
        // token it started with.
        assertTrue(fm.topics.isEmpty())
        assertEquals("sample-device-token-1001", server.token(1001, 5))
        // On the second open the server holds the app's token, and topics are global plus one for
        // company 5 and function 3.
        val main = AppHost.loginScreen(1001, funcao = 3)
        assertEquals(setOf("global", "emp-5_fun-3"), fm.topics)
        assertEquals(token, server.token(1001, 5))
        AppHost.enter(main, "1001", "senha123")
        // After login the topic set is exactly global plus function 1, so the function-3 topic is
        // dropped, not kept alongside.
        assertEquals(setOf("global", "emp-5_fun-1"), fm.topics)
    }

    @Test
    fun pushMessagesBecomeNotificationsThatOpenTheApp() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Two messages give notifications with ids 1 and 2, each showing its text in a custom
        // content view.
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Nova escala publicada")))
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Reunião no sábado")))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val texts = listOf(1, 2).map { id ->
            nm.getNotification(id).contentView.apply(app, null).findViewById<TextView>(R.id.TextoNotificacao).text.toString()
        }
        assertEquals(listOf("Nova escala publicada", "Reunião no sábado"), texts)
        // The notification's tap intent opens MainActivity.
        val open = shadowOf(nm.getNotification(2).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun greetingShowsBirthdayThenAdmissionThenMainScreen() {
        // The server now holds only an employee born 32 years ago today and admitted 4 years ago
        // today, so both greetings apply.
        AppHost.startServerWith("employee|1010|5|ana10|000.000.000-00|1|Ana|today-32y|today-4y")
        val birthday = login(1010, "ana10") as activity_felizaniver
        assertEquals("Ana, hoje é o seu aniversário, e a Exemplo lhe parabeniza por esta data!!", text(birthday, R.id.MsgAniversario))
        birthday.findViewById<Button>(R.id.Entrar).performClick()
        // Entrar on the birthday greeting opens a second greeting for the 4-year admission; only
        // after that does the main screen open.
        val admission = AppHost.next(birthday) as activity_felizaniver
        assertEquals("Ana, você completa hoje 4 anos de serviço em nossa Empresa, e a Exemplo lhe dá os parabéns por este feito!!",
            text(admission, R.id.MsgAniversario))
        admission.findViewById<Button>(R.id.Entrar).performClick()
        assertTrue(AppHost.next(admission) is activity_principal)
    }

    @Test
    fun drawerNewAccessClearsTheLoginAndCloseEndsTheApp() {
        val main = AppHost.loginScreen(1001)
        AppHost.enter(main, "1001", "senha123")
        val principal = AppHost.next(main) as activity_principal
        // New access finishes the main screen and empties matricula and password on the login
        // screen.
        principal.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_novoacesso, 0)
        AppHost.settle()
        assertTrue(principal.isFinishing)
        assertEquals(listOf("", ""), listOf(text(main, R.id.Matricula), text(main, R.id.Senha)))
        AppHost.enter(main, "1001", "senha123")
        val again = AppHost.next(main) as activity_principal
        // Close from the drawer sets the closed-app flag as well as finishing the screen.
        again.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_fechar, 0)
        assertTrue(closedApp(again))
    }

    @Test
    fun messageScreenShowsTheMessageAndClosesItselfOrTheApp() {
        for (fecha in listOf("Não", "Sim")) {
            // The flag stays set after the Sim round, so it is reset at the start of every round.
            AppHost.closedApp = false
            val intent = Intent(app, activity_dialog::class.java).putExtra("Mensagem", "Escala alterada").putExtra("FechaApp", fecha)
            val screen = AppHost.launch(activity_dialog::class.java, intent)
            assertEquals("Escala alterada", AppHost.message())
            AppHost.answer(BUTTON_NEGATIVE)
            assertTrue(screen.isFinishing)
            // Both answers finish the message screen; only FechaApp "Sim" also closes the app.
            assertEquals(fecha == "Sim", closedApp(screen))
        }
    }

    // Rule: the first notice whose block date is today or past blocks access; a future date or year 0001 does not.
    @Test
    fun firstNoticeWhoseBlockDateHasComeBlocksAccess() {
        // Birthday and admission are 10 days ahead, so no greeting comes first. Notice 401 is due
        // tomorrow, 402 has no date, 403 is due today and 404 was due five days ago. 403 comes
        // first among the due ones, so its notice screen opens.
        AppHost.startServerWith("employee|1011|5|n1011|000.000.000-00|1|Nei|today-30y+10d|today-3y+10d",
            "notice|401|1011|5|Futuro|0|0|Chamada|today+1",
            "notice|402|1011|5|Sem bloqueio|0|0|Mensagem|",
            "notice|403|1011|5|Bloqueia hoje|0|0|Vencimento CNH|today",
            "notice|404|1011|5|Bloqueou antes|0|0|Chamada|today-5")
        val aviso = login(1011, "n1011") as activity_aviso
        assertEquals(listOf("V", "Vencimento CNH", "Bloqueia hoje"),
            listOf(text(aviso, R.id.LetraIconeTipo), text(aviso, R.id.TipoAviso), text(aviso, R.id.TextoAviso)))
    }

    // Rule: a birthday or an admission anniversary leads to the greeting, but not the admission day in its own year.
    @Test
    fun birthdayOrAdmissionAnniversaryLeadsToTheGreeting() {
        // The new employee was admitted today and has a birthday in 10 days; employees 1002 and
        // 1003 come from the server's start data.
        AppHost.startServerWith("employee|1012|5|n1012|000.000.000-00|1|Novo|today-20y+10d|today")
        val birthday = login(1002, "abc123") as activity_felizaniver
        assertEquals("Marina, hoje é o seu aniversário, e a Exemplo lhe parabeniza por esta data!!", text(birthday, R.id.MsgAniversario))
        val admission = login(1003, "xyz789") as activity_felizaniver
        assertTrue(text(admission, R.id.MsgAniversario).startsWith("Paulo, você completa hoje 8 anos de serviço"))
        // Admission today, in its own year, counts as no anniversary, so login goes straight to
        // the main screen.
        assertTrue(login(1012, "n1012") is activity_principal)
    }
}
