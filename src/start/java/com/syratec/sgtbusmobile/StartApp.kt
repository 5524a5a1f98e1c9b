/*
 * The start: runs the app the way its users start it, with Robolectric as its Android host (mvn test -Pstart,
 * see README). It starts the stand-in web service (stubs/server), launches `splash`, follows each screen the app
 * opens by itself and prints what each one shows (the activity, its visible texts, any dialog's title and
 * message), then stops everything it started. A stored registration is given by the settings start.matricula
 * and start.empresa. AppHost is the host's side of that, which the tests use too.
 */
package com.syratec.sgtbusmobile

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import standin.WebServiceStandIn
import java.io.File
import java.nio.file.Paths
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        AppHost.startServer()
        try {
            val matricula = System.getProperty("start.matricula", "")
            val empresa = System.getProperty("start.empresa", "")
            if (matricula.isNotEmpty() && empresa.isNotEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("codigo_funcionario", matricula.toInt()).putInt("codigo_empresa", empresa.toInt()).commit()
            }
            var activity: Activity? = AppHost.launch(splash::class.java)
            while (activity != null) {
                if (activity is splash) AppHost.advance(activity.interval)
                AppHost.settle()
                println(AppHost.describe(activity))
                activity = AppHost.next(activity)
            }
        } finally {
            AppHost.stopServer()
        }
    }
}

/** Android closes every screen of the app on finishAffinity; Robolectric finishes only the one that asks (robolectric.properties). */
@Implements(Activity::class)
class AppCloser : ShadowActivity() {
    @Implementation
    public override fun finishAffinity() {
        AppHost.closedApp = true
        super.finishAffinity()
        for (screen in AppHost.screens) screen.get().finish()
    }
}

object AppHost {

    var server: WebServiceStandIn? = null

    /** The app's screens, the one on top last (Android's back stack). */
    val screens = ArrayList<ActivityController<out Activity>>()

    /** Set when the app closed itself whole (finishAffinity). */
    var closedApp = false

    /** What ended one of the app's threads uncaught; on a phone the app would have crashed. */
    val crashes = ArrayList<Throwable>()

    init {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes.add(e) } }
    }

    /** Starts the stand-in web service afresh on its data file (setting standin.data) at port standin.port. */
    fun startServer(data: String = System.getProperty("standin.data", "stubs/server/data.txt")): WebServiceStandIn {
        stopServer()
        screens.clear()
        closedApp = false
        synchronized(crashes) { crashes.clear() }
        server = WebServiceStandIn.start(Integer.getInteger("standin.port", 18089), Paths.get(data))
        return server!!
    }

    /** Restarts the stand-in on its data file without the lines that `drop` matches, plus `rows`. */
    fun startServerWith(vararg rows: String, drop: Regex? = null): WebServiceStandIn {
        val file = File.createTempFile("data", ".txt").apply { deleteOnExit() }
        val base = File(System.getProperty("standin.data", "stubs/server/data.txt")).readLines()
        file.writeText((base.filter { drop?.matches(it) != true } + rows).joinToString("\n"))
        return startServer(file.path)
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** Runs the main looper, while the app's threads talk to the web service, until cond holds (false on timeout). */
    fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Lets the app's background threads end and their results reach the screen. */
    fun settle() {
        waitUntil {
            !MainActivity.wAuxThread.isAlive && !MainActivity.wAuxThread2.isAlive &&
                !MainActivity.wAuxThread3.isAlive && !MainActivity.wAuxThread4.isAlive
        }
        shadowOf(Looper.getMainLooper()).idle()
        // A screen that finished gives way to the one below it, which Android restarts and resumes.
        while (screens.isNotEmpty() && screens.last().get().isFinishing) {
            screens.removeAt(screens.size - 1).pause().stop().destroy()
            screens.lastOrNull()?.takeIf { !it.get().isFinishing }?.restart()?.resume()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The user presses Back until `screen` is on top again. */
    fun backTo(screen: Activity) {
        while (screens.isNotEmpty() && screens.last().get() !== screen) {
            screens.last().get().onBackPressed()
            settle()
        }
    }

    /** Advances the app's clock, as time passing on the phone. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Opens a screen on top of the others, which Android pauses and stops; `wait` lets its threads end first. */
    fun <T : Activity> launch(type: Class<T>, intent: android.content.Intent? = null, wait: Boolean = true): T {
        screens.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
        val controller = Robolectric.buildActivity(type, intent).setup()
        screens.add(controller)
        startServices()
        if (wait) settle()
        return controller.get()
    }

    /** The screen that `from` opened (splash after its 3 s), launched as Android would; null when none. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity, wait: Boolean = true): Activity? {
        if (from is splash) advance(from.interval)
        if (wait) settle()
        val intent = shadowOf(from).nextStartedActivity ?: return null
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent, wait)
    }

    /**
     * The screen that `from` opened, while the web service holds its answers: `meanwhile` acts on it (the user
     * leaves it, say) before they go out; then the answers reach it.
     */
    fun nextWhileServerWaits(from: Activity, meanwhile: (Activity) -> Unit): Activity {
        val screen = synchronized(server!!) { next(from, wait = false)!!.also(meanwhile) }
        settle()
        return screen
    }

    /** The login screen the app opens on a phone registered to this employee (as the first-run Entrar stores it). */
    fun loginScreen(matricula: Int, empresa: Int = 5, funcao: Int = 1): MainActivity {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("codigo_funcionario", matricula)
            .putInt("codigo_empresa", empresa).putInt("codigo_funcao", funcao).commit()
        return next(launch(splash::class.java)) as MainActivity
    }

    /** Types matrícula and senha on the login screen and taps Entrar. */
    fun enter(login: Activity, matricula: String, senha: String) {
        login.findViewById<EditText>(R.id.Matricula).setText(matricula)
        login.findViewById<EditText>(R.id.Senha).setText(senha)
        login.findViewById<Button>(R.id.Entrar).performClick()
        settle()
    }

    /** Creates the services the app asked Android to start (Robolectric only records them). */
    private fun startServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className == MyFirebaseMessagingService::class.java.name) {
                Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** The visible texts of a view tree, in order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val out = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
        return out
    }

    /** The dialog showing now, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The message of the dialog showing now, if any. */
    fun message(): String? = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Taps a button of the dialog showing now (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, ...). */
    fun answer(which: Int) {
        (dialog() as android.support.v7.app.AlertDialog).getButton(which).performClick()
        settle()
    }

    fun describe(activity: Activity): String {
        val sb = StringBuilder("== ").append(activity.javaClass.simpleName).append(" ==\n")
        for (t in texts(activity.window.decorView)) sb.append("  ").append(t).append('\n')
        dialog()?.let { d -> sb.append("  [dialog] ").append(texts(d.window!!.decorView).joinToString(" | ")).append('\n') }
        return sb.toString()
    }
}
