/*
 * Fills the channel item layout from an asset at construction, showing the number, favorite state
 * and poster, with the border hidden. updateStyle sizes the border to the channel image size,
 * styles the number label and shows it only when the app config allows, while the inset overrides
 * give the panel channel-specific margins and a shadow trimmed by the padding.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Base.BaseView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.api.Asset

/**
 * View to display channel logo
 */

open class ChannelCoverView(context: Context, private var channel: Asset) : BaseCoverView(context, R.layout.panel_channel_item) {

    /**
     * Declared before the init block, so it is already assigned when setup() calls
     * setBorderVisibility.
     */
    private val border: View = findViewById(R.id.cover_border)
    protected val container: BaseView = findViewById(R.id.container)

    init {

        setup()

    }

    private fun setup() {

        val channelNumber = findViewById<TextView>(R.id.channel_number)
        if (channel.lcn != null)
            // A null lcn clears the label instead of showing a bare #.
            channelNumber.text = "#".plus(channel.lcn)
        else channelNumber.text = null

        setFavorite(channel.favorite)

        val poster = channel.getPoster()
        if (poster != null)
            setPoster(poster)

        setBorderVisibility(false)

    }

    override fun favoriteIconMargins(): Rect {
        return Rect(0, style.channel.favoriteTopMargin(), style.channel.favoriteRightMargin(), 0)
    }

    override fun coverSize(): Size {
        return style.channel.imageSize()
    }

    override fun updateStyle() {
        super.updateStyle()

        ViewService.changeViewMargins(container, Rect())
        ViewService.changeViewSize(findViewById(R.id.cover_border), style.channel.imageSize())

        val border = findViewById<View>(R.id.cover_border)
        border.background = style.program.borderBackground()

        val channelNumber = findViewById<TextView>(R.id.channel_number)
        style.epg.updateChannelNumberLabel(context, channelNumber)


        channelNumber.visibility = if (AppDecisionConfig.showChannelNumInCover) View.VISIBLE else View.GONE
    }

    override fun getMarginInset(): Inset = Inset(0, 0, style.channel.bottomMargin(), style.channel.bottomMargin())

    override fun getShadowInset(): Inset {
            val shadowInset = container.shadowInset
            // Subtracts the padding from the container shadow inset, clamped at zero: a top inset
            // of 10 with padding 4 gives 6, with padding 12 gives 0.
            shadowInset.top = Math.max(container.shadowInset.top - style.channel.topPadding(), 0)
            shadowInset.bottom = Math.max(container.shadowInset.bottom - style.channel.bottomPadding(), 0)
            return shadowInset
        }

    fun setBorderVisibility(isVisible: Boolean) {
        // INVISIBLE keeps the border's space in layout, so toggling selection does not shift the
        // item.
        border.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

}
