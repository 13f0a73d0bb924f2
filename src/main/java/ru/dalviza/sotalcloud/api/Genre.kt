/*
 * Gson-mapped genre record with snake_case JSON keys; every property has a default, so Kotlin also
 * generates a no-argument constructor.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Genre(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("ext_id") val extId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("order") val order: Int = 0
) : Serializable {
    companion object {
        const val serialVersionUID: Long = 727566175075960653L
    }

    class Expansion : EmptyExpansion()
}
