/*
 * Gson model of a media or image resource whose type is read from and written to its raw JSON
 * string through a custom adapter. The type's predicates separate streams from pictures, cropped
 * derives picture URLs with crop dimensions, and Expansion lists which fields a request should
 * expand.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class Resource(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("type") val type: Type = Type.UNKNOWN,
        @SerializedName("category") val category: String = "",
        @SerializedName("url") val url: String = "") : java.io.Serializable {

    @JsonAdapter(Type.Serializer::class)
    enum class Type(val rawValue: String) {
        HLS(rawValue="hls"),
        HLS_LIVE(rawValue="hls-live"),
        DASH(rawValue="dash"),
        DASH_LIVE(rawValue="dash-live"),
        MEGOGO(rawValue="megogo"),
        PICTURE(rawValue="picture"),
        UNKNOWN(rawValue="unknown"),;

        /**
         * Every streaming format counts as a stream, including the live variants and MEGOGO;
         * PICTURE and UNKNOWN do not.
         */
        fun stream(): Boolean =
            when(this) {
                HLS -> true
                HLS_LIVE -> true
                DASH -> true
                DASH_LIVE -> true
                MEGOGO -> true
                else -> false
            }

        fun picture(): Boolean =
                when(this) {
                    PICTURE -> true
                    else -> false
                }

        class Serializer : JsonSerializer<Type>, JsonDeserializer<Type> {
            override fun serialize(
                    src: Type?,
                    typeOfSrc: java.lang.reflect.Type?,
                    context: JsonSerializationContext?): JsonElement {
                // A null value or context fails with a NullPointerException from the non-null
                // assertions.
                return context!!.serialize(src!!.rawValue)
            }

            override fun deserialize(
                    json: JsonElement?,
                    typeOfT: java.lang.reflect.Type?,
                    context: JsonDeserializationContext?): Type {
                return fromRawValue(json!!.asString.toString())
            }
        }

        companion object {
            fun fromRawValue(v: String): Type {
                // Any unrecognised string, such as "mp4", maps to UNKNOWN instead of failing
                // deserialization.
                return values().firstOrNull { it.rawValue == v } ?: UNKNOWN
            }
        }
    }

    fun cropped(w: Int, h: Int): Resource {
        // Non-picture resources and pictures with an empty url are returned unchanged;
        // cropped(100, 50) returns a new Resource whose url has "?img.crop=100x50" appended.
        if (type.picture() && this.url != "") {
            return Resource(this.id, this.type, this.category, this.url + "?img.crop=$w" + "x" + "$h")
        }
        return this
    }

    class Expansion(val url: Boolean = false) : EmptyExpansion() {
        override fun toString(): String {
            val fields = mutableListOf<String>()
            // With url false the result is an empty string.
            if (url) fields += "url"
            return fields.joinToString(",")
        }
    }

    companion object {
        const val serialVersionUID = 727566175075960653L
    }

}
