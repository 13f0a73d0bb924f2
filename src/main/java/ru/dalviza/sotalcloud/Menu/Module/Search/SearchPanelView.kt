/*
 * Inflates the search panel layout and holds its text field, search button and helper label,
 * exposing the text and button to SearchPanel. On creation it sets a localized hint and makes a
 * confirm key in the field act like a button click. updateStyle recolors both icons and the helper
 * text and insets the content area. setFocus and clearFocus are called by SearchPanel when TV
 * selection is gained or lost.
 */
package ru.dalviza.sotalcloud.Menu.Module.Search

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Controller.ModuleController
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.LocaleTextView

class SearchPanelView(context: Context) : BaseLayoutView(context, R.layout.panel_search) {
    private val searchField: EditText = findViewById(R.id.search_field)
    private val searchButton: View = findViewById(R.id.search_button)
    private val search_helper: LocaleTextView = findViewById(R.id.search_helper)

    init {
        val locale = LocaleService.shared.getCurrentLocale(context)
        searchField.hint = locale.value("search_placeholder")
        // Only key-down is handled, so one press fires one click. Returning true consumes DPAD
        // center and Enter; every other key and event returns false and keeps its default
        // handling.
        searchField.setOnKeyListener { _, i, keyEvent ->
            when {
                keyEvent.action == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_DPAD_CENTER  || i == KeyEvent.KEYCODE_ENTER) -> {
                    // The click runs whatever SearchPanel.setSearchAction installed, including its
                    // empty-text check. The following cast requires the hosting context to be a
                    // ModuleController, otherwise it throws ClassCastException.
                    searchButton.callOnClick()
                    (context as ModuleController).hideKeyboard()
                    true
                }
                else -> false
            }
        }
    }

    fun searchValue(): String {
        return searchField.text.toString()
    }

    fun searchButton(): View {
        return searchButton
    }

    override fun updateStyle() {
        super.updateStyle()
        (this.findViewById<View>(R.id.search_icon) as ColorImageView).setColor(style.general.activeColor())
        (this.findViewById<View>(R.id.search_button) as ColorImageView).setColor(style.general.activeColor())
        search_helper.setTextColor(style.general.secondaryTextColor())

        // Side spacing scales with the device, for example a scale of 2 gives 100 px, so margins
        // are 100 on each side and the width is device width minus 200, which centres the content.
        val fullSideSpacing = Math.round(50 * Device.getScale())
        val contentView = this.findViewById<View>(R.id.content_view)
        ViewService.changeViewMargins(contentView, Rect(fullSideSpacing, 0, fullSideSpacing, 0))
        ViewService.changeViewSize(contentView, Device.getWidth() - fullSideSpacing * 2, null)
    }

    internal fun setFocus(inputMethodManager: InputMethodManager) {
        // SHOW_IMPLICIT is only a request, and the system may decline to show the keyboard.
        inputMethodManager.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
        searchField.requestFocus()
    }

    override fun clearFocus() {
        super.clearFocus()
        // Clears the field's own focus as well, because clearing focus on the container alone may
        // leave the field focused.
        searchField.clearFocus()
    }
}
