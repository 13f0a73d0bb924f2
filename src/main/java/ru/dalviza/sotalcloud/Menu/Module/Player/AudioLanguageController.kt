/*
 * Reads and switches a given player's audio languages, selecting one by integer index.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

interface AudioLanguageController {
    fun getAudioLanguages(player: AbstractPlayerView): List<AudioLanguage>
    fun getCurrentAudioLanguage(player: AbstractPlayerView): Int
    fun changeAudioLanguage(player: AbstractPlayerView, index: Int)
}
