/*
 * Wraps a channel asset and its cover view as a panel item, built through three factories that
 * pick the plain or EPG view and whether a tap plays at once. onTap uses that flag to stack either
 * the player for the channel or its info module.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Player.ChannelPlayerSource
import ru.dalviza.sotalcloud.api.Asset

/**
 * Channel cover item
 * Contains image view to show channel logo
 */

class ChannelCover(context: Context, val channel: Asset, channelView: ChannelCoverView) : PanelItem<ChannelCoverView>(context, channelView) {

    companion object {

        fun createCover(context: Context, channel: Asset): ChannelCover {
            return ChannelCover(context, channel, ChannelCoverView(context, channel))
        }

        fun createInstantPlayCover(context: Context, channel: Asset): ChannelCover {
            val cover = ChannelCover(context, channel, ChannelCoverView(context, channel))
            cover.instantPlay = true
            return cover
        }

        fun createEPGCover(context: Context, channel: Asset): ChannelCover {
            return ChannelCover(context, channel, EPGChannelCoverView(context, channel))
        }

    }

    /**
     * Set only by createInstantPlayCover; the other factories leave it false.
     */
    private var instantPlay: Boolean = false

    override fun onTap() {
        if (instantPlay)
            delegate.addModule(ModuleType.Player, ModuleDelegate.StackType.Stack, ChannelPlayerSource(channel))
        else delegate.addModule(ModuleType.ChannelInfo, ModuleDelegate.StackType.Stack, channel)
    }

    /**
     * Forwards to the view's border, which hides as INVISIBLE so the layout size is kept.
     */
    fun setSelected(isVisible: Boolean) {
        view.setBorderVisibility(isVisible)
    }

}
