/*
 * Wraps a panel item layout that may hold a cover image and a favorite icon, each looked up by id
 * and possibly absent. Subclasses supply sizes and margins through favoriteIconMargins and
 * coverSize, which updateStyle applies after the base styling. restrainTitleLabel and getTextSize
 * measure text with a Paint built from a label's typeface and size, so a title can switch between
 * one and two lines while the block below keeps the same total height.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import kotlin.math.floor
import kotlin.math.max

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Resource

/**
 * View with model image (either channel logo or episode poster)
 */

open class BaseCoverView(context: Context, layoutID: Int) : BaseSelectionView(context, layoutID) {

    /**
     * Null when the layout has no cover_image view, so each use goes through a null check.
     */
    private val imageView: NetImageView?
    private val favoriteIcon: ColorImageView?

    init {

        imageView = findViewById(R.id.cover_image)
        if (imageView != null) {
            imageViewList.add(imageView)
        }
        favoriteIcon = findViewById(R.id.favorite_icon)
        // The icon starts hidden and shows only after setFavorite(true).
        favoriteIcon?.visibility = View.GONE

    }

    fun setFavorite(favorite: Boolean) {
        favoriteIcon?.visibility = if (favorite) View.VISIBLE else View.GONE
    }

    fun setPoster(link: String?) {
        // A null link leaves the current image in place rather than clearing it.
        if (imageView == null || link == null) return
        imageView.setLink(link)
    }

    fun setPoster(resource: Resource) {
        imageView?.setResource(resource)
    }

    override fun updateStyle() {
        super.updateStyle()

        if (favoriteIcon != null) {
            favoriteIcon.setColor(style.general.activeColor())
            ViewService.changeViewMargins(favoriteIcon, favoriteIconMargins())
            ViewService.changeViewSize(imageView, coverSize())
        }
    }

    protected open fun favoriteIconMargins(): Rect {
        return Rect()
    }

    protected open fun coverSize(): Size {
        return Size()
    }

    /**
     * Chooses the title's line count from its measured width, and pads compensateView's bottom by
     * the height one extra line would add, so one-line and two-line titles take the same space.
     * Example: if a digit measures 20 px tall and fontSpacing is 24, one line is 20, two lines are
     * 20 + 23 = 43, and a one-line title gets a 23 px bottom margin.
     */
    protected fun restrainTitleLabel(titleLabelId: Int, compensateViewId: Int, width: Int) {

        val titleLabel = findViewById<TextView>(titleLabelId)
        val compensateView = findViewById<View>(compensateViewId)

        val oneLineLabelHeight = getTextSize("0", titleLabel).height
        val twoLinesLabelHeight = getTextSize("0\n0", titleLabel).height
        val width1 = getTextSize(titleLabel.text.toString(), titleLabel).width

        if (width1 > width) {
            titleLabel.setLines(2)
            ViewService.changeViewMargins(compensateView, Rect(0, 0, 0, 0))
        } else {
            titleLabel.setLines(1)
            ViewService.changeViewMargins(
                compensateView, Rect(0, 0, 0, twoLinesLabelHeight - oneLineLabelHeight)
            )
        }
    }

    protected fun getTextSize(text: String, label: TextView): Size {
        return getTextSize(text, label.typeface, label.textSize)
    }

    /**
     * Splits the text at each newline and measures every piece; width is the widest piece, height
     * is the last piece's bounds height plus the accumulated line offsets, floored. Empty text
     * gives a zero Size.
     */
    protected fun getTextSize(text: String, font: Typeface, textSize: Float): Size {

        val paint = Paint()
        paint.textSize = textSize
        paint.typeface = font

        val output = Size()
        var text1 = text
        var linesOffset = 0f
        while (text1.isNotEmpty()) {

            var line = text1
            var separatorIndex = text1.indexOf("\n")
            if (separatorIndex >= 0) {
                line = text1.substring(0, separatorIndex)
                separatorIndex++

                text1 = text1.substring(separatorIndex)
            } else {
                text1 = ""
            }

            val bounds = Rect()
            paint.getTextBounds(line, 0, line.length, bounds)

            // The offset is added only once an earlier line has set a nonzero height, so the first
            // line adds none.
            if (output.height > 0) {
                linesOffset += paint.fontSpacing - 1
            }
            output.width = max(output.width, bounds.width())
            // Height is overwritten, not summed; line spacing comes only from linesOffset.
            output.height = bounds.height()
        }
        output.height += floor(linesOffset).toInt()

        return output

    }

}
