/*
 * Offers the audio tracks of one video as separate stream URLs and switches between them. The
 * constructor builds one URL per audio track from the starting URL. The current-track lookup
 * compares those URLs with the URL now playing. Switching a track reloads the player and then
 * seeks back.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.os.Handler

import ru.dalviza.sotalcloud.api.MegogoVideo

class MegogoAudioLanguageController(
    video: MegogoVideo,
    private var currentURL: String,
    private val contentTitle: String
) : AudioLanguageController {

    private class Language(val code: String, val displayName: String, val url: String)

    private val tracks = mutableListOf<Language>()

    init {
        // Each track's URL is the current one with the audio track index swapped in
        val regex = Regex("azerfon/a/(\\d*)/")

        video.audioTracks.forEach {
            tracks.add(
                Language(
                    code = it.lang,
                    displayName = it.displayName,
                    url = currentURL.replace(regex, "azerfon/a/${it.index}/")
                )
            )
        }
    }

    /**
     * Returns the first track whose URL equals the playing one, or -1 if none does.
     */
    override fun getCurrentAudioLanguage(player: AbstractPlayerView): Int {
        tracks.forEachIndexed { i, lang ->
            if (lang.url == currentURL) {
                return i
            }
        }

        return -1
    }

    override fun getAudioLanguages(player: AbstractPlayerView): List<AudioLanguage> {
        return tracks.map { AudioLanguage(it.code, it.displayName) }
    }

    /**
     * The index must be within the track list. The old position is reapplied one second after
     * playback restarts.
     */
    override fun changeAudioLanguage(player: AbstractPlayerView, index: Int) {
        val currentTime = player.position
        currentURL = tracks[index].url

        player.apply {
            stop()
            load(currentURL, contentTitle)
            play()
            Handler().postDelayed({
                player.position = currentTime
            }, 1000)
        }
    }
}
