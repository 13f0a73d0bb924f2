/*
 * Serializable, Gson-mapped category with its optional nested genres. Expansion renders either
 * "*", which expands every field, or just the genres expansion through expansionToString.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Category(
    @SerializedName("id"             ) var id             : Int,
    @SerializedName("ext_id"         ) var extId          : String,
    @SerializedName("name"           ) var name           : String,
    @SerializedName("order"          ) var order          : Int        = 0,
    @SerializedName("genres"         ) var genres         : List<Genre>? = null
)
: Serializable
{
    class Expansion (
          val wildcard           : Boolean = false,
          val genres             : Genre.Expansion? = null
    ) : EmptyExpansion()
    {
        override fun toString() : String {
            // a wildcard expands every field
            if (wildcard)
                return "*"
            else
                return expansionToString(mapOf(
                    "genres" to genres
                ))
        }
    }

    companion object
    {
        // A fixed serialVersionUID keeps Java serialization of Category compatible across builds
        // as long as this value is left unchanged.
        const val serialVersionUID: Long = 727566175075960653L
    }
}
