/*
 * Plays live channels on top of CastLabsPlayerModule, wiring the control panel, the channel
 * browser and the switch panel so that each change of channel leads to play(). The browser reports
 * the active, next and previous channels through its delegate. The next and previous channels are
 * cached in fields, and the switch panel's buttons hand them back to browser.setActiveChannel.
 * play() asks for a parental PIN on blocked channels, blocks the screen, stops current playback,
 * resolves the stream URL on the IO dispatcher and starts it. prepare() chains the first play()
 * after the base preparation.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.content.Context

import io.reactivex.Completable

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Module.Info.Channel.ChannelBrowser
import ru.dalviza.sotalcloud.Menu.Module.Settings.CheckPinAlert
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.CancelError
import ru.dalviza.sotalcloud.api.Asset

class CastLabsChannelPlayerModule(context: Context,
                                  private var currentChannel: Asset,
                                  private val browser: ChannelBrowser = ChannelBrowser(context)) : CastLabsPlayerModule(context, browser) {
    private val app = context.applicationContext as SotalcloudApplication

    /**
     * Set only by the browser delegate; null hides the matching switch button and makes that move
     * do nothing.
     */
    private var nextChannel: Asset? = null
    private var prevChannel: Asset? = null

    init {
        player.controlPanel.setMode(PlayerControlsPanel.MODE_LIVE)
        player.controlPanel.setOnFavorListener {
            // The flag and icon change at once, before the request runs; a failed request reverts
            // them.
            if (currentChannel.favorite) {
                currentChannel.favorite = false
                player.controlPanel.setFavorite(false)
                sendFavorite(currentChannel, false) { currentChannel }
            } else {
                currentChannel.favorite = true
                player.controlPanel.setFavorite(true)
                sendFavorite(currentChannel, true) { currentChannel }
            }
        }
        player.controlPanel.setFavorite(currentChannel.favorite)

        browser.browserDelegate = object: ChannelBrowser.Delegate {
            override fun changeActiveChannel(channel: Asset) {
                hideTopBarPanel()
                currentChannel = channel
                // The favourite icon follows currentChannel, so it is refreshed on every switch;
                // play() errors are shown here, not passed on.
                player.controlPanel.setFavorite(currentChannel.favorite)
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        play()
                    } catch (error: Exception) {
                        showError(error.localizedMessage)
                    }
                }
            }

            override fun changeNextChannel(ch: Asset?) {
                nextChannel = ch
                if (ch != null) {
                    player.switchPanel.showNextAssetResource(ch.getPoster())
                }
                else {
                    player.switchPanel.hideNextAssetButton()
                }
            }

            override fun changePreviousChannel(ch: Asset?) {
                prevChannel = ch
                if (ch == null) {
                    player.switchPanel.hidePreviousAssetButton()
                } else {
                    player.switchPanel.showPreviousAssetResource(ch.getPoster())
                }
            }
        }

        // Both buttons start hidden until the browser reports neighbouring channels.
        player.switchPanel.hideNextAssetButton()
        player.switchPanel.hidePreviousAssetButton()
        player.switchPanel.delegate = object : PlayerSwitchPanel.Delegate {
            override fun moveToPreviousAsset() {
                // Copied to a local so the null check and the call see the same value of the
                // mutable field.
                val ch = prevChannel
                if (ch != null) {
                    browser.setActiveChannel(ch)
                }
            }

            override fun moveToNextAsset() {
                val ch = nextChannel
                if (ch != null) {
                    browser.setActiveChannel(ch)
                }
            }
        }
    }

    override fun prepare(): Completable {
        // Playback starts only after the base preparation completes; a dismissed PIN prompt
        // becomes CancelError, while other failures are shown to the user.
        return super.prepare().andThen(
            Completable.create { c ->
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        play()
                    } catch (error: ParentalControlAborted) {
                        c.onError(CancelError())
                    } catch (error: Exception) {
                        showError(error.localizedMessage)
                    }
                    c.onComplete()
                }
            }
        )
    }

    suspend fun play() {
        if (currentChannel.blocked) {
            // The prompt repeats until the server accepts the PIN; dismissing it throws
            // ParentalControlAborted and leaves the loop.
            do {
                val pinOk = parentalCheck()
            } while (!pinOk)
        }

        // The finally block unblocks the screen on every exit, including the early return and any
        // exception from stop, getStream or the URL lookup.
        delegate.blockScreen()
        try {
            stop()
            val res = currentChannel.getStream()
            // With no stream the old playback is already stopped, so the player stays idle.
            if (res == null) {
                return
            }
            val playbackURL = withContext(Dispatchers.IO) {
                app.api.getAssetResourceURL(currentChannel, res)
            }
            play(playbackURL, currentChannel.name)
        } finally {
            delegate.unblockScreen()
        }
    }

    private suspend fun parentalCheck(): Boolean {
        // Suspends until the alert reports; a null code means the user dismissed it.
        val code = suspendCoroutine<String?> { continuation ->
            CheckPinAlert(context).showPinRequestAlert(object : CheckPinAlert.Action {
                override fun alertAction(code: String?) {
                    continuation.resume(code)
                }
            })
        }
        if (code == null) {
            throw ParentalControlAborted()
        }
        // Verified on the IO dispatcher; a false result makes play() ask again.
        return withContext(Dispatchers.IO) {
            app.api.checkParentalControlPin(code)
        }
    }
}
