/*
 * Inflates the channel browser layout and keeps each added cover view both in the container and in
 * its own list, which selectCover walks to show the border on the matching cover and hide it on
 * every other.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Channel

import android.content.Context
import android.view.ViewGroup
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCoverView
import ru.dalviza.sotalcloud.R

class ChannelBrowserView(context: Context): BaseLayoutView(context, R.layout.panel_channel_browser) {
    private val channelContainer : ViewGroup = findViewById(R.id.channel_container)
    private val coverList = arrayListOf<ChannelCoverView>()

    fun addCover(coverView: ChannelCoverView) {
        channelContainer.addView(coverView)
        coverList.add(coverView)
    }

    /**
     * Passing a view that was never added hides every border.
     */
    fun selectCover(selectCoverView: ChannelCoverView) {
        coverList.forEach { cover ->
            cover.setBorderVisibility(cover == selectCoverView)
        }
    }
}
