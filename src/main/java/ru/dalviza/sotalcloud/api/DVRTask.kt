/*
 * Holds a recording task mapped from JSON by Gson: its state string, error text, start and end
 * times, and links to a recorder, channel, program and thumbnail. The nested Expansion decides
 * which linked objects the server should expand.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName
import java.util.Date

class DVRTask(
    @SerializedName("id")val id:Int = 0,
    @SerializedName("state")val state: String = "",
    @SerializedName("error")val error: String = "",
    @SerializedName("start_time")val start: Date = Date(),
    @SerializedName("end_time")val end: Date = Date(),
    @SerializedName("name")val name:String = "",
    @SerializedName("description")val description:String = "",
    @SerializedName("recorder")val recorder: Device? = null,
    @SerializedName("live")val channel: Asset? = null,
    @SerializedName("event")val program: Program? = null,
    @SerializedName("thumbnail")val thumbnail: Resource? = null
)
{
    companion object
    {
        // Known values of the state field, for comparing against what the server returns.
        const val STATE_PENDING   = "pending"
        const val STATE_SCHEDULED = "scheduled"
        const val STATE_RECORDING = "recording"
        const val STATE_RECORDED  = "recorded"
        const val STATE_ERROR     = "error"

        // One shared Device with id 0 and ext_id "x:npvr", with every other field left empty or
        // false.
        val npvrRecorder: Device = Device(0,"x:npvr","",false,false,0,null)
    }

    class Expansion (
        val thumbnail: Resource.Expansion? = null,
        var wildcard: Boolean = false
    ): EmptyExpansion() {
        override fun toString(): String {
            // Wildcard takes precedence, so "*" is returned even when a thumbnail expansion is
            // set.
            if (wildcard)
                return "*"

            val map = mapOf(
                "thumbnail" to thumbnail
            )

            // With no thumbnail this yields "". A thumbnail that renders empty gives "thumbnail";
            // any other rendering gives "thumbnail(...)".
            return expansionToString(map)
        }
    }
}
