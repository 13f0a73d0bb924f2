/*
 * Loads the channel assets from the API, builds one ChannelCover per asset and keeps a highlighted
 * selection that Left/Right remote keys move between neighbouring covers. prepare fetches the list
 * off the main thread, then fills coverList and the view on the main thread; until covers exist,
 * updateSelection keeps rescheduling itself. Confirming a channel, by a click on its cover or the
 * Center key, reports that channel and its list neighbours to browserDelegate. selectedChannel is
 * the shared state: nothing is highlighted, and remote keys are not consumed, until
 * setActiveChannel sets it.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Channel

import android.content.Context
import android.os.Handler
import android.view.KeyEvent
import io.reactivex.Completable
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCover
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService.Key
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChannelBrowser internal constructor(context: Context) : VisualElement<ChannelBrowserView>(context, ChannelBrowserView(context)) {

    /**
     * Receives the active channel and its previous and next neighbours from updateDelegateInfo;
     * while it is null, confirming a channel reports nothing.
     */
    var browserDelegate: Delegate? = null

    interface Delegate {
        fun changeActiveChannel(channel: Asset)
        fun changePreviousChannel(channel: Asset?)
        fun changeNextChannel(channel: Asset?)
    }

    private var isSelected = false
        get
        set

    lateinit var app: SotalcloudApplication

    /**
     * Channel whose cover carries the selection border; stays null until setActiveChannel is first
     * called.
     */
    private var selectedChannel: Asset? = null
    /**
     * Covers in the order the API returned the channels; this order defines the Left/Right
     * neighbours and the previous/next channels.
     */
    private val coverList = arrayListOf<ChannelCover>()

    init {
        app = context.applicationContext as SotalcloudApplication
    }

    /**
     * The request runs on IO and cover building on Main because covers add child views; any
     * exception from either step is passed to the emitter as an error instead of completing.
     */
    override fun prepare(): Completable = Completable.create { emitter ->
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val request = AssetRequest(type = Filter.eq("channel"),
                                           expand = Asset.previewExpansion)
                val channels = withContext(Dispatchers.IO) { app.api.getAssetList(request) }
                updateChannelContainer(channels)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    //region TV control
    override fun enableTVSelection() {
        super.enableTVSelection()
        updateSelection(true)
        isSelected = true
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        // Losing focus clears the border of the selected cover.
        updateSelection()
        isSelected = false
    }

    /**
     * Marks every cover active, whichever one is selected.
     */
    override fun updateChildrenState() {
        coverList.forEach { cover ->
            cover.view.setActive(true)
        }
    }
    //endregion

    override fun handleRemoteKey(key: Key, keyCode: Int, event: KeyEvent): Boolean {
        // With no selection yet, every key is passed on unhandled.
        val selector = selectedChannel ?: return false
        when (key) {
            Key.Left -> {
                // The border is cleared on the old cover before the selection moves, then drawn on
                // the new one; Left/Right only move the highlight and never notify the delegate.
                updateSelection()
                selectedChannel = findChannel(selector, -1)
                updateSelection(true)
            }
            Key.Right -> {
                updateSelection()
                selectedChannel = findChannel(selector, 1)
                updateSelection(true)
            }
            Key.Center -> updateDelegateInfo()
            else -> return false
        }
        return true
    }

    /**
     * Returns the neighbour of selected in coverList, or selected itself at an edge: for covers
     * [A, B, C], B with -1 gives A, while A with -1 asks for index -1, getOrNull returns null and
     * A is kept.
     */
    private fun findChannel(selected: Asset, direction: Int): Asset {
        val active = coverList.indexOfFirst {
            it.channel == selected
        }

        // A selected channel that matches no cover also stays where it is.
        if (active == -1) return selected

        return coverList.getOrNull(active + direction)?.channel ?: selected
    }

    /**
     * Each cover is registered as a child element, in coverList and in the view, and a click on it
     * makes that channel active and reports it.
     */
    private fun updateChannelContainer(channelList: List<Asset>) {
        channelList.forEach { ch ->
            ChannelCover.createCover(context, ch).apply {
                this@ChannelBrowser.addChild(this)
                coverList.add(this)
                this@ChannelBrowser.view.addCover(this.view)
                this.view.setOnClickListener {
                    setActiveChannel(ch)
                }
            }
        }
        updateSelection()
    }

    fun setActiveChannel(channel: Asset) {
        updateSelection()
        selectedChannel = channel
        updateSelection(true)
        updateDelegateInfo()
    }

    /**
     * true draws the TV selection on the cover matching selectedChannel and false removes it;
     * nothing happens when no channel is selected or no cover matches.
     */
    private fun updateSelection(showClickBorder : Boolean = false) {
        selectedChannel ?: return

        if (coverList.size != 0) {
            coverList.firstOrNull { chan -> chan.channel == selectedChannel }
                    ?.apply {
                        if (showClickBorder) {
                            enableTVSelection()
                        } else {
                            disableTVSelection()
                        }
                    }
        } else {
            // covers are not loaded yet, retry later
            Handler().postDelayed(Runnable {
                // The retry keeps the same border flag and reschedules every 300 ms for as long as
                // coverList stays empty.
                updateSelection(showClickBorder)
            }, 300)
        }
    }

    /**
     * Shows the border on the cover whose channel equals playingChannel through the view's
     * selectCover, which hides it on all other covers.
     */
    private fun selectNowPlayChannel(playingChannel: Asset) {
        coverList.forEach {cover ->
            if (playingChannel.equals(cover.channel)) {
                view.selectCover(cover.view)
            }
        }
    }

    /**
     * Single pass over coverList: for [A, B, C] with B selected, reaching B reports A as previous,
     * reaching C finds prevChannel == B so C becomes next; then B is reported as active and C as
     * next. A first cover gets a null previous, and a channel matching no cover still reports
     * active with a null next but no previous.
     */
    private fun updateDelegateInfo() {
        if (browserDelegate == null || selectedChannel == null) return

        var prevChannel: Asset? = null
        var nextChannel: Asset? = null

        for (index in 0 until coverList.size) {
            val cover = coverList[index]

            if (selectedChannel == cover.channel) {
                browserDelegate?.changePreviousChannel(prevChannel)
            }

            // Checked while prevChannel still holds the preceding cover's channel, so the cover
            // right after the selected one becomes nextChannel.
            if (selectedChannel == prevChannel) {
                nextChannel = cover.channel
            }

            prevChannel = cover.channel
        }

        selectedChannel?.also {
            browserDelegate?.changeActiveChannel(it)
        }
        browserDelegate?.changeNextChannel(nextChannel)
    }
}
