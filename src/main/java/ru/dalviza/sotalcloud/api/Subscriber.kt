/*
 * Models a subscriber as Gson reads it. Serialized names differ from property names: "language"
 * fills localeCode and "operator" fills tenant. The nested Expansion names which related object to
 * expand.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Subscriber(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("ext_id")
    val extId: String = "",
    @SerializedName("username")
    val username: String = "",
    @SerializedName("npvr_limit")
    val npvrLimit: Int = 0,
    @SerializedName("language")
    val localeCode: String = "",
    @SerializedName("operator")
    val tenant: Tenant? = null
) {
    class Expansion(
        val tenant: EmptyExpansion? = null,
    ) : EmptyExpansion() {
        override fun toString(): String {
            // The key is "operator", the JSON name of tenant, not the property name.
            return expansionToString(mapOf("operator" to tenant))
        }
    }
}
