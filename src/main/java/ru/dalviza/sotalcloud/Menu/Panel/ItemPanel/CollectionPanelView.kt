/*
 * A panel layout that overlays marker views on the item views inside its collection container.
 * Markers are registered per item with addMarkerForItem and dropped with clearMarkers. On every
 * layout pass, each marker is moved to its item's position relative to this panel. Style updates
 * set the container's margins: the horizontal ones always come from the block style, and the
 * vertical ones depend on the Type fixed at construction. The companion factories build one
 * instance of each type.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Style.ViewService

class CollectionPanelView(context: Context, private val type: Type) : BaseLayoutView(context, R.layout.panel_collection_list) {

    enum class Type {
        Base,
        MyTVList
    }

    val contentView = findViewById<View>(R.id.collection_container) as ViewGroup

    /**
     * Maps each item view to its marker. Since put replaces an existing key, only one marker per
     * item view stays in the map.
     */
    private val markerList = HashMap<View, PanelItemMarker>()

    public fun clearMarkers() {
        // Markers are detached from this view before the map is emptied, so none stay laid out
        // after clearing.
        markerList.values.forEach { removeView(it) }
        markerList.clear()
    }

    public fun addMarkerForItem(markerView: PanelItemMarker, itemView: View) {
        markerList.put(itemView, markerView)
        addView(markerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The parent lays out its children first, so item views hold their final screen positions
        // before the markers are measured against them.
        super.onLayout(changed, left, top, right, bottom)
        val containerLocation = IntArray(2)
        getLocationOnScreen(containerLocation)

        // Each marker is placed at its item's position relative to this panel
        markerList.keys.forEach { itemView ->
            val marker = markerList[itemView]
            val markerLocation = IntArray(2)
            itemView.getLocationOnScreen(markerLocation)
            // Index 0 is x and index 1 is y.
            val offsetX = markerLocation[0] - containerLocation[0]
            // For example, a panel at screen (100, 50) and an item at (340, 210) give the marker
            // an offset of (240, 160).
            val offsetY = markerLocation[1] - containerLocation[1]
            // Values come only from put with a non-null marker, so the lookup by an existing key
            // is not null. The item's height is passed along with the offset.
            marker!!.layout(offsetX, offsetY, itemView.height)
        }
    }

    override fun updateStyle() {
        super.updateStyle()

        // The Rect only carries four margin values for changeViewMargins.
        val padding = Rect()
        padding.left = style.block.leftMargin()
        padding.right = style.block.rightMargin()
        // Base takes its vertical margins from the grid style, and MyTVList takes them from the
        // myTV listing style.
        when (type) {
            Type.Base -> {
                padding.top = style.grid.topMargin()
                padding.bottom = style.grid.bottomMargin()
            }
            Type.MyTVList -> {
                padding.top = style.myTV.listingTopMargin()
                padding.bottom = style.myTV.listingBottomMargin()
            }
        }
        // The margins go on contentView, not on this panel, so the markers' coordinate space stays
        // the panel itself.
        ViewService.changeViewMargins(contentView, padding)
    }

    companion object {
        fun baseView(context: Context) = CollectionPanelView(context, Type.Base)
        fun myTVView(context: Context) = CollectionPanelView(context, Type.MyTVList)
    }
}
