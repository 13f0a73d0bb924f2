/*
 * Maps the startup payload with Gson: categories, live genres, this device and the live, movie and
 * series counts. Expansion describes which of these fields to expand and renders that choice as
 * text through expansionToString. The keys it uses repeat the SerializedName strings, so renaming
 * a JSON field means changing both places.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Bootstrap (
    @SerializedName("categories"        ) val categories        : List<Category>?            = null,
    @SerializedName("live_genres"       ) val liveGenres        : List<Genre>?               = null,
    @SerializedName("my_device"         ) val myDevice          : Device?                    = null,
    @SerializedName("live_count"        ) val liveCount         : Int                        = 0,
    @SerializedName("movie_count"       ) val movieCount        : Int                        = 0,
    @SerializedName("series_count"      ) val seriesCount       : Int                        = 0
)
{
    class Expansion (
          val categories       :     Category.Expansion? = null,
          val liveGenres       :        Genre.Expansion? = null,
          val myDevice         :       Device.Expansion? = null,
          val liveCount        :         EmptyExpansion? = null,
          val movieCount       :         EmptyExpansion? = null,
          val seriesCount      :         EmptyExpansion? = null
    ) : EmptyExpansion()
    {
        override fun toString() : String {
            // The three count fields take a plain EmptyExpansion rather than a type-specific
            // expansion.
            return expansionToString(mapOf(
                "categories"   to categories,
                "live_genres"  to liveGenres,
                "my_device"    to myDevice,
                "live_count"   to liveCount,
                "movie_count"  to movieCount,
                "series_count" to seriesCount
            ))
        }
    }
}
