/*
 * Gson-mapped display card. Only title is declared non-nullable; subtitle, image, background and
 * link URL may be null.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Card(
    @SerializedName("title"          ) val title          : String,
    @SerializedName("subtitle"       ) val subtitle       : String?,
    @SerializedName("image_url"      ) val imageURL       : String?,
    @SerializedName("background_url" ) val backgroundURL  : String?,
    @SerializedName("url"            ) val URL            : String?
)
