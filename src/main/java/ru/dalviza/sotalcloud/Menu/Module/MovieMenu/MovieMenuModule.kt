/*
 * Builds the movie menu with one tile per application category whose extId is one of five known
 * ids, in the order the categories are listed; other categories get no tile. Each tile shows its
 * category name and pushes a custom movie module onto the stack. Remote keys move a selection
 * index over a three-column grid, and every move redraws the highlight through a shared method.
 */
package ru.dalviza.sotalcloud.Menu.Module.MovieMenu

import android.content.Context
import android.view.KeyEvent
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Category

class MovieMenuModule(context: Context) : Module<MovieMenuView>(context, MovieMenuView(context)) {
    private var itemCount = 0
    private var selectionIndex = 0
    private val app: SotalcloudApplication

    init {
        app = context.applicationContext as SotalcloudApplication
        for(category in app.categories) {
            // Unmatched extIds add nothing, so itemCount counts only the matched categories.
            when (category.extId) {
                "movies" -> createItem(ItemInfo(R.drawable.movies, ModuleType.custom("NarMovieModule:movies"), category))
                "tvshows" -> createItem(ItemInfo(R.drawable.movies, ModuleType.custom("NarMovieModule:tvshows"), category))
                "featured" -> createItem(ItemInfo(R.drawable.favorites, ModuleType.custom("NarMovieModule:featured"), category))
                "cartoons" -> createItem(ItemInfo(R.drawable.cartoons, ModuleType.custom("NarMovieModule:cartoons"), category))
                "tvseries" -> createItem(ItemInfo(R.drawable.series, ModuleType.custom("NarMovieModule:tvseries"), category))
            }
        }
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        updateSelection()
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        view.deselectItems()
    }

    private fun createItem(info: ItemInfo) {
        // The tile title comes from the category name, not from the extId.
        view.createItem(info.icon, info.category.name, Runnable { delegate.addModule(info.type, ModuleDelegate.StackType.Stack)})
        view.setStyle(style)
        itemCount++
    }

    override fun updateTitle(title: TopBarTitle) {
        title.setLogo(R.drawable.main_logo)
    }

    // Menu items form a grid of three columns
    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        if(super.handleRemoteKey(key, keyCode, event))
            return true
        when (key) {
            RemoteDeviceService.Key.Left -> {
                // From column 0 Left is not consumed.
                if(selectionIndex % 3 > 0) {
                    selectionIndex--
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Up -> {
                // Moves up one row, e.g. index 5 becomes 2.
                if(selectionIndex > 2) {
                    selectionIndex -= 3
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Right -> {
                // Right in columns 0 and 1 is always consumed; on the last tile the index stays
                // put, e.g. with 4 tiles index 3 remains 3.
                if(selectionIndex % 3 < 2) {
                    if(selectionIndex != itemCount - 1)
                        selectionIndex++
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Down -> {
                // With 5 tiles, index 0 moves to 3, while index 2 has nothing below and returns
                // false.
                if (selectionIndex + 3 < itemCount) {
                    selectionIndex += 3
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Center -> {
                // Center is always consumed and clicks the tile at the current index.
                view.clickOnItem(selectionIndex)
                return true
            }
            else -> { }
        }
        return false
    }

    private fun updateSelection() {
        view.selectItem(selectionIndex)
    }

    /**
     * Keeps the category so the tile can be titled with its name.
     */
    private class ItemInfo(val icon: Int, val type: ModuleType, val category: Category)
}
