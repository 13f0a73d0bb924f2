/*
 * Plays the episodes of one series inside the CastLabs player module, keeping a single current
 * episode that the favorite button, the previous and next buttons and the episode browser all act
 * on. changeEpisode replaces that episode and recomputes its neighbors, and the switch panel
 * delegate reads those neighbors. Each switch path then launches play() on the main thread.
 * prepare() runs the parent's preparation before the first play(), which fetches a stream URL off
 * the main thread and passes it to the parent's play(url, title).
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.content.Context

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Module.Info.Series.EpisodeBrowser
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Resource

/**
 * By default the browser is built from the series, and that same instance goes to the superclass
 * and gets the selection listener below.
 */
class CastLabsEpisodePlayerModule(
    context: Context,
    private val series: Asset,
    episode: Asset,
    private val browser: EpisodeBrowser = makeEpisodeBrowser(context, series)
) : CastLabsPlayerModule(context, browser) {

    private val app = context.applicationContext as SotalcloudApplication
    /**
     * play() reads this when it runs, so it must be updated before play() is launched.
     */
    private var episode = episode
    /**
     * A null neighbor makes the matching delegate call do nothing.
     */
    private var prevEpisode: Asset? = null
    private var nextEpisode: Asset? = null

    init {
        player.controlPanel.setMode(PlayerControlsPanel.MODE_VIDEO)
        player.controlPanel.setOnFavorListener {
            if (series.favorite == true) {
                series.favorite = false
                // The local flag and button flip immediately. The request runs in the background,
                // and a failed request reverts them.
                player.controlPanel.setFavorite(false)
                sendFavorite(series, false)
            } else {
                series.favorite = true
                player.controlPanel.setFavorite(true)
                sendFavorite(series, true)
            }
        }
        player.controlPanel.setFavorite(series.favorite)
        player.switchPanel.hideNextAssetButton()
        player.switchPanel.hidePreviousAssetButton()
        // The episode is only selected here, and playback first starts from prepare().
        changeEpisode(episode)
        player.switchPanel.delegate = object : PlayerSwitchPanel.Delegate {
            override fun moveToPreviousAsset() {
                prevEpisode?.let {
                    changeEpisode(it)
                    // changeEpisode runs synchronously before the launch, so the coroutine's
                    // play() sees the new episode.
                    GlobalScope.launch(Dispatchers.Main) {
                        play()
                    }
                }
            }

            override fun moveToNextAsset() {
                nextEpisode?.let {
                    changeEpisode(it)
                    GlobalScope.launch(Dispatchers.Main) {
                        play()
                    }
                }
            }
        }
        browser.setOnEpisodeSelectedListener {
            hideTopBarPanel()
            changeEpisode(it)
            GlobalScope.launch(Dispatchers.Main) {
                play()
            }
        }
    }

    private fun changeEpisode(episode: Asset) {
        this.episode = episode
        // Neighbors are looked up in the series on every change. A null result hides the matching
        // button, otherwise its title is shown.
        val prevEpisode = series.findEpisodeBefore(episode)
        if (prevEpisode != null) {
            player.switchPanel.showPreviousAssetTitle(prevEpisode.name)
        } else {
            player.switchPanel.hidePreviousAssetButton()
        }
        this.prevEpisode = prevEpisode
        val nextEpisode = series.findEpisodeAfter(episode)
        if (nextEpisode != null) {
            player.switchPanel.showNextAssetTitle(nextEpisode.name)
        } else {
            player.switchPanel.hideNextAssetButton()
        }
        this.nextEpisode = nextEpisode
    }

    override fun prepare(): Completable {
        // play() starts only after the parent's preparation completes. Since play() catches its
        // own exceptions, this Completable completes even when playback fails.
        return super.prepare().andThen(Completable.create { emitter ->
            GlobalScope.launch(Dispatchers.Main) {
                play()
                emitter.onComplete()
            }
        })
    }

    // Resolves the current episode's stream and starts playback, keeping the screen blocked meanwhile.
    suspend fun play() {
        // A missing stream returns silently, with no screen blocking and no error shown.
        val stream = episode.getStream() ?: return
        // The screen is blocked before the try block, so the finally clause unblocks it on
        // success, failure or an early exception.
        delegate.blockScreen()
        try {
            when (stream.type) {
                Resource.Type.MEGOGO -> {
                    // The network request runs on the IO dispatcher, and the result resumes on the
                    // caller's main-thread context for the player calls.
                    val megogoVideo = withContext(Dispatchers.IO) {
                        app.api.getMegogoVideo(episode, stream)
                    }
                    // The audio language controller is set only on this branch, from the fetched
                    // video and its source.
                    player.setAudioLanguageController(MegogoAudioLanguageController(megogoVideo, megogoVideo.src, episode.name))
                    play(megogoVideo.src, episode.name)
                }
                else -> {
                    val videoURL = withContext(Dispatchers.IO) {
                        app.api.getAssetResourceURL(episode, stream)
                    }
                    play(videoURL, episode.name)
                }
            }
        } catch (e: Exception) {
            showError(e.localizedMessage)
        } finally {
            delegate.unblockScreen()
        }
    }

    companion object {
        /**
         * The browser is restyled by passing the style on with the primary and secondary text
         * color keys replaced by opaque white.
         */
        fun makeEpisodeBrowser(context: Context, series: Asset): EpisodeBrowser {
            return object : EpisodeBrowser(context, series) {
                override fun setStyle(style: StyleService) {
                    super.setStyle(
                        style.change("gen_primary_text_color", "#FFFFFFFF")
                            .change("gen_secondary_text_color", "#FFFFFFFF")
                    )
                }
            }
        }
    }

}
