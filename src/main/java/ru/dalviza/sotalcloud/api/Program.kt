/*
 * Gson model of a scheduled program with its time window, channel link, genres, thumbnail and DVR
 * task, serializable so it can be passed between components. Its Expansion builds the expansion
 * string that a request sends, using the JSON field names rather than the Kotlin property names.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

import java.util.Date

class Program(
        @SerializedName("id") val id: Int,
        @SerializedName("start_time") val start: Date,
        @SerializedName("end_time") val end: Date,
        @SerializedName("live_id") val channelId: Int,
        @SerializedName("live") val channel: Asset? = null,
        @SerializedName("name") val name: String,
        @SerializedName("genres") val genres: List<Genre>? = null,
        @SerializedName("catchup") val recorded: Boolean = false,
        @SerializedName("description") val description: String,
        @SerializedName("thumbnail") val thumbnail: Resource?,
        @SerializedName("dvr") var dvr: DVRTask?) : java.io.Serializable {

    /**
     * Both checks read the clock on every call; started is true from the exact start instant,
     * while finished is true only strictly after end, so at the end instant both are true.
     */
    fun started() = start <= Date(System.currentTimeMillis())
    fun finished() = Date(System.currentTimeMillis()) > end

    class Expansion(
            val live: Asset.Expansion? = null,
            val genres: Genre.Expansion? = null,
            val thumbnail: Resource.Expansion? = null,
            val recorded: EmptyExpansion? = null,
            val dvr: DVRTask.Expansion? = null,
            var wildcard: Boolean = false
    ) : EmptyExpansion() {
        override fun toString(): String {
            // Wildcard overrides every per-field choice.
            if (wildcard) return "*"
            return expansionToString(mapOf(
                            "live" to live,
                            "genres" to genres,
                            "thumbnail" to thumbnail,
                            "catchup" to recorded,
                            "dvr" to dvr))
        }
    }

    companion object {
        const val serialVersionUID = 727566175075960653L
    }
}
