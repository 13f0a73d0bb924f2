/*
 * Poster cover for a video asset with a play action and a purchase action. The constructor sets
 * the poster, wires both actions and marks the cover as purchase-required or available from the
 * asset's entitlement. Play only calls the listener given to setOnPlayListener, which starts as a
 * no-op; purchase asks the module delegate to push a Purchase module on the stack for the current
 * video.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.view.KeyEvent
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService.Key
import ru.dalviza.sotalcloud.api.Asset

class VideoPlayerCover internal constructor(context: Context, private var video: Asset) : VisualElement<PlayerCoverView>(context, PlayerCoverView(context)) {
    private var onPlayListener : () -> Unit = {}

    init {
        video.getPoster()?.let { view.updateCover(it) }
        setupActions()
        if (!video.entitled()) {
            view.setPurchaseRequired()
        } else {
            view.setAssetAvailable()
        }
    }

    /**
     * Only the poster is refreshed; the purchase-required or available state set in init is not
     * recomputed for the new video.
     */
    fun changeVideo(video: Asset) {
        this.video = video
        video.getPoster()?.let { view.updateCover(it) }
    }

    fun setOnPlayListener(listener: () -> Unit) {
        onPlayListener = listener
    }

    private fun setupActions() {
        view.apply {
            setPlayAction(Runnable { this@VideoPlayerCover.play() })
            // The lambda reads the video field when it runs, so it uses whatever changeVideo last
            // set.
            setPurchaseAction(Runnable { delegate.addModule(ModuleType.Purchase, ModuleDelegate.StackType.Stack, video) })
        }
    }

    private fun play() {
        onPlayListener()
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        view.setSelection(true)
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        view.setSelection(false)
    }

    /**
     * Center is forwarded to the view as a tap; other keys return false.
     */
    override fun handleRemoteKey(key: Key, keyCode: Int, event: KeyEvent) : Boolean {
        when (key) {
            Key.Center -> {
                view.handleTap()
                return true
            }
            else -> {}
        }
        return false
    }
}
