/*
 * Panel item for a movie or series asset; a tap stacks the matching info module with that asset.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.api.Asset

class VideoCover(context: Context, private val video: Asset)
    : PanelItem<VideoCoverView>(context, VideoCoverView(context, video)) {

    override fun onTap() {
        // Any type other than "movie" or "series" makes a tap do nothing.
        when (video.type) {
            "movie" -> delegate.addModule(ModuleType.MovieInfo, ModuleDelegate.StackType.Stack, video)
            "series" -> delegate.addModule(ModuleType.SeriesInfo, ModuleDelegate.StackType.Stack, video)
        }
    }
}
