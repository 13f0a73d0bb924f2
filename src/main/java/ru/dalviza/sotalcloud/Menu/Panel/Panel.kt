/*
 * Base for visual elements that wrap a view of type ViewType. size returns a cached size when one
 * is held, and otherwise measures the view through ViewService on each read.
 */
package ru.dalviza.sotalcloud.Menu.Panel

import android.content.Context
import android.view.View

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Style.ViewService

open class Panel<ViewType : View> protected constructor(context: Context, view: ViewType) : VisualElement<ViewType>(context, view) {
    private var cachedSize: Size? = null

    val size: Size
        get() {
            val cachedSize = cachedSize
            return cachedSize ?: return ViewService.getViewSize(view)
        }
}
