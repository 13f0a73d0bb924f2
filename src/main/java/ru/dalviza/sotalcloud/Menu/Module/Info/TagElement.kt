/*
 * A small styled text tag, such as a genre name, wrapped around a TextView. Every constructor
 * except the primary one creates its own TextView, and the Genre constructor also fills in the
 * genre name. updateViewStyle applies the tag background, text colour, label styling, equal
 * padding on all sides and right and bottom margins.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.graphics.Rect
import android.widget.TextView

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.api.Genre

class TagElement(context: Context, private val textView: TextView) : VisualElement<TextView>(context, textView) {

    constructor(context: Context) : this(context, TextView(context))

    constructor(context: Context, genre: Genre): this(context, TextView(context)) {
        setGenre(genre)
    }

    override fun updateViewStyle() {
        textView.background = style.itemInfo.tagDrawable()
        // When AppDecisionConfig.forceAndroidResBackgroundColors is true, the colour comes from
        // the mainTextColor resource instead of the style.
        val textColor =
            if (AppDecisionConfig.forceAndroidResBackgroundColors) context.resources.getColor(R.color.mainTextColor)
            else style.general.primaryTextColor()
        textView.setTextColor(textColor)
        style.itemInfo.updateTagLabel(context ,textView)
        textView.setPadding(style.itemInfo.tagPadding(), style.itemInfo.tagPadding(), style.itemInfo.tagPadding(), style.itemInfo.tagPadding())

        // Rect is left, top, right, bottom, so tagRightMargin becomes both the right and the
        // bottom margin and spaces tags apart sideways and between rows.
        changeViewMargins(view, Rect(0, 0, style.itemInfo.tagRightMargin(), style.itemInfo.tagRightMargin()))
    }

    fun setGenre(genre: Genre) {
        textView.text = genre.name
    }

    fun setText(text: String) {
        textView.text = text
    }
}
