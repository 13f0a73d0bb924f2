/*
 * Builds the main menu as a grid of tiles and moves a remote-control selection over it. Home,
 * Favorites and Records are always added; Channels and EPG only when the application reports live
 * content, and Movies only when it reports movies. Each tile click opens its module as the stack
 * root. The sign-out and settings buttons sit below the grid, and two flags record when one of
 * them holds the selection instead of a tile. Key handling changes the index or flags and then
 * redraws the highlight through one shared method.
 */
package ru.dalviza.sotalcloud.Menu.Module.MainMenu

import android.content.Context
import android.view.KeyEvent
import android.view.View
import androidx.annotation.DrawableRes
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService

class MainMenuModule(context: Context) : Module<MainMenuView>(context, MainMenuView(context)) {
    /**
     * Number of tiles added so far; Right and Down use it so the selection never goes past the
     * last tile.
     */
    private var itemCount = 0
    /**
     * Tile index in insertion order (row = index / 3, column = index % 3); it is left unchanged
     * while a button is focused, so Up returns to the tile the selection left.
     */
    private var selectionIndex = 0
    /**
     * At most one of this flag and the next is true; when either is set, the selection is on that
     * button rather than on the grid.
     */
    private var isSignOutSelected = false
    private var isSettingsSelected = false
    private val app: SotalcloudApplication

    init {
        app = SotalcloudApplication.instance
        addItem(ItemInfo(R.drawable.home, ModuleType.Home), "menu_home")
        // With no live channels and no movies only three tiles remain: Home, Favorites and
        // Records.
        if(app.liveCount > 0) {
            addItem(ItemInfo(R.drawable.tvchannels, ModuleType.Channels), "menu_channels")
            addItem(ItemInfo(R.drawable.tvguide, ModuleType.EPG), "menu_epg")
        }
        if(app.movieCount > 0) {
            addItem(ItemInfo(R.drawable.movies, ModuleType.MovieScreen), "menu_movies")
        }
        addItem(ItemInfo(R.drawable.favorites, ModuleType.Favorites), "menu_favorites")
        addItem(ItemInfo(R.drawable.records, ModuleType.Records), "menu_records")
        initButtons()
    }

    private fun addItem(info: ItemInfo, title: String) {
        // Tiles open their module with the Root stack type, while Settings is pushed with Stack.
        view.createItem(info.icon,title, Runnable { delegate.addModule(info.type, ModuleDelegate.StackType.Root)})
        itemCount++
    }

    override fun updateTitle(title: TopBarTitle) {
        title.setLogo(R.drawable.main_logo)
    }

    private fun initButtons() {
        view.signOutButton.setOnClickListener { _: View -> delegate.logout() }
        view.settingsButton.setOnClickListener { _: View -> delegate.addModule(ModuleType.Settings, ModuleDelegate.StackType.Stack)}
    }

    private fun updateSelection() {
        // The grid highlight is cleared first so only the button appears selected.
        if (isSignOutSelected) {
            view.deselectItems()
            view.selectSignOut()
        }
        else if (isSettingsSelected) {
            view.deselectItems()
            view.selectSettings()
        }
        else
            view.selectItem(selectionIndex)
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        updateSelection()
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        view.deselectItems()
    }

    // Menu items form a grid of three columns; sign out and settings sit below it
    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base class gets the first chance at every key.
        if(super.handleRemoteKey(key, keyCode, event))
            return true
        when (key) {
            RemoteDeviceService.Key.Left -> {
                // Sign out is the leftmost button, so Left there is left unhandled for the caller.
                if(isSignOutSelected)
                    return false
                if(isSettingsSelected) {
                    isSignOutSelected = true
                    isSettingsSelected = false
                    updateSelection()
                    return true
                }
                // Only columns 1 and 2 can move left; from column 0 the key is not consumed.
                if(selectionIndex % 3 > 0) {
                    selectionIndex--
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Up -> {
                if(isSignOutSelected || isSettingsSelected) {
                    isSignOutSelected = false
                    isSettingsSelected = false
                    updateSelection()
                    return true
                }
                // Moves up one row, e.g. index 4 becomes 1; first-row tiles fall through and
                // return false.
                if(selectionIndex > 2) {
                    selectionIndex -= 3
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Right -> {
                if(isSettingsSelected)
                    return false
                if(isSignOutSelected) {
                    isSignOutSelected = false
                    isSettingsSelected = true
                    updateSelection()
                    return true
                }
                // With 5 tiles, index 4 is in column 1 but index 5 does not exist, so Right is not
                // consumed.
                if(selectionIndex % 3 < 2 && selectionIndex + 1 < itemCount) {
                    selectionIndex++
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Down -> {
                // With 5 tiles, index 1 moves to 4, but index 2 has no tile below and goes to sign
                // out instead.
                if (selectionIndex + 3 < itemCount) {
                    selectionIndex += 3
                    updateSelection()
                    return true
                }
                else if(!isSignOutSelected && !isSettingsSelected) {
                    isSignOutSelected = true
                    updateSelection()
                    return true
                }
            }
            RemoteDeviceService.Key.Center -> {
                if(isSignOutSelected)
                    view.signOutButton.callOnClick()
                else if(isSettingsSelected)
                    view.settingsButton.callOnClick()
                else
                    view.clickOnItem(selectionIndex)
                // Center is always consumed, whichever element is selected.
                return true
            }
            else -> { }
        }
        return false
    }

    private inner class ItemInfo(@param:DrawableRes internal val icon: Int, internal val type: ModuleType)
}
