/*
 * Shows the details screen for one channel asset. prepare() reloads the asset on an IO thread,
 * then builds the UI on the main thread: title, description, year and genre tags, a cover that
 * starts playback, and a control panel. cover and controls are lateinit and assigned only in
 * setup(), so selectionList() must not run before prepare() completes successfully. Up and Down
 * keys move selection between those two elements, but only after the base panel declines the key.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Channel

import android.content.Context
import android.view.KeyEvent
import io.reactivex.Completable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Info.ItemInfoControlPanel
import ru.dalviza.sotalcloud.Menu.Module.Info.ItemInfoView
import ru.dalviza.sotalcloud.Menu.Module.Info.TagElement
import ru.dalviza.sotalcloud.Menu.Module.Info.TagSeparator
import ru.dalviza.sotalcloud.Menu.Module.Info.VideoPlayerCover
import ru.dalviza.sotalcloud.Menu.Module.Player.ChannelPlayerSource
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset

class ChannelInfoPanel(context: Context, var channel: Asset) : Panel<ItemInfoView>(context, ItemInfoView(context)) {
    private lateinit var controls : ItemInfoControlPanel
    private lateinit var cover: VideoPlayerCover
    private var app: SotalcloudApplication

    init {
        app = context.applicationContext as SotalcloudApplication
    }

    // region Actions

    fun play() {
        // Pushes a player module onto the delegate's stack, built from the current channel, which
        // is the reloaded asset once prepare() has completed.
        delegate.addModule(ModuleType.Player, ModuleDelegate.StackType.Stack, ChannelPlayerSource(channel))
    }

    // endregion

    // region Preparation

    override fun prepare(): Completable {
        // The emitter it is finished exactly once: onError if the reload throws, otherwise
        // onComplete after setup() has built the UI on the main thread.
        return Completable.create {
            GlobalScope.launch(Dispatchers.Main) {
                // Reload the full channel asset before building the UI
                val channel = try {
                    withContext(Dispatchers.IO) {
                        // Requests the asset again by id, with only the sixth Expansion argument
                        // set to true and the other five null.
                        app.api.getAsset(channel.id, Asset.Expansion(null, null, null, null, null, true))
                    }
                } catch (e: Exception) {
                    it.onError(e)
                    // Leaving here skips setup(), so cover and controls stay uninitialized after a
                    // failed reload.
                    return@launch
                }

                // Stored before setup() so the UI, the controls and later play() calls all use the
                // reloaded asset instead of the one passed to the constructor.
                this@ChannelInfoPanel.channel = channel

                this@ChannelInfoPanel.setup()
                it.onComplete()
            }
        }
    }

    internal fun setup() {
        setupDetails(channel)
        setupTags(channel)

        cover = VideoPlayerCover(context, channel)
        cover.setOnPlayListener {
            play()
        }
        addChild(cover)
        view.addCover(cover.view)

        controls = ItemInfoControlPanel(context, view.controlPanel, channel)
        addChild(controls)

        view.showRating(null)
        view.setType(LocaleService.shared.getCurrentLocale(context).value("menu_channels"))
    }

    private fun setupDetails(asset: Asset) {
        view.titleLabel.text = asset.name
        view.descriptionLabel.text = asset.description
    }

    private fun setupTags(movie: Asset) {
        // A missing year becomes 0, and 0 adds no year tag. For example, year 2015 with genres
        // Drama and News adds tags 2015, separator, Drama, News; with no year, only Drama and News
        // are added.
        val year = movie.year ?: 0
        val genres = movie.genres ?: listOf()

        if (year > 0) {
            val tag = TagElement(context)
            tag.setText("$year")
            view.addTag(tag.view)
            addChild(tag)
        }

        // The separator appears only when both a year tag and at least one genre tag exist.
        if (year > 0 && genres.isNotEmpty()) {
            val separator = TagSeparator(context)
            view.addTag(separator.view)
            addChild(separator)
        }

        for (genre in genres) {
            val tag = TagElement(context, genre)
            view.addTag(tag.view)
            addChild(tag)
        }
    }

    // endregion

    // region SelectableContainer

    override fun selectionList(): MutableList<VisualElement<*>> {
        val list = mutableListOf<VisualElement<*>>()

        // The order sets navigation: the cover comes first, so Down moves from it to the controls.
        list.addAll(listOf(cover, controls))

        return list
    }

    // endregion

    // region Keypad

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base panel handles the key first; only keys it rejects reach the Up and Down
        // handling below.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }

        return when(key) {
            RemoteDeviceService.Key.Up -> selectPrevious()
            RemoteDeviceService.Key.Down -> selectNext()
            else -> false
        }
    }

    // endregion
}
