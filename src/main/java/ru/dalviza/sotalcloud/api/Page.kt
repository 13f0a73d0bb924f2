/*
 * Gson-mapped page descriptor; only default has a fallback value, so there is no no-argument
 * constructor. Row groups a list of cards under a header and card type.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Page(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
    @SerializedName("name") val name: String,
    @SerializedName("default") val default: Boolean = false
) {

    class Row(
        @SerializedName("header") val header: String,
        @SerializedName("card_type") val cardType: String,
        @SerializedName("cards") val cards: List<Card>
    )
}
