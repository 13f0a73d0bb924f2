/*
 * Drives the sign-in screen: it inflates a custom login view, styles it, and on a button press or
 * the view's own login action runs a main-thread coroutine that looks up which tenants the entered
 * username belongs to. With one tenant it authorizes at once; with several it shows a tenant
 * picker and suspends until a choice comes back. Successful authorization hands the token to the
 * application object and starts the home activity in a fresh task. Separately, a global layout
 * listener added in onCreate and removed in onDestroy lifts the login panel while the keyboard is
 * open.
 */
package ru.dalviza.sotalcloud.Login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.BaseActivity
import ru.dalviza.sotalcloud.Menu.Controller.ModuleController
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.DeviceName
import ru.dalviza.sotalcloud.api.SotalcloudApi
import ru.dalviza.sotalcloud.api.Tenant

class LoginFragment : Fragment() {

    companion object {
        const val DEBUG = false
        const val DEBUG_USERNAME = ""
        const val DEBUG_PASSWORD = ""
    }
    private val app = SotalcloudApplication.instance
    private lateinit var loginView: LoginView
    private lateinit var loginPanel: View
    private lateinit var signInButton: Button
    private lateinit var loginField: EditText
    private lateinit var passwordField: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast requires the layout root to be a LoginView; onViewCreated casts the same view
        // again.
        return inflater.inflate(R.layout.activity_login, container, false) as LoginView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginView = view as LoginView
        loginPanel = view.findViewById(R.id.login_panel)
        signInButton = view.findViewById(R.id.sign_in_button)
        loginField = view.findViewById(R.id.login_field)
        passwordField = view.findViewById(R.id.password_field)

        // Styles
        loginView.setStyle(BaseActivity.baseActivityStyle)
        // The forced-resource flag chooses the color resource over the style's background color.
        loginView.setBackgroundColor(
            if (AppDecisionConfig.forceAndroidResBackgroundColors)
                resources.getColor(R.color.mainBackgroundColor)
            else
                BaseActivity.baseActivityStyle.general.backgroundColor()
        )
        // Text and actions
        loginView.login = app.mostRecentUsername
        loginView.localeFields()
        // The view's own action and the sign-in button both start the same login on the main
        // thread, since login touches views before and after its IO calls.
        loginView.setLoginAction(Runnable { GlobalScope.launch(Dispatchers.Main) { login() } })
        signInButton.setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) { login() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // The listener is attached to the activity's decor view rather than this fragment's
            // view, so it can be registered before onCreateView; onDestroy removes this same
            // instance.
            it.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    private var onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        updateLoginPanel()
    }

    override fun onDestroy() {
        activity?.let {
            it.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
        super.onDestroy()
    }

    private fun updateLoginPanel() {
        activity?.let {
            val r = android.graphics.Rect()
            it.window.decorView.getWindowVisibleDisplayFrame(r)

            // Whatever the visible frame loses at the bottom counts as keyboard height; with a
            // height of 1920 and r.bottom of 1200 this gives 720, and the panel moves up 360, half
            // of it. When the difference is zero, the panel returns to its place.
            val keyboardHeight = Device.getHeight() - r.bottom
            loginPanel.animate().translationY(-0.5f * keyboardHeight).duration = 200
        }
    }

    private suspend fun login() {
        loginView.hideErrorLabel()
        (activity as BaseActivity).hideKeyboard()

        val username = loginField.text.toString()
        val password = passwordField.text.toString()
        // If either field is empty, the empty-fields label is shown and no network call is made.
        if (username.isEmpty() || password.isEmpty()) {
            loginView.showEmptyLabel()
            return
        }
        try {
            val instances = withContext(Dispatchers.IO) {
                app.api.getSubscriberUsernameInstanceList(username)
            }
            when(instances.size) {
                // No matching instances is reported as invalid credentials, so an unknown username
                // shows the same error as a wrong password.
                0 -> throw SotalcloudApi.InvalidCredentials()
                1 -> login(instances.first().tenant, username, password)
                else -> {
                    val tenants: List<Tenant> = instances.map { it.tenant }
                                                    .sortedBy { it.name }
                    val chosenTenant = chooseTenant(tenants)
                    // A null choice ends the flow without signing in or showing an error.
                    if (chosenTenant != null) login(chosenTenant, username, password)
                }
            }
        } catch (e: SotalcloudApi.InvalidCredentials) {
            // InvalidCredentials thrown by either the lookup or the authorization lands here; any
            // other exception goes to the activity's error display.
            loginView.showErrorLabel(null)
        } catch (e: Exception) {
            (activity as? BaseActivity)?.showError(e)
        }
    }

    /**
     * Turns the picker's callback into a suspend call: the coroutine resumes with whatever tenant,
     * possibly null, the picker passes back.
     */
    private suspend fun chooseTenant(tenants: List<Tenant>) : Tenant? = suspendCoroutine { continuation ->
        val chooseTenantFragment = ChooseTenantFragment(tenants) { tenant -> continuation.resume(tenant) }
        fragmentManager?.let {
            it.beginTransaction()?.let {
                it.setCustomAnimations(R.anim.move_from_bottom, 0,0, R.anim.move_to_bottom)
                // The picker is added over the whole content area and put on the back stack under
                // the same tag, so Back removes it.
                it.add(android.R.id.content, chooseTenantFragment, "choose_tenant")
                it.addToBackStack("choose_tenant")
                it.commit()
            }
        }
    }

    private suspend fun login(tenant: Tenant, username: String, password: String) {
        // If the fragment is no longer attached, nothing is authorized.
        activity?.let {
            val packageInfo = it.packageManager.getPackageInfo(it.packageName, 0)
            var device = DeviceName.getDeviceName()
            // The model code is prefixed when the readable name differs, so model "X100" with name
            // "Phone X" is sent as "X100/Phone X"; when they match, only the model is sent.
            if (device != Build.MODEL) device = "${Build.MODEL}/$device"
            val androidId = Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID)

            val accessTokenData = withContext(Dispatchers.IO) {
                app.api.authorizeWithPassword(
                    "cloud:"+tenant.extId+"_android_device",
                    androidId,
                    username,
                    password,
                    deviceName = device,
                    deviceOS = "Android",
                    deviceOSVersion = Build.VERSION.RELEASE, // Android version
                    deviceAppName = packageInfo.packageName,
                    deviceAppVersion = packageInfo.versionName,
                    deviceSTB = Device.isTV(it)
                )
            }

            // The session is saved before openHome so it already exists when the next activity
            // starts.
            app.login(accessTokenData, username)
            openHome()
        }
    }

    /** Открыть домашний экран */
    private fun openHome() {
        activity?.let {
            val nextIntent = Intent(it, ModuleController::class.java)
            // CLEAR_TASK together with NEW_TASK drops the login activity and everything under it,
            // so Back from home does not return here.
            nextIntent.addFlags(
                    nextIntent.flags or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(nextIntent)
        }
    }
}
