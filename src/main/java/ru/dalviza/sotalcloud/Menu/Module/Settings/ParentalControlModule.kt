/*
 * Shows the channel list for parental control and lets the user block or unblock channels and
 * change or disable the PIN. prepare loads channel assets, ordered by lcn and expanded with their
 * blocked state, then hands them to the view. Each channel selection calls the api on the IO
 * dispatcher and then refreshes the list on the main thread. PIN actions go through CheckPinAlert
 * and ParentalControlRequest, with the screen blocked through the delegate while a request runs.
 * The base Module sees remote keys first; after that they move or activate the view's selection.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings

import android.content.Context
import android.view.KeyEvent
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.Net.ParentalControlRequest
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.EmptyExpansion
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Resource
import ru.dalviza.sotalcloud.api.Sorter

class ParentalControlModule (context: Context): Module<ParentalControlModuleView>(context, ParentalControlModuleView(context)) {
    internal val app = context.applicationContext as SotalcloudApplication

    init {
        // Toggles the blocked state of the selected channel
        view.setChannelSelectedListener { position, channel ->
            GlobalScope.launch(Dispatchers.Main) {
                // The choice depends on the local blocked flag. If the api call fails, the flag
                // stays as it was, the error is shown, and the list is still refreshed.
                if (channel.blocked) {
                    removeChannel(channel)
                } else {
                    addChannel(channel)
                }
                // This runs after the suspend call returns on Main, so the row redraws with the
                // updated flag.
                view.adapter.notifyDataSetChanged()
            }
        }
    }

    internal suspend fun addChannel(channel: Asset) {
        try {
            withContext(Dispatchers.IO) {
                app.api.addToBlocked(channel.id)
            }
            // The flag is set only when the IO call returns without throwing. A failed call leaves
            // it unchanged.
            channel.blocked = true
        } catch (exc: Exception) {
            delegate.showError(exc)
        }
    }

    internal suspend fun removeChannel(channel: Asset) {
        try {
            withContext(Dispatchers.IO) {
                app.api.removeFromBlocked(channel.id)
            }
            channel.blocked = false
        } catch (exc: Exception) {
            delegate.showError(exc)
        }
    }

    private val request = ParentalControlRequest()

    override fun updateTitle(title: TopBarTitle) {
        title.setTitle("")
    }

    /**
     * The emitter completes only after the view has the list and the adapter has been notified.
     * Any exception from the request or the view ends the Completable with that error.
     */
    override fun prepare(): Completable {
        return Completable.create {
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val channelList = withContext(Dispatchers.IO) {
                        app.api.getAssetList(AssetRequest(
                            type = Filter.eq("channel"),
                            expand = Asset.Expansion(
                                resources = Resource.Expansion(url = true),
                                blocked = EmptyExpansion()
                            ),
                            order = listOf(Sorter("lcn"))))
                    }
                    view.setChannelList(channelList)
                    view.adapter.notifyDataSetChanged()
                    it.onComplete()
                } catch (exc: Exception) {
                    it.onError(exc)
                }
            }
        }
    }

    override fun additionalButtonTitle(): String? {
        return LocaleService.shared.getCurrentLocale(context).value("settings_parental_control_change_pin_button")
    }

    override fun additionalButtonAction() {
        val alert = CheckPinAlert(context)
        alert.showPinRequestAlert(object : CheckPinAlert.Action {
            override fun alertAction(s: String?) {
                // A null result returns before blockScreen, so no unblock is needed on this path.
                if (s == null) return
                delegate.blockScreen()
                // An empty PIN disables parental control, a 4-digit one replaces the PIN
                when (s.length){
                    0 -> disableParentalControl()
                    // Any other length unblocks the screen that was just blocked. For example,
                    // "12345" has length 5, so the screen is unblocked and the invalid PIN error
                    // is shown.
                    4 -> changePinCode(s)
                    else -> { delegate.unblockScreen(); alert.showInvalidPinError() }
                }
            }
        })
    }

    private fun disableParentalControl() {
        // On success the screen is unblocked. A failure is passed to delegate.showError.
        request.disableParentalControl().subscribe(
            Action {
                delegate.unblockScreen()
            },
            Consumer {
                delegate.showError(it)
            }
        )
    }

    private fun changePinCode(pinCode: String) {
        // A fresh alert shows the result. Both outcomes unblock the screen before showing their
        // message.
        val alert = CheckPinAlert(context)
        request.changePinCode(pinCode).subscribe(
            Action {
                delegate.unblockScreen()
                alert.showChangePinMessage()
            },
            Consumer {
                delegate.unblockScreen()
                alert.showChangePinError()
            }
        )
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        view.showSelection()
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        view.hideSelection()
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // Up and Down return the view's own result, Center is always consumed, and every other key
        // returns false so the caller can handle it.
        if(super.handleRemoteKey(key, keyCode, event)) return true
        return when (key) {
            RemoteDeviceService.Key.Up -> view.selectPrevious()
            RemoteDeviceService.Key.Down -> view.selectNext()
            RemoteDeviceService.Key.Center -> {
                view.activeSelection()
                true
            }
            else -> false
        }
    }
}
