/*
 * Shows a search panel followed by result panels grouped by asset type. A search action from the
 * panel runs the search on the main dispatcher while the screen is blocked. It then rebuilds the
 * panels from the results and prepares each one in turn before unblocking. Any failure unblocks
 * the screen and shows the error.
 */
package ru.dalviza.sotalcloud.Menu.Module.Search

import android.content.Context

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.dalviza.sotalcloud.Menu.Module.ComplexModule
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItemBuilder
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.CollectionPanel
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.api.Asset

class SearchModule(context: Context) : ComplexModule(context) {
    internal val searchPanel = SearchPanel(context)

    init {
        searchPanel.setSearchAction(Runnable {
            updateSearchResult()
            delegate.hideKeyboard()
        })
        // Starts with only the search panel, since an empty list yields no result panels.
        updatePanels(mutableListOf())
    }

    private fun updateSearchResult() = GlobalScope.launch(Dispatchers.Main) {
        delegate.blockScreen()
        // On failure the screen is unblocked and the panels are left as they were.
        val assetList = try {
            searchPanel.search()
        } catch (e: Exception) {
            delegate.unblockScreen()
            delegate.showError(e)
            return@launch
        }
        updatePanels(assetList)
        var completable = Completable.complete()
        // The prepare calls run in sequence, each after the last finishes. With no panel list the
        // chain completes at once.
        panelList?.forEach { completable = completable.andThen(it.prepare()) }
        completable.subscribe({ delegate.unblockScreen() }, { delegate.unblockScreen(); delegate.showError(it) })
    }

    internal fun updatePanels(assetList: List<Asset>) {
        setPanels(generatePanels(assetList))
    }

    /**
     * Order is always search panel, then movies and series, then channels. Empty groups are
     * skipped. Results [movie, channel, episode] give three panels, and "episode" is dropped.
     */
    private fun generatePanels(assetList: List<Asset>): List<Panel<*>> {
        val panels = mutableListOf<Panel<*>>()
        panels.add(searchPanel)

        val movieList = getMovieList(assetList)
        if (!movieList.isEmpty()) {
            panels.add(generatePanel(movieList))
        }
        val channelList = getChannelList(assetList)
        if (!channelList.isEmpty()) {
            panels.add(generatePanel(channelList))
        }
        return panels
    }

    private fun getMovieList(assetList: List<Asset>): List<Asset> {
        val movieList = mutableListOf<Asset>()
        for (asset in assetList) {
            if (asset.type == "movie" || asset.type == "series") {
                movieList.add(asset)
            }
        }
        return movieList
    }

    private fun getChannelList(assetList: List<Asset>): List<Asset> {
        val channelList = mutableListOf<Asset>()
        for (asset in assetList) {
            if (asset.type == "channel") {
                channelList.add(asset)
            }
        }
        return channelList
    }

    /**
     * Assets the builder cannot turn into an item are skipped. Items are built now, and the data
     * producer returns nothing.
     */
    private fun generatePanel(assetList: List<Asset>): Panel<*> {
        val builder = PanelItemBuilder(context)
        val itemList = mutableListOf<PanelItem<*>>()
        assetList.forEach {
            builder.create(it)?.let { item ->
                itemList.add(item)
            }
        }
        return CollectionPanel.base(
            context = context,
            dataProducer = { listOf<Any>() },
            itemProducer = { itemList }
        )
    }

    /**
     * No additional button title is given for search.
     */
    override fun additionalButtonTitle(): String? = null
}
