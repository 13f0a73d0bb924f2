/*
 * Starts the app. It picks a style resource and screen orientation from the device type, then
 * shows a loading screen that runs the setup steps and moves on to the home or login screen.
 * Control goes from onCreate, which adds LoadFragment once, to LoadFragment.onStart, which
 * launches load on the main thread. A missing host swaps in NoConnectionFragment and any other
 * exception swaps in ErrorOccurredFragment. Both retry by putting in a fresh LoadFragment, which
 * loads again when it starts.
 */
package ru.dalviza.sotalcloud.Init

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.UnknownHostException
import ru.dalviza.sotalcloud.Login.CustomLoginCreator
import ru.dalviza.sotalcloud.Login.LoginActivity
import ru.dalviza.sotalcloud.Menu.Controller.ModuleController
import ru.dalviza.sotalcloud.Net.RequestLinkService
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleRegistry
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.Style.StyleService

open class InitActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this

        // Runs before the Device.getType calls below and the one in chooseOrientation, which
        // depend on the device type it reports.
        Device.init(context)
        if (Device.getType() == Device.Type.TV) {
            StyleService.init(context, R.raw.default_style_tv_only)
        } else {
            StyleService.init(context, R.raw.default_style)
        }
        chooseOrientation()
        // FLAG_LAYOUT_NO_LIMITS lets the window be laid out beyond the screen bounds.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids stacking a second LoadFragment.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, LoadFragment())
                .commit()
        }
    }

    private fun chooseOrientation() {
        // Tablet and TV lock to landscape and phones to portrait. Any other type leaves the
        // orientation free. The USER variants still allow both directions of the locked
        // orientation.
        when (Device.getType()) {
            Device.Type.Tablet -> chooseLandscapeOrientation()
            Device.Type.Phone -> choosePortraitOrientation()
            Device.Type.TV -> chooseLandscapeOrientation()
            else -> chooseFreeOrientation()
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun chooseFreeOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun choosePortraitOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun chooseLandscapeOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    }

    class LoadFragment : Fragment() {

        private lateinit var app: SotalcloudApplication
        /**
         * Holds the running load so that onStart does not launch a second one while it is still
         * active.
         */
        private var loadJob: Job? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Context is attached by the time onCreate runs. The cast fails with
            // ClassCastException if the application class is not SotalcloudApplication.
            app = context!!.applicationContext as SotalcloudApplication
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.init_activity, container, false)
        }

        override fun onStart() {
            super.onStart()
            // Runs on the main thread when the fragment starts, so load is repeated whenever
            // the fragment starts again and no earlier load is still running.
            if (loadJob?.isActive != true) {
                // GlobalScope is not tied to this fragment, so the job outlives onStop.
                // Dispatchers.Main keeps the fragment transactions and startActivity calls on the
                // UI thread.
                loadJob = GlobalScope.launch(Dispatchers.Main) {
                    load()
                }
            }
        }

        /**
         * UnknownHostException is caught before Exception because it is a subtype. With the order
         * reversed it would land on the generic error screen. The second try applies the same
         * mapping to failures while starting the next activity.
         */
        suspend fun load() {
            try {
                RequestLinkService.instance.initialize(context!!)
                // withContext suspends until both locale steps finish on the IO pool, so app.load
                // below runs only after them.
                withContext(Dispatchers.IO) {
                    LocaleService.prepareLocalizationFromServer(context!!)
                    LocaleRegistry.init(context!!)
                }
                app.load()
            } catch (e: UnknownHostException) {
                openNoConnectionFragment()
                return
            } catch (e: Exception) {
                Log.d(TAG, "error loading: $e")
                openErrorFragment()
                return
            }

            try {
                if (app.loggedIn) {
                    openHomeActivity()
                } else {
                    openLoginActivity()
                }
            } catch (e: UnknownHostException) {
                openNoConnectionFragment()
            } catch (e: Exception) {
                Log.d(TAG, "error loading: $e")
                openErrorFragment()
            }
        }

        private fun openErrorFragment() {
            // The load can finish after the activity has saved its state, where a plain commit
            // would throw IllegalStateException.
            fragmentManager?.beginTransaction()?.replace(android.R.id.content, ErrorOccurredFragment())?.commitAllowingStateLoss()
        }

        private fun openNoConnectionFragment() {
            fragmentManager?.beginTransaction()?.replace(android.R.id.content, NoConnectionFragment())?.commitAllowingStateLoss()
        }

        private fun openLoginActivity() {
            val intent: Intent = if (CustomLoginCreator.haveCustomLogin()) {
                CustomLoginCreator.runCustomLoginActivity(context)
            } else {
                Intent(context, LoginActivity::class.java)
            }
            // NEW_TASK with CLEAR_TASK clears the current task, so InitActivity is gone and Back
            // does not return to the loading screen.
            intent.addFlags(intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        private fun openHomeActivity() {
            val intent = Intent(context, ModuleController::class.java)
            intent.addFlags(intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

    }

    class ErrorOccurredFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.init_activity_error, container, false)
            view.findViewById<Button>(R.id.try_again)
                    .setOnClickListener { onTryAgain() }
            return view
        }

        private fun onTryAgain() {
            // Replacing this screen with a new LoadFragment starts the whole load again, because
            // its onStart finds no active job.
            fragmentManager?.beginTransaction()?.replace(android.R.id.content, LoadFragment())?.commit()
        }
    }

    class NoConnectionFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.init_activity_noconnection, container, false)
            view.findViewById<Button>(R.id.try_again)
                    .setOnClickListener { onTryAgain() }
            return view
        }

        private fun onTryAgain() {
            fragmentManager?.beginTransaction()?.replace(android.R.id.content, LoadFragment())?.commit()
        }
    }

    companion object {

        /**
         * Log tag used by LoadFragment when it logs a load failure.
         */
        const val TAG = "InitActivity"
    }
}
