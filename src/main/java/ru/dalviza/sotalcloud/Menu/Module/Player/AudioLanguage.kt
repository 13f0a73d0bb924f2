/*
 * Immutable pair of an audio language code and its display name.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

class AudioLanguage(val code: String, val displayName: String)
