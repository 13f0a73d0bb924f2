/*
 * Shows one season's episodes as a row of covers and tracks which episode is chosen. setSeason
 * rebuilds the row, and addItem wires each cover's click to set selectedEpisode and redraw the
 * borders. The remote's Center key reuses that same click path.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series

import android.content.Context
import android.view.KeyEvent
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Item.EpisodeCover
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset

class EpisodeContainer(
    context: Context,
    view: EpisodeContainerView
) : VisualElement<EpisodeContainerView>(context, view) {

    private var onEpisodeSelectedListener: ((Asset) -> Unit)? = null

    /**
     * Assigning a non-null episode calls the listener every time, even if it equals the current
     * one; setting it to null is silent.
     */
    var selectedEpisode: Asset? = null
        set(value) {
            field = value
            if (value != null) {
                onEpisodeSelectedListener?.invoke(value)
            }
        }

    private val itemList = ArrayList<EpisodeCover>()

    // Base
    private fun addItem(episode: Asset) {
        val episodeCover = EpisodeCover(context, episode)
        // Lets a rebuilt row restore the border when the chosen episode is in the new season; the
        // match uses Asset equality.
        episodeCover.setBorderVisibility(episode == selectedEpisode)
        episodeCover.view.setOnClickListener {
            selectedEpisode = episode
            updateSelection(episodeCover)
        }
        addChild(episodeCover)
        view.addView(episodeCover.view)
        itemList.add(episodeCover)
    }

    // Interface
    fun setSeason(season: Asset) {
        // Both are emptied so that itemList, which also serves as selectionList, holds only the
        // new season's covers.
        view.removeAllViews()
        itemList.clear()
        for (item in season.seasonEpisodes ?: emptyList()) {
            addItem(item)
        }
    }

    fun setOnEpisodeSelectedListener(listener: (Asset) -> Unit) {
        this.onEpisodeSelectedListener = listener
    }

    // Style
    private fun updateSelection(selectedItem: EpisodeCover) {
        for (item in itemList) {
            item.setBorderVisibility(item == selectedItem)
        }
    }

    override fun selectionList(): List<VisualElement<*>> {
        return itemList
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        val selectedElement = tvSelection
        // Center acts like a touch on the focused cover, so selection and borders update through
        // the same click listener.
        if (key == RemoteDeviceService.Key.Center && selectedElement != null) {
            selectedElement.view.callOnClick()
            return true
        }
        if (super.handleRemoteKey(key, keyCode, event)) return true
        when (key) {
            RemoteDeviceService.Key.Left -> return selectPrevious()
            RemoteDeviceService.Key.Right -> return selectNext()
            else -> return false
        }
    }
}
