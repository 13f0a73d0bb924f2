/*
 * Lays out panel items in a container and puts a marker view before each item that starts a new
 * run of marker values. Arrow keys move the TV selection by geometry. setItemList rebuilds the
 * markers after the parent refreshes the items, and marker views are pooled in markerList and
 * reused by position. For an arrow key, one of the four find methods picks the target by comparing
 * view edges, then the parent's Left or Right handling is repeated until the selection reaches it.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.view.KeyEvent
import android.view.View
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.Style.StyleService

class CollectionPanel(context: Context, dataProducer: (SotalcloudApplication) -> List<Any>, itemProducer: (List<Any>) -> List<PanelItem<*>>, view: CollectionPanelView):
        ItemListPanel<CollectionPanelView>(context, view, dataProducer, itemProducer) {
    /**
     * Pool of marker views, grown on demand and only ever appended to; unused ones are hidden
     * rather than dropped.
     */
    private val markerList = mutableListOf<PanelItemMarker>()

    companion object {
        fun base(context: Context, dataProducer: (SotalcloudApplication) -> List<Any>, itemProducer: (List<Any>) -> List<PanelItem<*>>): CollectionPanel {
            return CollectionPanel(context, dataProducer, itemProducer, CollectionPanelView.baseView(context))
        }

        fun myTV(context: Context, dataProducer: (SotalcloudApplication) -> List<Any>, itemProducer: (List<Any>) -> List<PanelItem<*>>): CollectionPanel {
            return CollectionPanel(context, dataProducer, itemProducer, CollectionPanelView.myTVView(context))
        }
    }

    /**
     * Null when nothing is selected or the selection is not in the current list, which makes each
     * find method return null.
     */
    private fun getSelectionIndex(): Int? {
        if (tvSelection == null || !itemList.contains(tvSelection!!)) { return null }

        return itemList.indexOf(tvSelection)
    }

    override fun clearContainer() {
        view.contentView.removeAllViews()
    }

    /**
     * Appends item views in list order, which the find methods rely on when they walk through
     * indices.
     */
    override fun updateItemContainer() {
        for (item in itemList) {
            view.contentView.addView(item.view)
        }
    }

    override fun setItemList(itemList: List<PanelItem<*>>) {
        super.setItemList(itemList)

        updateMarkers()
    }

    /**
     * Markers are styled here as well as at creation in getMarker, so pooled markers follow a
     * style change.
     */
    override fun setStyle(style: StyleService) {
        super.setStyle(style)

        for (it in markerList) {
            it.setStyle(style)
        }
    }

    /**
     * Only a change from the last non-null marker starts a new marker. Values A, A, B, A place
     * markers on items 0, 2 and 3. Values A, null, A place one on item 0 only, since null leaves
     * latestMarker unchanged.
     */
    private fun updateMarkers() {
        // Hides every pooled marker first; getMarker makes the reused ones visible again.
        hideMarkers()

        var latestMarker: String? = null
        var markerIndex = 0

        for (item in itemList) {
            val marker = item.markerValue()

            if (marker != null && marker != latestMarker) {
                latestMarker = marker

                item.layoutMarker(true)

                val markerView = getMarker(markerIndex)
                markerView.setMarkerValue(marker)
                view.addMarkerForItem(markerView, item.view)

                markerIndex += 1
            } else {
                item.layoutMarker(false)
            }
        }
    }

    private fun hideMarkers() {
        for (it in markerList) { it.setVisibility(View.GONE) }

        view.clearMarkers()
    }

    /**
     * updateMarkers asks for indices 0, 1, 2 in order, so a newly created marker always lands at
     * the requested index.
     */
    private fun getMarker(index: Int): PanelItemMarker {
        if (markerList.size > index) {
            val marker = markerList[index]
            marker.setVisibility(View.VISIBLE)
            return marker
        }

        val marker = PanelItemMarker(context)
        marker.setStyle(style)
        markerList.add(marker)
        return marker
    }

    /**
     * Up and Down targets lie earlier or later in the list, so they are reached by stepping with
     * Left or Right respectively; leftKey holds the stepping key for every direction.
     */
    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        val item: VisualElement<*>?
        val leftKey: RemoteDeviceService.Key
        when (key) {
            RemoteDeviceService.Key.Up -> { item = findTopSelection(); leftKey = RemoteDeviceService.Key.Left }
            RemoteDeviceService.Key.Left -> { item = findLeftSelection(); leftKey = RemoteDeviceService.Key.Left }
            RemoteDeviceService.Key.Down -> { item = findBottomSelection(); leftKey = RemoteDeviceService.Key.Right }
            RemoteDeviceService.Key.Right -> { item = findRightSelection(); leftKey = RemoteDeviceService.Key.Right }
            else -> return super.handleRemoteKey(key, keyCode, event)
        }

        if (item != null) {
            // Step the selection one item at a time until the target is reached
            while (tvSelection != item) {
                val handled = super.handleRemoteKey(leftKey, keyCode, event)
                if (!handled) break
            }
            return true
        } else {
            // With no target in that direction, the key is reported unhandled.
            return false
        }
    }

    /**
     * Walks back through earlier items, stopping at the first one wholly above the selected item's
     * top, and returns the nearest earlier item lying wholly left of it. With the selection's left
     * at 400, an item spanning 100 to 380 in the same row qualifies.
     */
    private fun findLeftSelection(): VisualElement<*>? {
        val selectedItem = tvSelection ?: return null
        val selectionIndex = getSelectionIndex() ?: return null

        var i = selectionIndex
        while (true) {
            i -= 1
            if (i < 0) { break }

            val possibleItem = getItem(i)!!
            val itemView = possibleItem.view

            if (itemView.bottom < selectedItem.view.top) { break }

            if (itemView.right <= selectedItem.view.left) {
                return possibleItem
            }
        }
        return null
    }

    /**
     * Scans all earlier items with no early stop. It returns the nearest one in list order whose
     * bottom is at or above the selection's top and whose horizontal span overlaps it. Spans 0 to
     * 300 and 250 to 600 overlap, since 300 > 250 and 0 < 600.
     */
    private fun findTopSelection(): VisualElement<*>? {
        val selectedItem = tvSelection ?: return null
        val selectionIndex = getSelectionIndex() ?: return null

        var i = selectionIndex
        while (true) {
            i -= 1
            if (i < 0) { break }

            val possibleItem = getItem(i)!!
            val view = possibleItem.view

            if (view.bottom <= selectedItem.view.top) {
                if (view.right > selectedItem.view.left && view.left < selectedItem.view.right) {
                    return possibleItem
                }
            }
        }
        return null
    }

    /**
     * Mirror of findLeftSelection: it walks forward until an item starts below the selected bottom
     * and returns the first item lying wholly right of the selection.
     */
    private fun findRightSelection(): VisualElement<*>? {
        val selectedItem = tvSelection ?: return null
        val selectionIndex = getSelectionIndex() ?: return null

        var i = selectionIndex
        while (true) {
            i += 1
            if (i >= itemList.size) { break }

            val possibleItem = getItem(i)!!
            val view = possibleItem.view

            if (view.top > selectedItem.view.bottom) { break }

            if (view.left >= selectedItem.view.right) {
                return possibleItem
            }
        }
        return null
    }

    /**
     * Mirror of findTopSelection: it scans every later item and returns the first one lying wholly
     * below the selection with an overlapping horizontal span.
     */
    private fun findBottomSelection(): VisualElement<*>? {
        val selectedItem = tvSelection ?: return null
        val selectionIndex = getSelectionIndex() ?: return null

        var i = selectionIndex
        while (true) {
            i += 1
            if (i >= itemList.size) { break }

            val possibleItem = getItem(i)!!
            val view = possibleItem.view

            if (view.top >= selectedItem.view.bottom) {
                if (view.right > selectedItem.view.left && view.left < selectedItem.view.right) {
                    return possibleItem
                }
            }
        }
        return null
    }
}
