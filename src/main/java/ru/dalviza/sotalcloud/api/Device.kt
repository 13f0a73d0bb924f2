/*
 * Models a device mapped from JSON by Gson. It carries parental-control flags and level, plus an
 * optional platform and subscriber. The nested Expansion names which of those two linked objects
 * to expand.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Device (
    @SerializedName("id")val id:Int = 0,
    @SerializedName("ext_id")val extId:String = "",
    @SerializedName("name")val name:String = "",
    @SerializedName("pc")val pc:Boolean = false,
    @SerializedName("pc_hide_adult_content")val pcHideAdultContent:Boolean = false,
    @SerializedName("pc_level")val pcLevel:Int = 0,
    @SerializedName("platform")val platform: Platform? = null,
    @SerializedName("subscriber")val subscriber: Subscriber? = null
)
{
    class Expansion (
        val platform: Platform.Expansion? = null,
        val subscriber: Subscriber.Expansion? = null
    ): EmptyExpansion() {
        override fun toString(): String {
            // mapOf keeps insertion order, so platform always comes before subscriber. If both are
            // set and render empty, the result is "platform,subscriber".
            val map = mapOf(
                "platform" to platform,
                "subscriber" to subscriber
            )
            return expansionToString(map);
        }
    }
}
