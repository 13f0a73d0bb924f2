/*
 * Builds a movie-only asset query from settings fixed at construction and fetches the list through
 * the application's api each time it is invoked. Each nullable filter is applied only when set,
 * and the sort order comes from the two boolean flags, with year always appended last.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

/**
 * Holds the query settings, so the same request can be rerun against any application instance.
 */
internal class MovieAssetProducer(
    private val expand: Asset.Expansion,
    private val limit: Int,
    private val category: String?,
    private val categoryId: Int?,
    private val genre: String?,
    private val genreId: Int?,
    private val isFavorite: Boolean?,
    private val favoriteFirst: Boolean,
    private val featuresFirst: Boolean
) : (SotalcloudApplication) -> List<Asset> {
    override operator fun invoke(app: SotalcloudApplication): List<Asset> {
        val request = AssetRequest(expand = expand)

        request.type = Filter.Factory.eq("movie")
        request.limit = limit

        if (category != null)
            request.categoryExtId = Filter.Factory.eq(category)

        if (categoryId != null)
            request.categoryId = Filter.Factory.eq(categoryId)

        if (genre != null)
            request.genreExtId = Filter.Factory.eq(genre)

        if (genreId != null)
            request.genreId = Filter.Factory.eq(genreId)

        if (isFavorite != null)
            request.favorite = Filter.Factory.eq(isFavorite)

        // Sorters are added in this order: favorite if requested, then featured, then year. With
        // both flags false, the list holds only the year sorter.
        val sorters: MutableList<Sorter> = mutableListOf()

        if (favoriteFirst)
            sorters.add(Sorter("favorite"))
        if (featuresFirst)
            sorters.add(Sorter("featured", false))
        sorters.add(Sorter("year", false))

        request.order = sorters

        return app.api.getAssetList(request)
    }
}
