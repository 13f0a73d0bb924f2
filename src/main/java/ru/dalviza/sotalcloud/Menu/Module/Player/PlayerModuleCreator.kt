/*
 * Chooses which player module to build from the kind of player request it is given.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.app.Application
import android.content.Context

import ru.dalviza.sotalcloud.Menu.Module.Module

object PlayerModuleCreator {
    fun initPlayer(application: Application) {
    }


    /**
     * Matches the source by its runtime type. Each known source gives its own data to the module
     * it starts, and any other type throws IllegalArgumentException.
     */
    fun create(context: Context, source: PlayerSource): Module<*> {
        return when (source) {
            is ChannelPlayerSource -> CastLabsChannelPlayerModule(context, source.channel)
            is MoviePlayerSource -> CastLabsMoviePlayerModule(context, source.asset)
            is EpisodePlayerSource -> CastLabsEpisodePlayerModule(
                context,
                source.series,
                source.episode
            )
            is ProgramPlayerSource -> CastLabsProgramPlayerModule(context, source.program)
            is DVRTaskPlayerModule.Source -> DVRTaskPlayerModule(context, source.task)
            else -> throw IllegalArgumentException("unsupported player source: $source")
        }
    }
}
