/*
 * Shows a start screen that checks network connectivity three seconds after each resume and then
 * routes the user onward. With no connected network, it shows an alert that can't be cancelled,
 * and its button closes the whole task. Otherwise it opens activity_termo when the default
 * preferences lack the key "codigo_funcionario", and MainActivity when they have it.
 */
package com.syratec.sgtbusmobile

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

class splash : AppCompatActivity() {

    lateinit var prefs : SharedPreferences

    val interval : Long = 3000  //milliseconds

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper, where
     * the runnable can show dialogs and start activities.
     */
    val handler = Handler()
    var runnable : Runnable = object : Runnable {
        override fun run() {
            // preferences
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

            // verifica se existe conexão com a internet
            val connMgr : ConnectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connMgr.activeNetworkInfo
            // activeNetworkInfo is null when no network is active, so the null test must come
            // first to avoid dereferencing it.
            if ( (activeNetworkInfo == null) || !activeNetworkInfo.isConnected) {

                AlertDialog.Builder(this@splash)
                    .setTitle("Oops!!!")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("É provável que você esteja sem conexão com a Internet no momento. Tente novamente mais tarde.")
                    .setCancelable(false)
                    .setNegativeButton("OK", DialogInterface.OnClickListener { dialogInterface, i -> this@splash.finishAffinity() })
                    .show()
            } else {
                if (!prefs.contains("codigo_funcionario")) {
                    val intent = Intent(this@splash, activity_termo::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@splash, MainActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Posted again on every resume, so each return to this screen repeats the check after the
        // delay.
        handler.postDelayed(runnable, interval)
    }

    override fun onPause() {
        super.onPause()
        // A check still pending is dropped; the next resume posts it again.
        handler.removeCallbacks(runnable)
    }
}
