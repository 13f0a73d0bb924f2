/*
 * Holds an ad as read by Gson. Expansion builds the expand value for a request: either "*" for
 * everything, or a map of the tags and url sub-expansions passed to expansionToString.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Ad (
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("tags") val tags: List<String> = emptyList(),
    @SerializedName("pictures") val pictures: List<Resource> = emptyList(),
    @SerializedName("url") val url: String = "",
    @SerializedName("order") val order: Int = 0
){
    companion object {
        const val serialVersionUID: Long = 727566175075960653L
    }

    class Expansion(val tags: EmptyExpansion? = null, val url: Resource.Expansion? = null, val wildcard: Boolean = false): EmptyExpansion() {

        override fun toString(): String {
            // The wildcard takes precedence, so tags and url are ignored when it is set.
            if (wildcard) {
                return "*"
            }
            val map = mapOf(
                    "tags" to tags,
                    "url" to url
            )
            return expansionToString(map)
        }
    }
}
