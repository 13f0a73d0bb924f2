/*
 * Gson model of a platform record; its JSON "operator" object is read into tenant, and its
 * Expansion uses "operator" as the key for that nested object.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Platform(
        @SerializedName("id") val id: Int = 0,
        @SerializedName("type") val type: String = "",
        @SerializedName("name") val name: String = "",
        @SerializedName("app_url") val appURL: String = "",
        @SerializedName("operator") val tenant: Tenant? = null) {

    class Expansion(val tenant: EmptyExpansion? = null) : EmptyExpansion() {
        override fun toString(): String {
            return expansionToString(mapOf(
                    "operator" to tenant))
        }
    }
}
