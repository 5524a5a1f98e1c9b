/*
 * Builds the payslip menu from the current date: it works out the three previous pay months, and
 * in December the 13th salary as well, then shows and titles the matching navigation items.
 * Picking an item builds a PDF file name from the employee number and the period. That name is
 * passed to activity_view_contracheque as the "NomePDF" extra. The logo, the company description
 * and the employee number are read from shared state on MainActivity. The flag wCtrlAcao lets only
 * one selection through until onResume runs again.
 */
package com.syratec.sgtbusmobile

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class activity_contracheques : AppCompatActivity(), View.OnClickListener {

    // Controla Reentrância
    var wCtrlAcao:Boolean = true
    var wImageLogo: ImageView? = null
    /**
     * Set only inside the selection listener, just before it is put into the Intent.
     */
    lateinit var wNomePDF:String
    lateinit var wDescEmp: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contracheques)
        wImageLogo = findViewById(R.id.imageViewLogo)
        wImageLogo?.setImageBitmap(MainActivity.wBmp_Logo)
        wDescEmp = findViewById(R.id.DescEmp)
        wDescEmp.text = MainActivity.wInfoEmpresa.descricao

        //
        // Prepara Menu de Contra Cheques para Apresentação
        //

        val wDataAtual:Calendar = Calendar.getInstance()
        wDataAtual.time = Date()
        var wAuxMes1: Int = 0
        var wAuxAno1: Int = 0
        var wAuxMes2: Int = 0
        var wAuxAno2: Int = 0
        var wAuxMes3: Int = 0
        var wAuxAno3: Int = 0
        var wAuxMes4: Int = 0
        var wAuxAno4: Int = 0

        // Antes do dia 5 o Mês Atual ainda não Conta, Recua para o Mês Anterior
        var wAuxGeral: String

        // Before day 5, the date is moved to the last day of the previous month, so every month
        // below shifts back by one. For example, 3 March goes to 29 February, and 10 March stays
        // as it is.
        if(wDataAtual.get(Calendar.DAY_OF_MONTH)<5) {
            wAuxGeral = wDataAtual.get(Calendar.YEAR).toString()+ "-" +
                    (wDataAtual.get(Calendar.MONTH) + 1).toString().padStart(2, '0') + "-" +
                    "01"
            wDataAtual.time = SimpleDateFormat("yyyy-MM-dd").parse(wAuxGeral)
            wDataAtual.add(Calendar.DAY_OF_MONTH, -1)
        }
        // Àrea Comum de Mês Anterior, Retrasado e Três Meses Anteriores
        wAuxGeral = wDataAtual.get(Calendar.YEAR).toString()+ "-" +
                (wDataAtual.get(Calendar.MONTH) + 1).toString().padStart(2, '0') + "-" +
                "01"
        // Setting the date to the 1st and then subtracting one day always lands on the last day of
        // the month before, and Calendar carries the year. For example, 1 Jan 2024 becomes 31 Dec
        // 2023.
        wDataAtual.time = SimpleDateFormat("yyyy-MM-dd").parse(wAuxGeral)
        wDataAtual.add(Calendar.DAY_OF_MONTH, -1)
        // On 10 March 2024 the three months are 02/2024, 01/2024 and 12/2023. On 3 March 2024 they
        // are 01/2024, 12/2023 and 11/2023.
        wAuxMes1 = wDataAtual.get(Calendar.MONTH) + 1
        wAuxAno1 = wDataAtual.get(Calendar.YEAR)
        // -----
        wAuxGeral = wDataAtual.get(Calendar.YEAR).toString()+ "-" +
                (wDataAtual.get(Calendar.MONTH) + 1).toString().padStart(2, '0') + "-" +
                "01"
        wDataAtual.time = SimpleDateFormat("yyyy-MM-dd").parse(wAuxGeral)
        wDataAtual.add(Calendar.DAY_OF_MONTH, -1)
        wAuxMes2 = wDataAtual.get(Calendar.MONTH) + 1
        wAuxAno2 = wDataAtual.get(Calendar.YEAR)
        // -----
        wAuxGeral = wDataAtual.get(Calendar.YEAR).toString()+ "-" +
                (wDataAtual.get(Calendar.MONTH) + 1).toString().padStart(2, '0') + "-" +
                "01"
        wDataAtual.time = SimpleDateFormat("yyyy-MM-dd").parse(wAuxGeral)
        wDataAtual.add(Calendar.DAY_OF_MONTH, -1)
        wAuxMes3 = wDataAtual.get(Calendar.MONTH) + 1
        wAuxAno3 = wDataAtual.get(Calendar.YEAR)
        // -----
        // 13º Salário só em Dezembro
        wDataAtual.time = Date()
        // The date was reset to today, so this tests the real month, not the shifted one. Outside
        // December wAuxMes4 and wAuxAno4 stay 0, and item 3 is left as the layout defines it.
        if ((wDataAtual.get(Calendar.MONTH) + 1)==12) {
            wAuxMes4 = wDataAtual.get(Calendar.MONTH) + 1
            wAuxAno4 = wDataAtual.get(Calendar.YEAR)
        }

        //
        // Prepara Nome Arquivo PDF para chamar o Próximo Activity
        //
        val wAuxMatricula:String = MainActivity.wMatricula.text.toString().padStart(6, '0')

        //
        // Itens do Menu
        //
        if((wAuxMes1>0) && (wAuxAno1>0)) {
            // The first three tests always pass, since the months computed above are 1 to 12 and
            // the years are positive. Each item is shown and titled in the form "Salário -
            // MM/YYYY".
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(0).isVisible = true
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(0).title = "Salário - " +
                    wAuxMes1.toString().padStart(2, '0') + "/" + wAuxAno1.toString()
        }
        if((wAuxMes2>0) && (wAuxAno2>0)) {
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(1).isVisible = true
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(1).title = "Salário - " +
                    wAuxMes2.toString().padStart(2, '0') + "/" + wAuxAno2.toString()
        }
        if((wAuxMes3>0) && (wAuxAno3>0)) {
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(2).isVisible = true
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(2).title = "Salário - " +
                    wAuxMes3.toString().padStart(2, '0') + "/" + wAuxAno3.toString()
        }
        // Only true in December, when the 13th salary item is shown with the current month and
        // year.
        if((wAuxMes4>0) && (wAuxAno4>0)) {
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(3).isVisible = true
            findViewById<NavigationView>(R.id.nav_view_menu).menu.getItem(3).title = "13º Salário - " +
                    wAuxMes4.toString().padStart(2, '0') + "/" + wAuxAno4.toString()
        }

        //
        // Tratamento de Ações do Menu
        //
        val menuContraCheques = findViewById<NavigationView>(R.id.nav_view_menu)
        menuContraCheques.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {

                // Controle de Reentrância Dupla Ação - Uma Ação Bloqueia as outras Ações Continuas
                if(wCtrlAcao) {

                    // The flag is cleared before the next activity starts, so a second tap that
                    // comes before the new screen covers this one is ignored. onResume sets it
                    // back when the user returns.
                    wCtrlAcao = false
                    when (item.itemId) {
                        // With employee number 123 and period 02/2024, the file name is
                        // "000123_022024_1.PDF". padStart only pads, so an employee number longer
                        // than six digits is kept whole.
                        R.id.contracheque1 -> wNomePDF = wAuxMatricula + "_" +
                                wAuxMes1.toString().padStart(2, '0') + wAuxAno1.toString() + "_1.PDF"
                        R.id.contracheque2 -> wNomePDF = wAuxMatricula + "_" +
                                wAuxMes2.toString().padStart(2, '0') + wAuxAno2.toString() + "_1.PDF"
                        R.id.contracheque3 -> wNomePDF = wAuxMatricula + "_" +
                                wAuxMes3.toString().padStart(2, '0') + wAuxAno3.toString() + "_1.PDF"
                        // The 13th salary uses the suffix "_4" instead of "_1", for example
                        // "000123_122024_4.PDF".
                        R.id.contracheque4 -> wNomePDF = wAuxMatricula + "_" +
                                wAuxMes4.toString().padStart(2, '0') + wAuxAno4.toString() + "_4.PDF"
                    }
                    // Chama o proximo Activity e manda o Nome do Arquivo como Parâmetro
                    val wIntent = Intent(this@activity_contracheques, activity_view_contracheque::class.java)
                    wIntent.putExtra("NomePDF", wNomePDF)
                    startActivity(wIntent)
                }
                // Returns true even when the selection was ignored by the flag.
                return true
            }
        })

        // Habilita Utilização na Activity de Recursos de Navegação de Menu Hierarquico
        val wToolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(wToolbar)
        // Shows the up arrow on the toolbar, and onSupportNavigateUp handles its press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts as Back, so it returns to whatever activity opened this one.
        super.onBackPressed()
        return true
    }

    override fun onClick(view: View) {
    }

    override fun onResume() {
        // This runs each time the screen returns to the foreground, including after the PDF viewer
        // is closed, and it re-enables menu selection.
        super.onResume()

        // Inicia Controle de Reentrância  - Uma Ação Bloqueia as outras Ações Continuas
        wCtrlAcao = true
    }
}
