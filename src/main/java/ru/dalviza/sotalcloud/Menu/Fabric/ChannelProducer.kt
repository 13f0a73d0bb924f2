package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter

internal class ChannelProducer(
    private val expand: Asset.Expansion,
    private val limit:Int,
    private val category:String?,
    private val genre:String?,
    private val isFavorite:Boolean?,
    private val favoriteFirst: Boolean
) :Function1<SotalcloudApplication, List<Asset>>{
    override fun invoke(app: SotalcloudApplication): List<Asset> {
        val assets = app.api.getAssetList(AssetRequest(expand = expand).apply {
            type=Filter.Factory.eq("channel")
            limit = this@ChannelProducer.limit
            // A null category, genre or isFavorite leaves that filter unset instead of filtering
            // on null.
            category?.let { categoryExtId = Filter.Factory.eq(it) }
            genre?.let { genreExtId = Filter.Factory.eq(it) }
            isFavorite?.let { favorite = Filter.Factory.eq(it) }
        })
        // The request sets no order; the stable sort moves favorites ahead and keeps server order
        // within each group.
        return if (favoriteFirst)
            assets.sortedWith(FavoritesFirstComparator())
        else assets
    }
}
