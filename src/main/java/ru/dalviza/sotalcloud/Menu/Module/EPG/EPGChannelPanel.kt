/*
 * Shows a vertical list of channel covers for the program guide. setChannelList rebuilds the child
 * elements, the view's channel rows and the cover list together, and that cover list is also the
 * remote-control selection list. Up and Down keys that the base class leaves unhandled move the
 * selection. Each selection change asks the subclass to scroll so that the selected cover's span
 * from top to bottom is visible.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.content.Context
import android.view.KeyEvent
import android.view.View

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCover
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset

abstract class EPGChannelPanel protected constructor(context: Context) : VisualElement<EPGChannelPanelView>(context, EPGChannelPanelView(context)) {
    /**
     * Holds the covers in the same order as the given channel list and is returned by
     * selectionList, so it must stay in step with the children and the view rows.
     */
    private val coverList = ArrayList<VisualElement<*>>()

    fun setChannelList(channelList: List<Asset>) {
        // All three collections are cleared before the rebuild, so an empty channel list leaves
        // the panel with no covers at all.
        removeAllChildren()
        coverList.clear()
        view.removeAllChannelViews()

        for (asset in channelList) {
            val cover = ChannelCover.createEPGCover(context, asset)
            addChild(cover)
            view.addChannelView(cover.view)
            coverList.add(cover)
        }
    }

    fun itemViewList(): List<View> {
        return view.itemViewList()
    }

    override fun selectionList(): List<VisualElement<*>>? {
        return coverList
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base class handles the key first, and Up or Down only step through the covers when
        // it declines.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }

        when (key) {
            RemoteDeviceService.Key.Up -> return selectPrevious()
            RemoteDeviceService.Key.Down -> return selectNext()
            else -> {}
        }

        return false
    }

    override fun changeTVSelection(selection: VisualElement<*>?) {
        super.changeTVSelection(selection)

        // A null selection causes no scrolling.
        if (selection != null) {
            val top = selection.view.top
            showVerticalRange(top, selection.view.bottom)
        }
    }

    /**
     * Receives the selected cover's top and bottom edges, which View.top and View.bottom give in
     * pixels relative to the parent.
     */
    internal abstract fun showVerticalRange(from: Int, to: Int)
}
