/*
 * Drives a login screen whose child views come from a layout containing the ids used here, looking
 * each one up on every call. The caller reads the credentials through the properties, localizes
 * and styles the view once it is laid out, and attaches a submit action to the password field. A
 * shared error label and empty label are switched so that at most one of them shows.
 */
package ru.dalviza.sotalcloud.Login

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Assets.Operator
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItemBuilder
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.CollectionPanel
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.FillView

class LoginView : FillView {

    constructor(context: Context): this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        // Android drops touches that arrive while another window covers this view.
        filterTouchesWhenObscured = true
    }

    /**
     * Reads and writes the field directly, so the getter never returns null even though the type
     * allows it.
     */
    var login: String?
        get() {
            return findViewById<EditText>(R.id.login_field).text.toString()
        }
        set(value) {
            findViewById<EditText>(R.id.login_field).setText(value)
        }
    /**
     * Nothing is cached, so each read returns the field's current text.
     */
    val password: String get() {
        return findViewById<EditText>(R.id.password_field).text.toString()
    }

    interface OperatorSelector {
        fun didSelectOperator(operator: Operator)
    }

    /**
     * The current hint and button text are used as lookup keys in the active locale. Running it a
     * second time would look up the already translated text as a key.
     */
    fun localeFields() {
        findViewById<EditText>(R.id.login_field).hint?.let {
            findViewById<EditText>(R.id.login_field).setHint(LocaleService.shared.getCurrentLocale(context).value(it.toString()))
        }
        findViewById<EditText>(R.id.password_field).hint?.let {
            findViewById<EditText>(R.id.password_field).setHint(LocaleService.shared.getCurrentLocale(context).value(it.toString()))
        }
        findViewById<Button>(R.id.sign_in_button).let { button ->
            button.text?.let {
                button.text = LocaleService.shared.getCurrentLocale(context).value(it.toString())
            }
        }
    }

    // Runs the action on the Enter key or the IME "done" action
    fun setLoginAction(action: Runnable) {
        // The listener returns false, so the field's default handling still runs after the action.
        findViewById<EditText>(R.id.password_field).setOnEditorActionListener { _, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
                action.run()
            }
            false
        }
    }

    fun setStyle(style: StyleService) {
        findViewById<ColorImageView>(R.id.login_icon).setColor(style.general.activeColor())
        findViewById<ColorImageView>(R.id.password_icon).setColor(style.general.activeColor())

        // The resource color replaces the style's background color when the config flag is set.
        // The style's image and display mode are applied either way.
        findViewById<ColorImageView>(R.id.background_view).let {
            it.setBackgroundColor(
                if (AppDecisionConfig.forceAndroidResBackgroundColors) resources.getColor(R.color.mainBackgroundColor) else style.general.backgroundColor()
            )
            it.setImageLink(context, style.general.backgroundImage())
            it.mode = style.general.backgroundImageMode()
        }

        findViewById<TextView>(R.id.login_error_label).setTextColor(style.general.activeColor())
        findViewById<Button>(R.id.sign_in_button).setTextColor(style.general.activeColor())
    }

    /**
     * Each call adds a new panel child holding items built from the operator list. Panels added by
     * earlier calls stay in place.
     */
    fun showOperatorList(operatorList: List<Operator>, selector: OperatorSelector) {
        val list = PanelItemBuilder(context)
            .create(operatorList)

        addView(
            CollectionPanel.base(context, { listOf() }) { list }.view
        )
    }

    /**
     * A null or empty message falls back to the localized "sign_in_login_error" text. Any
     * exception is swallowed, so a missing view leaves the screen as it was.
     */
    fun showErrorLabel(error: String?) {
        try {
            findViewById<TextView>(R.id.login_error_label).let {
                it.visibility = View.VISIBLE
                if (error.isNullOrEmpty()) {
                    it.text = LocaleService.shared.getCurrentLocale(context).value("sign_in_login_error")
                } else {
                    it.text = error
                }
                findViewById<TextView>(R.id.login_empty_label).visibility = View.GONE
            }
        } catch (e: Throwable) {
            //Do nothing
        }
    }

    /**
     * Shows the empty label in place of the error label, the reverse of showErrorLabel.
     */
    fun showEmptyLabel() {
        findViewById<TextView>(R.id.login_error_label).let {
            it.visibility = View.GONE
            findViewById<TextView>(R.id.login_empty_label).visibility = View.VISIBLE
        }
    }

    /**
     * Hides both labels, leaving neither one visible.
     */
    fun hideErrorLabel() {
        findViewById<TextView>(R.id.login_error_label).visibility = View.GONE
        findViewById<TextView>(R.id.login_empty_label).visibility = View.GONE
    }
}
