package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

/**
 * Same as MovieAssetProducer, except the type filter is optional and no "year" key is added. With
 * both flags false, the order list is empty.
 */
internal class CategoryAssetProducer(
    private val expand: Asset.Expansion,
    private val limit: Int,
    private val type: String?,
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

        request.limit = limit

        // A null type leaves assets of every type eligible.
        if (type != null)
            request.type = Filter.Factory.eq(type)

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

        val sorters: MutableList<Sorter> = mutableListOf()

        if (favoriteFirst)
            sorters.add(Sorter("favorite"))
        if (featuresFirst)
            sorters.add(Sorter("featured", false))

        request.order = sorters

        return app.api.getAssetList(request)
    }
}
