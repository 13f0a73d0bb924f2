/*
 * Channel cover variant for the EPG grid that sizes itself from the EPG row height and spacing
 * instead of the channel image size. onMeasure forces a square whose side is the cover size plus
 * the margins updateStyle adds, and updateStyle also swaps the container background, adds the EPG
 * shadow and hides the selection border.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.view.View

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Asset

/**
 * View to display channel logo in EPG
 * Use style.epg properties mostly
 */

class EPGChannelCoverView(context: Context, channel: Asset) : ChannelCoverView(context, channel) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Side is 2*(spacing/2) + rowHeight - spacing in integer maths: with row 60 and spacing 10
        // it is 60, with spacing 9 it is 59, matching a cover of 51 plus two 4 px margins.
        val height = MeasureSpec.makeMeasureSpec(
            style.epg.spacing() / 2 * 2 + style.epg.rowHeight() - style.epg.spacing(),
            MeasureSpec.EXACTLY
        )

        // Both dimensions get the same EXACTLY spec, ignoring the parent's constraints.
        super.onMeasure(height, height)
    }

    override fun favoriteIconMargins(): Rect {
        return Rect(0, style.channel.favoriteTopMargin(), style.channel.favoriteRightMargin(), 0)
    }

    override fun coverSize(): Size {
        return Size(style.epg.rowHeight() - style.epg.spacing(), style.epg.rowHeight() - style.epg.spacing())
    }

    override fun updateStyle() {
        super.updateStyle()

        container.setBackgroundColor(if (AppDecisionConfig.forceAndroidResBackgroundColors) resources.getColor(
            R.color.mainBackgroundColor
        ) else style.general.backgroundColor())

        val offset = style.epg.spacing() / 2

        val margins = Rect(offset, offset, offset, offset)
        ViewService.changeViewMargins(container, margins)

        val image = findViewById<View>(R.id.cover_image) as NetImageView
        val shadow = style.epg.shadow()
        if (shadow != null) shadow.cornerRadius = 3
        container.setShadow(shadow)
        findViewById<View>(R.id.cover_border).visibility = View.GONE

    }

    override fun getMarginInset(): Inset = Inset()

    override fun getShadowInset(): Inset = Inset()

}
