package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

internal object NarHomeMoviesProducer : Function1<SotalcloudApplication, List<Asset>> {
    override fun invoke(app:SotalcloudApplication): List<Asset> {
        // Fetches up to 20 liked movies sorted by year.
        val resmovies = app.api.getAssetList(AssetRequest(type = Filter.Factory.eq("movie"),
            favorite = Filter.Factory.eq(1),
            limit = 20, order = listOf<Sorter>(Sorter("year", false)),
            expand = Asset.previewExpansion))

        // Top up with featured assets, excluding those already returned
        val resrest = if (resmovies.size<20) app.api.getAssetList(AssetRequest(id = Filter.Factory.neither(resmovies.map { it.id } + listOf(0)),
            categoryExtId = Filter.Factory.eq("featured"),
            limit = 20 - resmovies.size,order = listOf<Sorter>(Sorter("year", false)),
            expand = Asset.previewExpansion)) else listOf<Asset>()

        // Liked movies come first, then featured ones; e.g. 12 liked movies leave a limit of 8 for
        // the second request.
        return resmovies + resrest
    }
}
