/*
 * Plays one movie asset through the inherited player. The constructor puts the controls in video
 * mode, wires a favorite toggle and hides the next and previous buttons. prepare runs the parent's
 * preparation, then a main-thread coroutine that calls play before completing. play resolves the
 * stream's URL on the IO dispatcher, using a MEGOGO-specific call plus an audio-language
 * controller for that type, and keeps the screen blocked meanwhile.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.content.Context

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Resource

class CastLabsMoviePlayerModule(context: Context, val movie: Asset): CastLabsPlayerModule(context) {

    private val app = context.applicationContext as SotalcloudApplication

    init {
        player.controlPanel.setMode(PlayerControlsPanel.MODE_VIDEO)
        // The asset flag, the panel icon and the sent value always change together.
        player.controlPanel.setOnFavorListener {
            if (movie.favorite) {
                movie.favorite = false
                player.controlPanel.setFavorite(false)
                sendFavorite(movie, false)
            } else {
                movie.favorite = true
                player.controlPanel.setFavorite(true)
                sendFavorite(movie, true)
            }
        }
        player.controlPanel.setFavorite(movie.favorite)
        player.switchPanel.hideNextAssetButton()
        player.switchPanel.hidePreviousAssetButton()
    }

    override fun prepare(): Completable {
        return super.prepare()
            .andThen(Completable.create {
                // The Completable completes only after play returns, so prepare waits for stream
                // resolution.
                GlobalScope.launch(Dispatchers.Main) {
                    play()
                    it.onComplete()
                }
            })
    }

    suspend fun play() {
        // With no stream it returns before blocking, leaving nothing to unblock.
        val stream = movie.getStream() ?: return
        delegate.blockScreen()
        try {
            when (stream.type) {
                Resource.Type.MEGOGO -> {
                    val video = withContext(Dispatchers.IO) {
                        app.api.getMegogoVideo(movie, stream)
                    }
                    player.setAudioLanguageController(MegogoAudioLanguageController(video, video.src, movie.name))
                    play(video.src, movie.name)
                }
                else -> {
                    val url = withContext(Dispatchers.IO) {
                        app.api.getAssetResourceURL(movie, stream)
                    }
                    play(url, movie.name)
                }
            }
        } catch (e: Exception) {
            // Errors are shown, not rethrown, and finally always unblocks the screen.
            showError(e.localizedMessage)
        } finally {
            delegate.unblockScreen()
        }
    }
}
