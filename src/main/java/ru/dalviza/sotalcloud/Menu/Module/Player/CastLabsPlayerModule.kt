/*
 * Wraps a CastLabsPlayer as a screen module that plays streams and links a top-bar title button to
 * an optional panel. The constructor registers the module as the player's delegate, and showing
 * the panel blocks the player. onPause records whether video was playing and where, and onResume
 * restores both after switching to landscape. Remote keys reach the view first while TV selection
 * is on, then the base module. A main-thread handler schedules overlay reloads, retrying at the
 * same delay until the module is active.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Date

import ru.dalviza.sotalcloud.Menu.Assets.BaseAsset
import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset
import ru.dalviza.sotalcloud.Menu.Assets.Channel
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitleButton
import ru.dalviza.sotalcloud.Net.RequestSource
import ru.dalviza.sotalcloud.Net.RequestUtility
import ru.dalviza.sotalcloud.Net.StreamRequest
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset

open class CastLabsPlayerModule(context: Context,
                           private val topBarPanel: VisualElement<*>? = null,
                           val player: CastLabsPlayer = CastLabsPlayer(context),
                           ) : Module<CastLabsPlayer>(context, player), CastLabsPlayer.Delegate{

    /**
     * Captured in onPause and written back in onResume; starts at zero.
     */
    private var resumePosition = 0L
    /**
     * True before any pause, so the first resume plays; afterwards it mirrors isPlayingVideo at
     * the last pause.
     */
    private var playOnResume = true
    /**
     * Gates whether handleRemoteKey offers keys to the view first.
     */
    private var isSelected = false
    /**
     * Bound to the main looper, so updateOverlayRunnable runs on the UI thread.
     */
    private var updateOverlayHandler = Handler(Looper.getMainLooper())
    /**
     * Last delay given to planUpdateByTime; zero stops the runnable from rescheduling itself while
     * inactive.
     */
    private var updateOverlayDelay = 0L;

    override fun getType(): ContentType = ContentType.Player

    /**
     * Stores the favourite state already shown for asset. A failed request puts the old state back
     * on asset, and the button then shows the state of shownAsset, the asset on screen by then.
     */
    protected fun sendFavorite(asset: Asset, favorite: Boolean, shownAsset: () -> Asset = { asset }) {
        val api = (context.applicationContext as SotalcloudApplication).api
        // Launched on GlobalScope, so the request is not cancelled when the module stops; only the
        // rollback switches to the main thread, since it touches the control panel.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (favorite) api.addToFavorites(asset.id) else api.removeFromFavorites(asset.id)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    asset.favorite = !favorite
                    player.controlPanel.setFavorite(shownAsset().favorite)
                }
            }
        }
    }

    /**
     * Placed in the top bar by updateTitle; its delegate is set in init.
     */
    private val topBarButton = TopBarTitleButton(context)

    init {
        // The panel becomes a child of this module, after checkChildFrame(false) is called on it.
        topBarPanel?.apply {
            checkChildFrame(false)
            this@CastLabsPlayerModule.addChild(this)
        }
        // Registers this module as the player's delegate, so player callbacks reach the overrides
        // below.
        player.playerDelegate = this

        topBarButton.delegate = object : TopBarTitleButton.Delegate {
            override fun didShowPanel() {
                // While the panel is open the player stays blocked; hiding the panel unblocks it.
                player.block()
                topBarPanel?.updateChildrenState()
            }
            override fun didHidePanel() { player.unblock() }
        }
    }

    fun stop() {
        player.stop()
    }

    fun play(url: String, contentTitle: String = "") {
        // The button title is set before playback starts, and the same title goes to the player.
        topBarButton.setTitle(contentTitle)
        player.play(url, contentTitle)
    }

    fun showError(error: String) {
        player.showErrorText(error)
    }

    fun hideTopBarPanel() {
        topBarButton.hidePanel()
    }

    private fun loadAssetRequest(asset: BaseVideoAsset): Completable {
        // Any open panel is closed before the stream request is built.
        topBarButton.hidePanel()
        return StreamRequest.loadStreamRequest(context, asset)
    }

    override fun onResume() {
        super.onResume();
        player.onModuleResume()
        delegate.setLandscapeOrientation()
        // Play state is applied first, then the saved position. Example: paused at position 90000,
        // so onResume pauses and sets the position to 90000.
        if (playOnResume) player.resume() else player.pause()
        player.videoPosition = resumePosition
    }

    override fun onPause() {
        super.onPause()
        player.onModulePause()
        delegate.setStandardOrientation()
        delegate.showTopBar(0L)
        playOnResume = player.isPlayingVideo
        resumePosition = player.videoPosition
    }

    override fun onStop() {
        super.onStop()
        player.onModuleStop()
        delegate.showTopBar(0L)

        saveBookmark()
    }

    override fun updateTitle(title: TopBarTitle) {
        title.setButton(topBarButton, topBarPanel)
    }

    override fun showTopBar(duration: Long) {
        delegate.showTopBar(duration)
    }

    override fun returnToHomeScreen() {
        return delegate.returnToHomeScreen()
    }

    override fun hideTopBar(duration: Long) {
        // Only an active module hides the top bar; in other states the request is dropped.
        if (state === State.Active) delegate.hideTopBar(duration)
    }

    override fun onBuffering(present: Boolean) {
        // Buffering blocks the whole screen through the module delegate until the player reports
        // it has ended.
        if(present) {
            delegate.blockScreen()
        } else {
            delegate.unblockScreen()
        }
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        view.enableTVSelection()
        isSelected = true
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        view.disableTVSelection()
        isSelected = false
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The view gets the key only while selected; keys it does not consume fall through to the
        // base module.
        if(isSelected && view.handleRemoteKey(key, keyCode, event))
            return true
        else
            return super.handleRemoteKey(key, keyCode, event)
    }

    fun planUpdateByTime(updateDelay: Long) {
        updateOverlayDelay = updateDelay
        // Removing pending runs first keeps at most one scheduled run. Example:
        // planUpdateByTime(2000) then planUpdateByTime(500) leaves only the 500 run.
        updateOverlayHandler.removeCallbacks(updateOverlayRunnable)
        updateOverlayHandler.postDelayed(updateOverlayRunnable, updateDelay)
    }

    // Reloads the overlay when active, otherwise keeps rescheduling itself
    private var updateOverlayRunnable: Runnable = object : Runnable {
        override fun run() {
            // Inactive with delay 2000: the runnable reposts every 2000 until the state is Active,
            // then reloads once without rescheduling.
            when (state) {
                State.Active -> reloadOverlay()
                else -> {
                    if (updateOverlayDelay != 0L) planUpdateByTime(updateOverlayDelay)
                }
            }
        }
    }


    fun reloadOverlay() {
    }

    private fun runUpdateCurrentAssetOverlay(asset: BaseAsset?): Completable {
        return  Completable.fromAction {
            // Scheduling happens when the Completable is subscribed, not when it is created.
            planUpdateByTime(2000)
        }
    }

    private fun createLoadInfoForOverlay(asset: Asset?): Completable {

        // Dividing by DateService.Second and multiplying by 1000 gives the millisecond value that
        // Date expects.
        val time = DateService.currentTime() / DateService.Second
        val dateStr = RequestUtility.m_ISO8601Utc.format(Date(time * 1000)).toString()


        // The asset must be a Channel, or the cast throws. The filter asks for one entry on that
        // channel whose end_time is later than now, with its program expanded.
        RequestSource.simple("live.id[in]", ""+(asset as Channel).id, "end_time[gt]", dateStr, "\$limit", 1, "\$expand", "program")


        return Completable.complete()
    }

    private fun saveBookmark() {
    }

}
