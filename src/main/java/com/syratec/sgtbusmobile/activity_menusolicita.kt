/*
 * Shows a menu screen with the company logo and description read from MainActivity's shared
 * values, plus a navigation drawer that opens either the service request screen or the request
 * query screen. onCreate builds the views, the item listener and the toolbar. onResume re-arms the
 * wCtrlAcao flag that the listener clears on each launch. The toolbar's up arrow behaves like the
 * back key.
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

class activity_menusolicita : AppCompatActivity(),View.OnClickListener {

    var wImageLogo: ImageView? = null
    lateinit var wDescEmp: TextView
    var wCtrlAcao: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menusolicita)

        // The field is nullable, so if the layout lacks this view, the logo is skipped
        // instead of throwing.
        this.wImageLogo = this.findViewById<ImageView>(R.id.imageViewLogo)
        this.wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)

        // This field is non-null, so a layout without DescEmp throws here.
        this.wDescEmp = this.findViewById<TextView>(R.id.DescEmp)
        this.wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        val wNavigationView = this.findViewById<NavigationView>(R.id.nav_view_menu)

        // wCtrlAcao blocks a second navigation until the activity resumes
        wNavigationView.setNavigationItemSelectedListener {
            when (it.itemId){
                R.id.nav_informa ->{
                    if (wCtrlAcao) {
                        wCtrlAcao = false
                        var intent : Intent = Intent(this, activity_solicitaservico::class.java)
                        startActivity(intent)
                    }
                }
                R.id.nav_consulta->{
                    if (wCtrlAcao) {
                        wCtrlAcao = false
                        var intent: Intent = Intent(this, activity_consultasolicitacoes::class.java)
                        startActivity(intent)
                    }
                }
            }
            // Returning true reports the item as handled for every id, including ids that match no
            // branch.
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
        // Runs when this screen comes back to the front, so one tap is allowed again after
        // returning from a launched screen.
        this.wCtrlAcao = true
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up goes back through the task stack rather than to a declared parent activity.
        onBackPressed()
        return true
    }

    override fun onClick(view: View) {

    }

}
