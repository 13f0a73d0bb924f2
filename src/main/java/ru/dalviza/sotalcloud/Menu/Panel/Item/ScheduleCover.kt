/*
 * Panel item for a channel's schedule: its view is filled once at construction, and a tap stacks
 * the channel info module for that channel.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.api.Asset

class ScheduleCover(context: Context, private val channel: Asset)
    : PanelItem<ScheduleCoverView>(context, ScheduleCoverView(context)) {

    init {
        view.updateScheduleLabels(channel)
    }

    override fun onTap() {
        delegate.addModule(ModuleType.ChannelInfo, ModuleDelegate.StackType.Stack, channel)
    }
}
