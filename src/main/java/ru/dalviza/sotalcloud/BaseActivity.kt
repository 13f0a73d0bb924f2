/*
 * Base activity for app screens. On create it keeps the keyboard hidden, initialises Device and
 * sets the orientation from the device type. It offers a lazily built full-screen overlay with a
 * centred spinner inside the layout's root_view: blockScreen shows it and unblockScreen hides it.
 * startActivity flags the overlay so that onStop hides it once the next screen covers this one.
 * Other helpers swap view texts for localized strings, show alert dialogs, hide the keyboard and
 * force an English locale, all styled from a shared companion StyleService.
 */
package ru.dalviza.sotalcloud

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import io.reactivex.Completable
import java.util.Locale
import ru.dalviza.sotalcloud.Utility.AppLog
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.Utility.View.AlertMessage

open class BaseActivity : FragmentActivity() {

    companion object {
        /**
         * This lives in the companion, so all BaseActivity instances share it; its setter is
         * protected.
         */
        var baseActivityStyle: StyleService = StyleService.shared
            protected set
    }

    /**
     * Both views stay null until the first blockScreen or unblockScreen call, then are reused for
     * the activity's life.
     */
    private var blockView: ViewGroup? = null
    private var progressView: View? = null
    /**
     * startActivity sets this flag and onStop reads and clears it, so the overlay is hidden once
     * per launch.
     */
    private var needToRemoveBlock = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Device.init runs before chooseOrientation, which reads Device.getType.
        Device.init(this)

        chooseOrientation()
    }

    override fun onStop() {
        // For example, call blockScreen and then startActivity: when the new screen hides this
        // one, onStop removes the overlay, so it is gone if the user returns.
        if (needToRemoveBlock) {
            needToRemoveBlock = false
            unblockScreen()
        }
        super.onStop()
    }

    override fun startActivity(intent: Intent) {
        needToRemoveBlock = true
        super.startActivity(intent)
    }

    protected fun chooseOrientation() {
        // Phones get portrait; tablets and TV get landscape. Both use the USER variants of those
        // orientations.
        when (Device.getType()) {
            Device.Type.Phone ->
                choosePortraitOrientation()
            Device.Type.Tablet ->
                chooseLandscapeOrientation()
            Device.Type.TV ->
                chooseLandscapeOrientation()
        }
    }

    protected fun chooseFreeOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    protected fun choosePortraitOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }

    protected fun chooseLandscapeOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
    }

    fun blockScreenRequest(): Completable {
        // blockScreen runs only when the Completable is subscribed, and completion is signalled
        // right after it.
        return Completable.create { emitter ->
            blockScreen()
            emitter.onComplete()
        }
    }

    fun blockScreen() {
        // createProgressView also builds the overlay, so both views are non-null after it. If the
        // layout has no root_view, the overlay is built but never attached, so nothing appears.
        createProgressView()
        blockView!!.visibility = View.VISIBLE
        progressView!!.visibility = View.VISIBLE
    }

    fun unblockScreen() {
        // Unblocking before any block still builds both views and then leaves them hidden.
        createProgressView()
        try {
            blockView!!.visibility = View.GONE
            progressView!!.visibility = View.GONE
        } catch (e: Exception) {

        }
    }

    open fun showError(error: Throwable) {
        AppLog.criticalError(error)
        // Any overlay is cleared before the error dialog is shown.
        unblockScreen()
        AlertMessage.showErrorMessage(this, error)
    }

    private fun createBlockView() {
        if (blockView != null) {
            return
        }
        blockView = FrameLayout(this)
        blockView!!.setBackgroundColor(
                if (AppDecisionConfig.forceAndroidResBackgroundColors)
                    resources.getColor(R.color.mainBackgroundColor)
                else
                    baseActivityStyle.general.backgroundColor()
        )
        val blockViewColor = resources.getColor(R.color.blockBackground)
        blockView!!.setBackgroundColor(blockViewColor)
        // A clickable overlay consumes touches, so views beneath it do not receive them.
        blockView!!.isClickable = true
        val contentView = findViewById<ViewGroup>(R.id.root_view)
        contentView?.let {
            // root_view gets the main background colour, taken from resources or the shared style
            // depending on AppDecisionConfig.
            contentView.setBackgroundColor(
                    if (AppDecisionConfig.forceAndroidResBackgroundColors)
                        resources.getColor(R.color.mainBackgroundColor)
                    else
                        baseActivityStyle.general.backgroundColor()
            )
            // The overlay is added as the last child so it draws over the screen content; the
            // MATCH_PARENT params make it fill root_view.
            contentView.addView(blockView)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            blockView!!.layoutParams = params
        }
    }

    private fun createProgressView() {
        createBlockView()
        if (progressView != null) {
            return
        }
        progressView = ProgressBar(this)
        blockView!!.addView(progressView)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Centred WRAP_CONTENT params put the spinner in the middle of the overlay.
        params.gravity = Gravity.CENTER
        progressView!!.layoutParams = params
        (progressView as ProgressBar).indeterminateDrawable.setColorFilter(baseActivityStyle.general.activeColor(), android.graphics.PorterDuff.Mode.MULTIPLY)
    }

    fun hideKeyboard() {
        val view = currentFocus
        // With no focused view there is no window token, so nothing is hidden.
        view?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun localeTextView(id: Int) {
        // The id must exist and be this view type, or the cast throws.
        val textView = findViewById<View>(id) as TextView
        textView.text?.let {
            val text = it.toString()
            // The current text is the lookup key, so a second call looks up the already translated
            // string.
            textView.text = LocaleService.shared.getCurrentLocale(this).value(text)
        }
    }

    fun localeCheckBoxView(id: Int) {
        val checkbox = findViewById<View>(id) as android.widget.CheckBox
        checkbox.text?.let {
            val text = it.toString()
            checkbox.text = LocaleService.shared.getCurrentLocale(this).value(text)
        }
    }

    fun localeField(id: Int) {
        val editText = findViewById<View>(id) as EditText
        // For edit fields the hint is localized, not the typed text.
        editText.hint?.let {
            val hint = it.toString()
            editText.hint = LocaleService.shared.getCurrentLocale(this).value(hint)
        }
    }

    fun localeButton(id: Int) {
        val button = findViewById<View>(id) as Button
        button.text?.let {
            val textString = it.toString()
            button.text = LocaleService.shared.getCurrentLocale(this).value(textString)
        }
    }

    fun showAlert(text: String) {
        val builder = AlertDialog.Builder(this)
        // The button label is a fixed "OK"; the null listener means the button only dismisses. The
        // text goes in the title slot.
        builder.setPositiveButton("OK", null)
        builder.setTitle(text)
        builder.show()
    }

    fun showAlertLong(text: String, dialogAction: DialogAction?) {
        val builder = AlertDialog.Builder(this)
        // Long text goes in the message body; tapping OK runs the optional action.
        builder.setPositiveButton("OK") { _, _ -> dialogAction?.doAction() }
        builder.setMessage(text)
        builder.show()
    }

    /**
     * This changes the process-wide default locale and the base context's resource configuration
     * to English.
     */
    fun fixLocaleToEngForAvoid_xmlwise_glich() {
        val locale = Locale("en")
        Locale.setDefault(locale)
        val config = android.content.res.Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
    }

    interface DialogAction {
        fun doAction()
    }
}
