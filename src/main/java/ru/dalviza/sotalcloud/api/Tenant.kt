/*
 * Describes an operator's settings as Gson reads them, with JSON keys renamed: "user_agreement"
 * fills termsOfUse and "localization_languages" fills localeCodes.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

/**
 * Flags and counts default to false or 0. Optional values such as vastURL, playbackSessionLimit
 * and localeCodes default to null instead.
 */
class Tenant(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("ext_id")
    val extId: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("logo_url")
    val logoURL: String? = null,
    @SerializedName("npvr")
    val npvr: Boolean = false,
    @SerializedName("subscriber_npvr_limit")
    val subscriberNPVRLimit: Int = 0,
    @SerializedName("vast_enabled")
    val vast: Boolean = false,
    @SerializedName("vast_url")
    val vastURL: String? = null,
    @SerializedName("playback_session_limit")
    val playbackSessionLimit: Int? = null,
    @SerializedName("localization_languages")
    val localeCodes: List<String>? = null,
    @SerializedName("customer_portal_url")
    val customerPortalURL: String? = null,
    @SerializedName("user_agreement")
    val termsOfUse: String? = null
)
