package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter

/**
 * Fetches channels up to limit; sortedWith is stable, so favorites move first while server order
 * is kept within each group.
 */
internal class ChannelFavoriteProducer(private val expand: Asset.Expansion,private  val limit:Int) : Function1<SotalcloudApplication, List<Asset>> {
    override fun invoke(app:SotalcloudApplication) =
        app.api.getAssetList(AssetRequest(expand = expand).apply {
            type = Filter.Factory.eq("channel")
            limit = this@ChannelFavoriteProducer.limit
        }).sortedWith(FavoritesFirstComparator())
}
