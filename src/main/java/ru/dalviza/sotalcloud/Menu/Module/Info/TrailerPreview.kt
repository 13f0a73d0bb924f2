/*
 * Trailer preview tile showing a preview image with a play icon and a title label, sized, spaced
 * and coloured from the current style's item info settings. With TV focus it paints the selection
 * background from RemoteDeviceService, and the Center key is turned into a click on the root view,
 * so whatever click listener is set on that view handles both touch and remote.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.widget.TextView
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService.Key
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Resource

class TrailerPreview internal constructor(context: Context) : VisualElement<BaseLayoutView>(context, BaseLayoutView(context, R.layout.movie_trailer_preview)) {
    /**
     * Looks up the preview image view on each call and hands it the resource.
     */
    fun setPreviewResource(resource: Resource) {
        view.findViewById<NetImageView>(R.id.preview_view).apply {
            setResource(resource)
        }
    }

    /**
     * Super runs first so base styling is applied before the item-specific sizes, title styling,
     * title top margin and the play icon tint in the general active colour.
     */
    override fun updateViewStyle() {
        super.updateViewStyle()

        changeViewSize(R.id.preview_view, style.itemInfo.trailerImageSize())
        changeViewSize(R.id.trailer_play_icon, style.itemInfo.trailerPlayIconSize())

        view.findViewById<TextView>(R.id.trailer_description_label).apply {
            style.itemInfo.updateTrailerTitleLabel(this@TrailerPreview.context, this)
            changeViewMargins(this, Rect(0, style.itemInfo.trailerTitleTopMargin(), 0, 0))
        }

        view.findViewById<ColorImageView>(R.id.trailer_play_icon).apply {
            setColor(style.general.activeColor())
        }
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        view.background = RemoteDeviceService.selectionBackground(style)
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        // Clearing the background removes the highlight set in enableTVSelection.
        view.background = null
    }

    /**
     * Only Center is consumed; every other key returns false so it can be handled elsewhere.
     */
    override fun handleRemoteKey(key: Key, keyCode: Int, event: KeyEvent) : Boolean {
        when (key) {
            Key.Center -> {
                view.callOnClick()
                return true
            }
            else -> {}
        }
        return false
    }
}
