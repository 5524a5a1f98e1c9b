/*
 * Robolectric test of a first run. It goes from splash to the terms screen, whose Avancar button
 * follows the Aceito checkbox, and then to registration on MainActivity. There, employee, company
 * and CPF must validate before Entrar appears. Entering stores the employee, company and function
 * codes in the default shared preferences and opens the login screen, which shows the company
 * name.
 */
package com.syratec.sgtbusmobile

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    @Before
    fun server() {
        AppHost.startServer()
    }

    @Test
    fun newInstallAcceptsTermsRegistersAndReachesLogin() {
        val termo = AppHost.next(AppHost.launch(splash::class.java)) as activity_termo
        val avancar = termo.findViewById<Button>(R.id.Avancar)
        val aceito = termo.findViewById<CheckBox>(R.id.Aceito)
        aceito.performClick()
        assertTrue(avancar.isEnabled)
        aceito.performClick()
        // Unticking disables the button again, so the third click leaves the box ticked and the
        // button enabled.
        assertTrue(!avancar.isEnabled)
        aceito.performClick()
        avancar.performClick()
        val main = AppHost.next(termo) as MainActivity

        main.findViewById<Button>(R.id.Validar).performClick()
        assertEquals("Os dados solicitados precisam ser informados.", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)

        main.findViewById<EditText>(R.id.Matricula).setText("1001")
        main.findViewById<EditText>(R.id.CodigoEmpresa).setText("5")
        val cpf = main.findViewById<EditText>(R.id.CPF)
        cpf.setText("52998224725")
        // The CPF field inserts dots and a dash into the digits as they are typed.
        assertEquals("529.982.247-25", cpf.text.toString())
        main.findViewById<Button>(R.id.Validar).performClick()
        AppHost.settle()
        assertEquals("Suas informações foram validadas com sucesso. Você já pode entrar no aplicativo.", AppHost.message())
        AppHost.answer(DialogInterface.BUTTON_POSITIVE)
        val entrar = main.findViewById<Button>(R.id.Entrar)
        assertEquals(View.VISIBLE, entrar.visibility)
        val matricula = main.findViewById<EditText>(R.id.Matricula)
        matricula.setText("")
        entrar.performClick()
        assertEquals("Os dados solicitados precisam ser informados.", AppHost.message())
        // Focus is moved away on purpose: dismissing the dialog must put focus back on the empty
        // Matricula field.
        cpf.requestFocus()
        AppHost.answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(matricula.isFocused)
        matricula.setText("1001")
        entrar.performClick()

        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        assertEquals(1001, prefs.getInt("codigo_funcionario", 0))
        assertEquals(5, prefs.getInt("codigo_empresa", 0))
        // codigo_funcao is never typed in this test, yet it must be stored as 1.
        assertEquals(1, prefs.getInt("codigo_funcao", 0))
        val login = AppHost.next(main) as MainActivity
        assertTrue(AppHost.texts(login.window.decorView).contains("Viação Exemplo Ltda"))
    }
}
