/*
 * Turns data objects into panel items, choosing the item from both the object's runtime class and
 * the builder's type filter. The list overload calls the single-object create for each element,
 * drops every null result with a warning log, and keeps the rest in input order. Set type before
 * calling create, since it decides which asset kinds yield items.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.util.Log

import ru.dalviza.sotalcloud.Menu.Assets.MovieCollection
import ru.dalviza.sotalcloud.Menu.Panel.Banner.BannerPanelItem
import ru.dalviza.sotalcloud.Menu.Panel.Banner.ShowcaseView
import ru.dalviza.sotalcloud.api.Ad
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.DVRTask
import ru.dalviza.sotalcloud.api.Program

class PanelItemBuilder(private val context: Context) {

    companion object {
        const val TAG = "PanelItemBuilder"
    }

    enum class Type {
        AllAssets,
        Movie,
        Channel,
        Program,
        Schedule,
        MovieCollection,
        ChannelInstantPlay
    }

    /**
     * Filter read by the private builders; AllAssets accepts movies, series, channels and movie
     * collections.
     */
    var type = Type.AllAssets

    fun create(infoList: List<*>): List<PanelItem<*>> {
        val result = arrayListOf<PanelItem<*>>()
        for (info in infoList) {
            val item = create(info)
            if (item != null) {
                result.add(item)
            } else {
                Log.w(TAG, "item builder returned null for $info")
            }
        }
        return result
    }

    // item depend on info type
    fun create(info: Any?): PanelItem<*>? {
        // Assets are split by their type string, so only "series", "movie" and "channel" can
        // produce items; Program, DVRTask and Ad items are built whatever the type filter is.
        return when (info) {
            is MovieCollection -> createMovieCollectionItem(info)
            is Asset -> when (info.type) {
                "series" -> createVideoItem(info)
                "movie" -> createVideoItem(info)
                "channel" -> createChannelItem(info)
                else -> null
            }
            is Program -> createProgramItem(info)
            is DVRTask -> createDVRTaskItem(info)
            is Ad -> BannerPanelItem(context, ShowcaseView(context), info)
            else -> null
        }
    }

    private fun createVideoItem(video: Asset):PanelItem<*>? {
        return when (type) {
            Type.AllAssets,
            Type.Movie -> VideoCover(context, video)
            else -> null
        }
    }

    private fun createChannelItem(channel: Asset): PanelItem<*>? {
        return when (type) {
            Type.AllAssets,
            Type.Channel -> ChannelCover.createCover(context, channel)
            Type.Schedule -> ScheduleCover(context, channel)
            // Shows a channel by its first schedule entry, cast to Program; an empty schedule
            // gives null, so the list create drops that channel.
            Type.Program -> if (channel.schedule.isNotEmpty()) ProgramCover(context, channel.schedule[0] as Program) else null
            Type.ChannelInstantPlay -> ChannelCover.createInstantPlayCover(context, channel)
            else -> null
        }
    }

    private fun createProgramItem(program: Program): PanelItem<*> {
        return ProgramCover(context, program)
    }

    private fun createDVRTaskItem(task: DVRTask): PanelItem<*> {
        return RecordCover(context, task)
    }

    private fun createMovieCollectionItem(item: MovieCollection): PanelItem<*>? {
        return when (type) {
            Type.AllAssets,
            Type.MovieCollection -> MovieCollectionCover(context, item)
            else -> null
        }
    }

}
