/*
 * Hosts activity_main and keeps its navigation drawer, so other code can open or close it from the
 * start edge. onCreate must run before either call, because the lateinit drawer is only assigned
 * there.
 */
package ru.dalviza.sotalcloud

import android.os.Bundle
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {

    private lateinit var drawer: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawer = findViewById(R.id.nav_drawer_layout)
    }

    fun openDrawer() {
        drawer.openDrawer(Gravity.START)
    }

    fun closeDrawer() {
        drawer.closeDrawer(Gravity.START)
    }

}
