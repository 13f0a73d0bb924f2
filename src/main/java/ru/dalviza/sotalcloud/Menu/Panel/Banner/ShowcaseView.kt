/*
 * Styles a banner for the showcase layout. After the base styling, it sizes the description bar to
 * the banner width and the styled height. It then places the logo, title and subtitle using the
 * showcase style and pads the view top and bottom. Its margin inset always uses the showcase
 * margins, with bannerSpace on the right, whatever the hidden state kept by BannerView.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Banner

import android.content.Context
import android.graphics.Rect

import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Style.ViewService

class ShowcaseView(context: Context) : BannerView(context) {
    override fun updateStyle() {
        super.updateStyle()

        ViewService.changeViewSize(imageView, style.showcase.bannerSize())

        ViewService.changeViewSize(descriptionBar, style.showcase.bannerSize().width, style.showcase.descriptionBarHeight())
        descriptionBar.setBackgroundColor(style.showcase.descriptionBarBackgroundColor())
        descriptionBar.setPadding(style.showcase.descriptionBarLeftPadding(), 0, 0, 0)

        // A fixed right margin of 20 separates the logo from the title.
        ViewService.changeViewMargins(logoView, Rect(0, 0, 20, 0))
        ViewService.changeViewSize(logoView, style.showcase.channelLogoSize())

        ViewService.changeViewMargins(titleLabel, Rect(0, style.showcase.titleTopMargin(), 0, 0))
        style.showcase.updateTitleLabel(context, titleLabel)

        ViewService.changeViewMargins(subtitleLabel, Rect(0, style.showcase.subtitleTopMargin(), 0, style.showcase.subtitleBottomMargin()))
        style.showcase.updateSubtitleLabel(context, subtitleLabel)

        setPadding(0, style.showcase.bannerTopMargin(), 0, style.showcase.bannerBottomMargin())
    }

    override fun getMarginInset(): Inset {
        return Inset(0, style.showcase.topMargin(), style.showcase.bannerSpace(), style.showcase.bottomMargin())
    }
}
