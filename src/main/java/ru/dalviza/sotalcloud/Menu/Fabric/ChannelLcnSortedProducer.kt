package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

internal class ChannelLcnSortedProducer(
    private val expand: Asset.Expansion,
    private val category:String?,
    private val genre:String?,
    private val isFavorite:Boolean?,
    private val favoriteFirst: Boolean
) : Function1<SotalcloudApplication, List<Asset>> {
    override fun invoke(app: SotalcloudApplication): List<Asset> {
        val assets = app.api.getAssetList(AssetRequest(expand = expand).apply {
            type=Filter.Factory.eq("channel")
            // A null category, genre or isFavorite leaves that filter unset; no limit is sent.
            category?.let { categoryExtId = Filter.Factory.eq(it) }
            genre?.let { genreExtId = Filter.Factory.eq(it) }
            isFavorite?.let { favorite = Filter.Factory.eq(it) }
            order = listOf<Sorter>(Sorter("lcn"))
        })
        // The server returns channels in lcn order; the stable sort then moves favorites ahead,
        // each group staying in lcn order.
        return if (favoriteFirst)
            assets.sortedWith(FavoritesFirstComparator())
        else assets
    }
}
