/*
 * Holds the season buttons in a row, marks one as selected, and lets the Left and Right keys move
 * among them.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService

class SeriesBrowserPanel(
    context: Context,
    view: ViewGroup
) : VisualElement<ViewGroup>(context, view) {

    private val itemList = ArrayList<SeasonNavigationButton>()

    // Base
    fun addItem(item: SeasonNavigationButton) {
        // itemList keeps the order in which buttons were added, and EpisodeBrowser relies on that
        // order for index-based selection.
        itemList.add(item)
        addChild(item)
        view.addView(item.view)
    }

    fun selectItem(item: SeasonNavigationButton) {
        // Compares by identity, so only the given button can end up marked and the rest are
        // cleared.
        for (button in itemList) {
            button.changeSelection(button === item)
        }
    }

    fun selectItem(index: Int) {
        // An index past the end, as happens with no seasons, leaves every button unmarked.
        for ((i, button) in itemList.withIndex()) {
            button.changeSelection(i == index)
        }
    }

    // Element
    override fun selectionList(): List<VisualElement<*>> {
        return itemList
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        if (super.handleRemoteKey(key, keyCode, event)) return true
        when (key) {
            RemoteDeviceService.Key.Left -> return selectPrevious()
            RemoteDeviceService.Key.Right -> return selectNext()
            else -> return false
        }
    }
}
