/*
 * Shows a purchase prompt whose label is black localized lead text followed by a blue trailer. The
 * trailer is the customer portal URL with its query removed, or the localized accounts label when
 * there is no URL. Tapping anywhere on the module opens the full portal URL through the delegate,
 * and does nothing when the URL is null.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService

class PurchaseModule : Module<BaseLayoutView> {

    private val app: SotalcloudApplication

    constructor(context: Context) : super(context, BaseLayoutView(context, R.layout.module_purchase)) {
        // The cast requires the application context to be a SotalcloudApplication; anything else
        // throws ClassCastException.
        this.app = context.applicationContext as SotalcloudApplication

        view.setOnClickListener {
            app.customerPortalURL?.let { uri -> delegate.showWebSite(uri.toString()) }
        }

        val localeService = LocaleService.shared.getCurrentLocale(context)
        val label = view.findViewById<TextView>(R.id.purchase_label)
        val labelLeaderText = SpannableString(localeService.value("purchase_proceed") + " ")
        // The span covers the whole lead string, including its trailing space.
        labelLeaderText.setSpan(ForegroundColorSpan(Color.BLACK), 0, labelLeaderText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        label.text = labelLeaderText

        val customerPortalURL = app.customerPortalURL
        val labelTrailerText: SpannableString
        // clearQuery affects only the displayed text: a portal URI ending in ?x=1 is shown without
        // ?x=1, while the click handler still opens the full URI.
        labelTrailerText = if (customerPortalURL != null) {
            SpannableString(customerPortalURL.buildUpon().clearQuery().build().toString())
        } else {
            SpannableString(" " + localeService.value("menu_accounts"))
        }
        labelTrailerText.setSpan(ForegroundColorSpan(Color.BLUE), 0, labelTrailerText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        label.append(labelTrailerText)
    }

    override fun updateTitle(title: TopBarTitle) {
        // Sets the title through the key "purchase_module_title" rather than literal text.
        title.setTitle("purchase_module_title")
    }
}
