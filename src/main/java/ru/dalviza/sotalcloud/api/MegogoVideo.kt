/*
 * Gson-mapped playable stream: a source string plus its audio tracks, falling back to an empty
 * string and an empty list.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class MegogoVideo(
    @SerializedName("src") val src: String = "",
    @SerializedName("audio_tracks") val audioTracks: List<AudioTrack> = listOf()
) {
    /**
     * Nullable fields stay null when absent, so a missing flag differs from false; lang,
     * displayName and index fall back to empty or 0.
     */
    class AudioTrack(
        @SerializedName("id") var id: Int? = null,
        @SerializedName("lang") var lang: String = "",
        @SerializedName("lang_tag") var langTag: String? = null,
        @SerializedName("lang_original") var langOriginal: String? = null,
        @SerializedName("display_name") var displayName: String = "",
        @SerializedName("is_active") var isActive: Boolean? = null,
        @SerializedName("index") var index: Int = 0,
        @SerializedName("require_subtitles") var requireSubtitles: Boolean? = null
    )
}
