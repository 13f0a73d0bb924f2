/*
 * Describes a catalog asset read from JSON through Gson annotations, which may be a series holding
 * seasons that in turn hold episodes, together with its resources, genres and entitlements. Lookup
 * helpers pick streams, posters and trailers out of the resources list by type and category.
 * Episode navigation finds an episode's season and episode position in the nested seriesSeasons
 * lists, then steps one place forward or back, crossing season boundaries. The nested Expansion
 * type renders which related fields a request should include, and the companion holds two preset
 * instances.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Asset(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("type")
    val type: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("description")
    val description: String = "",
    @SerializedName("year")
    val year: Int? = null,
    @SerializedName("lcn")
    val lcn: Int? = null,
    @SerializedName("duration")
    val duration: Int? = null,
    @SerializedName("imdb")
    val imdb: Double = 0.0,
    @SerializedName("kinopoisk")
    val kinopoisk: Double = 0.0,
    @SerializedName("age_limit")
    val ageLimit: Int = 0,
    @SerializedName("series_seasons")
    val seriesSeasons: List<Asset>? = null,
    @SerializedName("season_index")
    val seasonIndex: Int = 0,
    @SerializedName("season_episodes")
    var seasonEpisodes: List<Asset>? = null,
    @SerializedName("episode_season_id")
    val episodeSeasonId: Int? = null,
    @SerializedName("episode_index")
    val episodeIndex: Int = 0,
    @SerializedName("categories")
    val categories: List<Category>? = null,
    @SerializedName("genres")
    val genres: List<Genre>? = null,
    @SerializedName("persons")
    val persons: List<Person>? = null,
    @SerializedName("resources")
    val resources: List<Resource>? = null,
    @SerializedName("favorite")
    var favorite: Boolean = false,
    @SerializedName("blocked")
    var blocked: Boolean = false,
    @SerializedName("entitlement")
    val entitlement: List<Entitlement>? = null,
    var schedule: MutableList<Program> = ArrayList()
) : Serializable {
    // When wildcard is set, toString returns "*" and ignores every other field; otherwise the five
    // named sub-expansions go to expansionToString.
    class Expansion(
        val categories: Category.Expansion? = null,
        val genres: Genre.Expansion? = null,
        val resources: Resource.Expansion? = null,
        val favorite: EmptyExpansion? = null,
        val blocked: EmptyExpansion? = null,
        var wildcard: Boolean = false,
    ) : EmptyExpansion() {
        override fun toString(): String = when {
            wildcard -> "*"
            else -> expansionToString(
                mapOf(
                    "categories" to categories,
                    "genres" to genres,
                    "resources" to resources,
                    "favorite" to favorite,
                    "blocked" to blocked
                )
            )
        }
    }

    // Only a stream resource with an empty category qualifies, so categorised streams such as
    // trailer or catchup entries are skipped.
    fun getStream() = resources?.find { it.type.stream() && it.category == "" }

    // Takes the first picture in list order whose category is poster or poster_blueprint, with no
    // preference between the two.
    fun getPoster() = resources?.find { it.type.picture() && when (it.category) {
        "poster" -> true
        "poster_blueprint" -> true
        else -> false
    } }

    // A null resources list yields an empty list rather than null.
    fun getTrailers() = (resources ?: listOf()).filter { it.category == "trailer" }

    // Matches on id, so a different Genre instance with the same id still counts.
    fun containsGenre(g: Genre) = genres?.find { it.id == g.id } != null

    // A null entitlement list counts as not entitled.
    fun entitled() = entitlement?.isNotEmpty() ?: false

    fun catchupAvailable() = resources?.find { it.category == "catchup" } != null

    // Returns null when there are no seasons, the episode is not found, or it is the last episode
    // of the last season. The lambda's seasonEpisodes is really seriesSeasons. Example: a cursor
    // of (0, 4) in a five-episode season becomes (0, 5), which rolls over to (1, 0).
    fun findEpisodeAfter(episode: Asset): Asset? = seriesSeasons?.let { seasonEpisodes ->
        val idx = findEpisodeCursor(episode) ?: return null
        var i = idx.let { (s, e) -> s to e + 1 }
        var season = seasonEpisodes[i.first]
        // The non-null assertion holds here because the cursor was found inside this season's
        // episode list.
        if (i.second >= season.seasonEpisodes!!.size) {
            i = i.first + 1 to 0
            season = seasonEpisodes.getOrNull(i.first) ?: return null
        }
        season.seasonEpisodes?.getOrNull(i.second)
    }

    // Mirrors findEpisodeAfter: a cursor of (1, 0) becomes (1, -1) and rolls back to the last
    // episode of season 0.
    fun findEpisodeBefore(episode: Asset): Asset? = seriesSeasons?.let { seasonEpisodes ->
        val idx = findEpisodeCursor(episode) ?: return null
        var i = idx.let { (s, e) -> s to e - 1 }
        var season = seasonEpisodes[i.first]
        if (i.second < 0) {
            season = seasonEpisodes.getOrNull(i.first - 1) ?: return null
            i = i.first - 1 to season.seasonEpisodes!!.size - 1
        }
        // If the previous season has no episodes, the index is -1 and getOrNull yields null.
        season.seasonEpisodes?.getOrNull(i.second)
    }

    // Returns (season index, episode index) of the episode within seriesSeasons, or null if absent
    private fun findEpisodeCursor(episode: Asset): Pair<Int, Int>? {
        (seriesSeasons ?: listOf()).forEachIndexed { season, asset ->
            (asset.seasonEpisodes ?: listOf()).forEachIndexed { idx, ast ->
                if (ast == episode) return season to idx
            }
        }
        // Episodes are compared with ==, which for this plain class means the same instance, so
        // the argument must come from this series' own season lists.
        return null
    }

    companion object {
        /**
         * Asks for categories, genres, resources with their urls, and the favorite and blocked
         * flags.
         */
        val previewExpansion = Expansion(
            categories = Category.Expansion(),
            genres = Genre.Expansion(),
            resources = Resource.Expansion(url = true),
            favorite = EmptyExpansion(),
            blocked = EmptyExpansion()
        )

        val fullExpansion = Expansion(
            wildcard = true
        )

        /**
         * Fixed value for Java serialization, so serialized assets stay readable only while it
         * stays unchanged.
         */
        const val serialVersionUID: Long = 727566175075960653
    }
}
