/*
 * Shows a scale menu screen with the same logo and company description from MainActivity, whose
 * drawer opens either the scale request screen or the scale request query screen. The listener set
 * in onCreate clears wCtrlAcao before starting an activity, so repeated taps before this screen
 * resumes do nothing. onResume sets the flag back to true. The up arrow in the toolbar calls back.
 */
package com.syratec.sgtbusmobile

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class activity_menusolicitaesc : AppCompatActivity(),View.OnClickListener {

    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView
    var wCtrlAcao: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menusolicitaesc)

        // The nullable ImageView? field lets a missing logo view pass silently, because the safe call then
        // skips setImageBitmap.
        this.wImageLogo = this.findViewById<ImageView>(R.id.imageViewLogo)
        this.wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        // A non-null field is used here, so a missing DescEmp view throws.
        this.wDescEmp = this.findViewById<TextView>(R.id.DescEmp)
        this.wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        val wNavigationView = this.findViewById<NavigationView>(R.id.nav_view_menu)

        // wCtrlAcao blocks a second navigation until the activity resumes
        wNavigationView.setNavigationItemSelectedListener {
            when (it.itemId){
                R.id.nav_informa ->{
                    if (wCtrlAcao) {
                        wCtrlAcao = false
                        var intent : Intent = Intent(this, activity_solicitaescala::class.java)
                        startActivity(intent)
                    }
                }
                R.id.nav_consulta->{
                    if (wCtrlAcao) {
                        wCtrlAcao = false
                        var intent: Intent = Intent(this, activity_consultasolicitacoesesc::class.java)
                        startActivity(intent)
                    }
                }
            }
            // true is returned whichever item was tapped, even one that starts nothing.
            true
        }

        val toolbar = this.findViewById<Toolbar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)

        val actionbar = this.supportActionBar
        actionbar?.setDisplayHomeAsUpEnabled(true)
        actionbar?.setDisplayShowHomeEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Re-enables navigation each time the screen resumes, including its first display after
        // onCreate.
        this.wCtrlAcao = true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up is handled as a back press, so it returns to whatever screen opened this menu.
        onBackPressed()
        return true
    }

    override fun onClick(view: View) {

    }

}
