/*
 * Checks an employee against a SOAP web service, then chains the calls that load the employee's
 * function, nickname and dates, register the access and, on a plain login, read pending notices.
 * run() performs those steps in a fixed order, and each call is tried up to three times on the
 * same envelope. Most missing answers post an alert through runOnUiThread and return. The loaded
 * values go into MainActivity companion fields and preferences. A run made with a CPF stops after
 * registering the access and shows a success dialog, while a login without a CPF goes on to open a
 * notice, birthday or main screen.
 */
package com.syratec.sgtbusmobile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxAdmissao
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxApelido
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxFuncao
import com.syratec.sgtbusmobile.MainActivity.Companion.wAuxNascimento
import com.syratec.sgtbusmobile.MainActivity.Companion.wFCMToken
import com.syratec.sgtbusmobile.MainActivity.Companion.wMatricula
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Every service call receives fFuncionario and fCodigoEmpresa. fSenha is sent only to
 * ValidaFuncionario. An empty fCPF selects the login path; any other value selects the CPF path.
 */
class ValidaFuncionarioTask(
        val activity: MainActivity,
        private val fFuncionario: Int,
        private val fCodigoEmpresa: Int,
        private val fSenha: String,
        private val fCPF: String) : Runnable {

    /**
     * HttpTransportSE.call blocks, so the calls below run one after another. Every dialog is
     * posted with runOnUiThread, but the final startActivity calls are made directly.
     */
    override fun run() {

        // The SOAP action passed to call() is this namespace followed by the method name, and each
        // later step repeats this pattern.
        var soapObject = SoapObject("http://tempuri.org/", "ValidaFuncionario")
        soapObject.addProperty("fFuncionario", fFuncionario)
        soapObject.addProperty("fEmpresa", fCodigoEmpresa)
        soapObject.addProperty("fSenha", fSenha)
        soapObject.addProperty("fCPF", fCPF)

        var envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(soapObject)
        // dotNet = true makes ksoap2 serialize the request in the form ASMX services expect.
        envelope.dotNet = true

        var httpTransport = HttpTransportSE(wSGTBus + "PublicaEscala.asmx")
        httpTransport.debug = true

        // Up to three attempts reuse the same envelope and transport. break leaves the loop after
        // the first call that returns without throwing.
        for (i in 1..3) {
            try {
                httpTransport.call("http://tempuri.org/ValidaFuncionario", envelope)
                break
            } catch (e:Exception){
                if (i==3) {
                    // Only the third failure posts the alert. run() is not left here, so the
                    // response check that follows still runs on whatever the envelope holds.
                    activity.runOnUiThread(ShowFalhaValidacao())
                }
            }
        }

        // Resposta ausente ou maior que zero indica que a validação falhou
        if (!(envelope.response != null && envelope.response.toString().toInt() <= 0)) {

            // Answer 2 to a CPF marks it invalid; any other refusal of a CPF ends the run here.
            if (fCPF != "" && envelope.response != null && envelope.response.toString().toInt() == 2) {
                activity.runOnUiThread(ShowCpfInvalido())
                return
            }

            // With a CPF, this line is reached only when the answer is missing or is a positive
            // value other than 2, for example 1 or 3.
            if (fCPF != "") {
                activity.runOnUiThread(ShowCpfNaoInformado())
                return
            }

            // A login (made without a CPF) that fails gets the wrong-credentials dialog.
            activity.runOnUiThread(ValidaFuncionarioInvalidLogin(this))
            return
        }

        // This point is reached only when ValidaFuncionario answered 0 or less. The same employee
        // and company are now sent to BuscaFuncao.
        soapObject = SoapObject("http://tempuri.org/", "BuscaFuncao")
        soapObject.addProperty("fFuncionario", fFuncionario)
        soapObject.addProperty("fEmpresa", fCodigoEmpresa)

        envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(soapObject)
        envelope.dotNet = true

        httpTransport = HttpTransportSE(wSGTBus + "PublicaEscala.asmx")
        httpTransport.debug = true

        for (i in 1..3) {
            try {
                httpTransport.call("http://tempuri.org/BuscaFuncao", envelope)
                break
            } catch (e:Exception){
                if (i==3) {
                    // After this alert, the null check below still runs.
                    activity.runOnUiThread(ShowFalhaBuscaFuncao())
                }
            }
        }

        // A missing function ends the run, and the OK button of its dialog closes the activity
        // through ButNegFinalizar.
        if (envelope.response == null) {
            activity.runOnUiThread(ShowFuncaoNaoEncontrada())
            return
        } else {
            // The function code must be numeric text. It is stored in the shared wAuxFuncao
            // whether or not the preferences change.
            wAuxFuncao = envelope.response.toString().toInt()

            // The topic and preference update happens only when the typed matrícula equals the
            // stored codigo_funcionario (0 when absent), so validating another employee leaves the
            // saved function untouched.
            if (wMatricula.text.toString().toInt() == activity.prefs.getInt("codigo_funcionario",0)) {
                // Example: if the stored function is 3 and the server returns 7, the topics and
                // codigo_funcao change. If both are 7, nothing is done.
                if(wAuxFuncao != activity.prefs.getInt("codigo_funcao",0)){
                    // Topic names join the stored company and function. For example, company 5
                    // moves from emp-5_fun-3 to emp-5_fun-7. The company comes from preferences,
                    // not from fCodigoEmpresa, and no topic change is made while wFCMToken is
                    // null.
                    if (wFCMToken != null) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("emp-${activity.prefs.getInt("codigo_empresa",0)}_fun-${activity.prefs.getInt("codigo_funcao",0)}")
                        FirebaseMessaging.getInstance().subscribeToTopic("emp-${activity.prefs.getInt("codigo_empresa",0)}_fun-${wAuxFuncao}")
                    }
                    // Salva a função para o próximo acesso
                    val editor = activity.prefs.edit()
                    editor.putInt("codigo_funcao", wAuxFuncao)
                    // commit() writes synchronously on the calling thread, and its boolean result
                    // is not checked.
                    editor.commit()
                }
            }
        }

        soapObject = SoapObject("http://tempuri.org/", "BuscaApelido")
        soapObject.addProperty("fFuncionario", fFuncionario)
        soapObject.addProperty("fEmpresa", fCodigoEmpresa)

        envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(soapObject)
        envelope.dotNet = true

        httpTransport = HttpTransportSE(wSGTBus + "PublicaEscala.asmx")
        httpTransport.debug = true

        for (i in 1..3) {
            try {
                httpTransport.call("http://tempuri.org/BuscaApelido", envelope)
                break
            } catch (e:Exception){
                if (i==3) {
                    activity.runOnUiThread(ShowFalhaBuscaApelido())
                }
            }
        }

        // As with the function, a missing nickname ends the run with a dialog that closes the
        // activity.
        if (envelope.response == null) {
            activity.runOnUiThread(ShowApelidoNaoEncontrado())
            return
        } else {
            // The nickname is kept as the response's string form, with no further parsing.
            wAuxApelido = envelope.response.toString()
        }

        // BuscaDatas answers with a structure whose first two properties are read as the birth and
        // admission dates.
        soapObject = SoapObject("http://tempuri.org/", "BuscaDatas")
        soapObject.addProperty("fFuncionario", fFuncionario)
        soapObject.addProperty("fEmpresa", fCodigoEmpresa)

        envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(soapObject)
        envelope.dotNet = true

        httpTransport = HttpTransportSE(wSGTBus + "PublicaEscala.asmx")
        httpTransport.debug = true

        for (i in 1..3) {
            try {
                httpTransport.call("http://tempuri.org/BuscaDatas", envelope)
                break
            } catch (e:Exception){
                if (i==3) {
                    activity.runOnUiThread(ShowFalhaBuscaDatas())
                }
            }
        }

        if (envelope.response == null) {
            activity.runOnUiThread(ShowDatasNaoEncontradas())
            return
        } else {
            // The cast requires a complex response; a plain value throws ClassCastException out of
            // run().
            val aux = envelope.response as SoapObject

            val dateFormatAux1 = SimpleDateFormat("yyyy-MM-dd")
            // Only the first ten characters, the yyyy-MM-dd part, are parsed, so any time part is
            // dropped and the result is midnight in the default time zone. A string shorter than
            // ten characters throws.
            wAuxNascimento.time = dateFormatAux1.parse(aux.getPropertyAsString(0).substring(0,10))

            val dateFormatAux2 = SimpleDateFormat("yyyy-MM-dd")
            // The admission date is parsed the same way into the shared wAuxAdmissao, which the
            // anniversary check below reads.
            wAuxAdmissao.time = dateFormatAux2.parse(aux.getPropertyAsString(1).substring(0,10))
        }

        // RegistraAcesso records this access. Its answer must be exactly 1 to count as confirmed.
        soapObject = SoapObject("http://tempuri.org/", "RegistraAcesso")
        soapObject.addProperty("fFuncionario", fFuncionario)
        soapObject.addProperty("fEmpresa", fCodigoEmpresa)

        envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(soapObject)
        envelope.dotNet = true

        httpTransport = HttpTransportSE(wSGTBus + "PublicaEscala.asmx")
        httpTransport.debug = true

        for (i in 1..3) {
            try {
                httpTransport.call("http://tempuri.org/RegistraAcesso", envelope)
                break
            } catch (e:Exception){
                if (i==3) {
                    activity.runOnUiThread(ShowFalhaRegistraAcesso())
                }
            }
        }

        if (!(envelope.response != null && envelope.response.toString().toInt() == 1)) {
            // An unconfirmed registration only posts a dialog that closes the activity. run() does
            // not return, so the CPF success dialog or the message lookup below still follows.
            activity.runOnUiThread(ShowRegistroNaoConfirmado())
        }

        // A first-run validation (made with a CPF) stops here with the success dialog, which
        // shows Entrar; it never reaches the messages or the next screen.
        if (fCPF != "") {
            activity.runOnUiThread(ValidaFuncionarioValidated(this))
            return
        }

        // Only login runs (empty fCPF) reach the message lookup, which uses Mensagens.asmx instead
        // of PublicaEscala.asmx.
        soapObject = SoapObject("http://tempuri.org/", "MostrarMensagens")
        soapObject.addProperty("fFuncionario", fFuncionario)
        soapObject.addProperty("fEmpresa", fCodigoEmpresa)

        envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.setOutputSoapObject(soapObject)
        envelope.dotNet = true

        httpTransport = HttpTransportSE(wSGTBus + "Mensagens.asmx")
        httpTransport.debug = true

        // Unlike the earlier loops, the parsing and navigation sit inside the try. An exception
        // from substring, toInt or parse therefore also counts as a failed attempt and repeats the
        // whole call, and a third such failure shows the message-failure dialog.
        for (i in 1..3) {
            try {
                httpTransport.call("http://tempuri.org/MostrarMensagens", envelope)

                // A null response gets the no-messages dialog and ends the loop through the break
                // below.
                if (envelope.response != null) {
                    // Saída do WS:
                    var n1: Int
                    var n2: Int
                    // mAviso stays 0 unless a due notice is found. Because 0 means no notice, an
                    // entry whose ID is 0 is treated the same way.
                    var mAviso = 0
                    var mTipoAviso = ""
                    var mTextoAviso = ""
                    var mDataBloq = ""

                    // The response is scanned as text, entry by entry, using the labels {ID=, ;
                    // Mensagem=, ; Visualizada=, ; Tipo= and ; DataBloq= as delimiters.
                    val wTabRet = envelope.response.toString()

                    // Procura o primeiro aviso cuja data de bloqueio já foi atingida
                    var saida = wTabRet.indexOf("{ID=", 0)
                    // A match at index 0 does not enter the loop, and -1 ends the scan. Each pass
                    // reads the entry that starts at saida.
                    while (saida > 0) {
                        // Adding 11 skips the length of "; DataBloq=", and n2 stops where
                        // T00:00:00 begins, so only the yyyy-MM-dd text is parsed.
                        n1 = wTabRet.indexOf("; DataBloq=", saida) + 11
                        n2 = wTabRet.indexOf("T00:00:00", saida)
                        mDataBloq = wTabRet.substring(n1, n2)
                        val xData = Calendar.getInstance()
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                        xData.time = dateFormat.parse(mDataBloq)
                        // Dates whose year is 1 or lower are skipped, as are dates still in the
                        // future. The first entry dated at or before now is taken, and the loop
                        // breaks.
                        if (xData.get(Calendar.YEAR) > 1) {
                            if (xData.time.compareTo(Date()) <= 0) {
                                // Each field is cut between its label and the next label. For
                                // example, in {ID=12; Mensagem=..., n1 lands after the 4-character
                                // {ID= and n2 at "; Mensagem=", giving mAviso = 12.
                                n1 = wTabRet.indexOf("{ID=", saida) + 4
                                n2 = wTabRet.indexOf("; Mensagem=", saida)
                                mAviso = wTabRet.substring(n1, n2).toInt()
                                // The 11 skipped characters are "; Mensagem=". The text runs up to
                                // "; Visualizada=", so Mensagem must come before Visualizada.
                                n1 = wTabRet.indexOf("; Mensagem=", saida) + 11
                                n2 = wTabRet.indexOf("; Visualizada=", saida)
                                mTextoAviso = wTabRet.substring(n1, n2)
                                // Adding 7 skips "; Tipo=", and the type ends at "; DataBloq=", so
                                // Tipo must precede DataBloq within the entry.
                                n1 = wTabRet.indexOf("; Tipo=", saida) + 7
                                n2 = wTabRet.indexOf("; DataBloq=", saida)
                                mTipoAviso = wTabRet.substring(n1, n2)
                                break
                            }
                        }
                        // The next search starts 4 characters past the current {ID=, so the same
                        // entry is not found again.
                        saida = wTabRet.indexOf("{ID=", saida + 4)
                        mAviso = 0
                    }
    
                    // When a notice was picked, mDataBloq holds that entry's date and is passed on
                    // as the DataBloq extra.
                    if (mAviso != 0) {
    
                        val wIntent = Intent(activity, activity_aviso::class.java)
                        // LetraIconeTipo is the first character of the type. An empty Tipo makes
                        // substring throw, which, being inside the try, repeats the call.
                        wIntent.putExtra("LetraIconeTipo", mTipoAviso.substring(0,1))
                        wIntent.putExtra("TipoAviso", mTipoAviso)
                        wIntent.putExtra("TextoAviso", mTextoAviso)
                        wIntent.putExtra("DataBloq", mDataBloq)
                        // The notice screen is started directly from this thread, and run() ends
                        // after the break below.
                        activity.startActivity(wIntent)

                    } else {
                        // Verifica se o "funcionário" é um aniversariante do dia
                        val xData = Calendar.getInstance()
                        xData.time = Date()
                        // The birth date matches on month and day regardless of year. For
                        // admission, the current year must also be later, so the admission day
                        // itself does not count. For example, admitted on today's month and day
                        // last year leads to the anniversary screen, while admitted today leads to
                        // the main screen.
                        if ((wAuxNascimento.get(Calendar.MONTH) == xData.get(Calendar.MONTH) &&
                                wAuxNascimento.get(Calendar.DAY_OF_MONTH) == xData.get(Calendar.DAY_OF_MONTH)) ||
                                (wAuxAdmissao.get(Calendar.MONTH) == xData.get(Calendar.MONTH) &&
                                        wAuxAdmissao.get(Calendar.DAY_OF_MONTH) == xData.get(Calendar.DAY_OF_MONTH) &&
                                        xData.get(Calendar.YEAR) > wAuxAdmissao.get(Calendar.YEAR))) {

                            val wIntent = Intent(activity, activity_felizaniver::class.java)
                            activity.startActivity(wIntent)

                        } else {

                            // With no due notice and neither a birthday nor a work anniversary,
                            // the main screen opens.
                            val wIntent = Intent(activity, activity_principal::class.java)
                            activity.startActivity(wIntent)

                        }
                    }

                } else {
                    activity.runOnUiThread(ShowSemMensagens())
                }
                // Any call that returns without throwing ends the retry loop, whether or not a
                // response was present.
                break

            } catch (e:Exception){
                if (i == 3) {
                    activity.runOnUiThread(ShowFalhaMensagens())
                }
            }
        }
    }

    /**
     * Shown when a CPF check is refused with anything but 2, including no answer. Its OK button
     * refocuses wCPF instead of closing the activity.
     */
    private inner class ShowCpfNaoInformado : Runnable {
        override fun run() {

            var alertDialog = AlertDialog.Builder(activity)
            // setCancelable(false) here and in every dialog below leaves the OK button as the only
            // way to dismiss it.
            alertDialog.setTitle("CPF Não Encontrado")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", CpfNaoInformadoDialogFocus())
                    .setMessage("O CPF informado não foi encontrado no SGTBus, favor chamar o administrador do Sistemar e verificar o correto preenchimento dos dados o mesmo deve ser preenchido da mesma forma que cadastrado no SGTBus.")
                    .show()
        }
    }

    /**
     * Shown for answer 2 on a CPF check, and it uses the same refocusing OK handler.
     */
    private inner class ShowCpfInvalido : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle(" CPF Inválido")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", CpfNaoInformadoDialogFocus())
                    .setMessage("O CPF informado foi considerado como inválido.")
                    .show()
        }
    }

    private inner class ShowCpfNaoEncontrado : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("CPF não encontrado")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", CpfNaoInformadoDialogFocus())
                    .setMessage("O Matrícula/CPF informado não foi encontrado no servidor.")
                    .show()
        }
    }

    /**
     * This dialog and the error dialogs after it close the activity through ButNegFinalizar
     * instead of allowing another try.
     */
    private inner class ShowFuncaoNaoEncontrada : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Funcao não encontrado")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("A função do funcionário não foi informada. Não será possível prosseguir. Favor entrar em contato com o administrador do sistema para cadastrar a função do funcionário no sistema SGTBus.")
                    .show()
        }
    }

    private inner class ShowApelidoNaoEncontrado : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Apelido não encontrado")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("O apelido do funcionário não foi informada. Não será possível prosseguir. Favor entrar em contato com o administrador do sistema para cadastrar o apelido do funcionário no sistema SGTBus.")
                    .show()
        }
    }

    private inner class ShowDatasNaoEncontradas : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Datas não encontradas")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("A data de nascimento do funcionário não foi informada. Não será possível prosseguir. Favor entrar em contato com o administrador do sistema para cadastrar a data de nascimento do funcionário no sistema SGTBus.")
                    .show()
        }
    }

    private inner class ShowRegistroNaoConfirmado : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Registro de acesso não confirmado")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("O registro do acesso do funcionário não foi confirmado. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()
        }
    }

    private inner class ShowCadastroCpf : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Seu CPF está cadastrado! Por favor utilize sua matrícula de funcionário empresarial, sua senha e informe o código de sua empresa!")
                    .show()
        }
    }

    /**
     * Shown when MostrarMensagens returns without throwing but with a null response.
     */
    private inner class ShowSemMensagens : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Não houve resposta na busca de mensagens! Tente novamente mais tarde.")
                    .show()
        }
    }

    /**
     * Posted only after the third failed ValidaFuncionario call.
     */
    private inner class ShowFalhaValidacao : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Houve uma falha ao tentar validar o usuário. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()

        }
    }

    /**
     * Posted only after the third failed BuscaFuncao call.
     */
    private inner class ShowFalhaBuscaFuncao : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Houve uma falha ao tentar buscar o código da função do funcionário. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()

        }
    }

    /**
     * Posted only after the third failed BuscaApelido call.
     */
    private inner class ShowFalhaBuscaApelido : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Houve uma falha ao tentar buscar o apelido do funcionário. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()

        }
    }

    /**
     * Posted only after the third failed BuscaDatas call.
     */
    private inner class ShowFalhaBuscaDatas : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Houve uma falha ao tentar buscar as datas do funcionário. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()

        }
    }

    /**
     * Posted only after the third failed RegistraAcesso call.
     */
    private inner class ShowFalhaRegistraAcesso : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Houve uma falha ao registrar o acesso do funcionário. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()

        }
    }

    /**
     * Posted after three failed attempts at the message call, including failures raised while
     * parsing its answer.
     */
    private inner class ShowFalhaMensagens : Runnable {
        override fun run() {
            var alertDialog = AlertDialog.Builder(activity)
            alertDialog.setTitle("Erro")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton("OK", ButNegFinalizar())
                    .setMessage("Houve uma falha ao buscar avisos gerais externos ou avisos particulares. Por favor tente novamente. Se o erro persistir, entre em contato com o responsável pelo sistema.")
                    .show()

        }
    }

    /**
     * Sets result RESULT_CANCELED with FlagFinalizar true and closes the activity, letting the caller end the
     * app.
     */
    private inner class ButNegFinalizar : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val wFlagFinalizar = Intent()
            wFlagFinalizar.putExtra("FlagFinalizar", true)
            // setResult must run before finish() for the caller to receive the FlagFinalizar
            // extra.
            activity.setResult(Activity.RESULT_CANCELED, wFlagFinalizar)
            activity.finish()
        }
    }

    private inner class CpfNaoInformadoDialogFocus : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Resets wCtrlAcao so ValidaClickListener accepts a new tap, then places the cursor on
            // wCPF for correction.
            activity.wCtrlAcao = true
            activity.wCPF.requestFocus()
        }
    }

    companion object {
        /**
         * Base address shared by every call. The service file name, PublicaEscala.asmx or
         * Mensagens.asmx, is appended for each call.
         */
        private val wSGTBus = "https://ws.escala-transporte.example/WS_Escala/"
    }
}
