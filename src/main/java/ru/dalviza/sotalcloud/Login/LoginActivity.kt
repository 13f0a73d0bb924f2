/*
 * Hosts the login screen: it adds LoginFragment under the tag "login" to the content area. If it
 * was started with the "Logout" extra set to true, it first logs the application out.
 */
package ru.dalviza.sotalcloud.Login

import android.content.Context
import android.content.Intent
import android.os.Bundle

import ru.dalviza.sotalcloud.BaseActivity
import ru.dalviza.sotalcloud.SotalcloudApplication

class LoginActivity: BaseActivity() {

    private val app = SotalcloudApplication.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null && intent.getBooleanExtra("Logout", false))
            app.logout()

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null)
            supportFragmentManager
            .beginTransaction()
            .add(android.R.id.content, LoginFragment(), "login")
            .commit()
    }

    override fun onBackPressed() {
        // Back only pops the fragment back stack; super is not called, so an empty stack leaves
        // the activity open.
        supportFragmentManager.popBackStack()
    }

    companion object {
        fun logoutIntent(context: Context): Intent {
            val i = Intent(context, LoginActivity::class.java)
            // The key must match the one read in onCreate.
            i.putExtra("Logout", true)
            return i
        }
    }
}
