/*
 * Reads and sets the audio language by passing straight through to the player view's own
 * properties, identifying each language by its index in the view's list.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

class DefaultAudioLanguageController : AudioLanguageController {
    override fun getCurrentAudioLanguage(player: AbstractPlayerView): Int {
        return player.currentAudioLanguage
    }

    override fun getAudioLanguages(player: AbstractPlayerView): List<AudioLanguage> {
        return player.audioLanguages
    }

    override fun changeAudioLanguage(player: AbstractPlayerView, index: Int) {
        player.currentAudioLanguage = index
    }
}
