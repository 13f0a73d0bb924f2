package ru.dalviza.sotalcloud.Utility.View

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView
import ru.dalviza.sotalcloud.Utility.Data.ImageLoader

/**
 * ImageView whose image is tinted with one colour, and that can load an image link.
 */
class ColorImageView : ImageView {

    /** How a loaded image fills the view (style's gen_bg_mode): "fit", "stretch" or "fill". */
    var mode: String? = null
        set(value) {
            field = value
            when (value?.lowercase()) {
                "fit" -> scaleType = ScaleType.FIT_CENTER
                "stretch" -> scaleType = ScaleType.FIT_XY
                "fill" -> scaleType = ScaleType.CENTER_CROP
            }
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setColor(color: Int) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun setImageLink(context: Context, link: String?) {
        val task = ImageLoader.createTask(this)
        task.link = link
        ImageLoader.load(context, task)
    }
}
