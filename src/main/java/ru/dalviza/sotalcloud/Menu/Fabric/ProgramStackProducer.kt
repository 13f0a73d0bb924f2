package ru.dalviza.sotalcloud.Menu.Fabric

import java.util.Date
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.ProgramRequest
import ru.dalviza.sotalcloud.api.Sorter

internal class ProgramStackProducer(private val expand: Asset.Expansion) :Function1<SotalcloudApplication, List<Asset>>{
    override fun invoke(app:SotalcloudApplication): List<Asset> {
        val ctime = Date(System.currentTimeMillis())
        return app.api.getAssetList(AssetRequest(expand = expand).apply {
            type=Filter.Factory.eq("channel")
            // Each channel's schedule holds up to three programs starting after ctime, earliest
            // first.
            scheduleRequest = ProgramRequest(
                start = Filter.Factory.gt(ctime),
                limit = 3,
                order = listOf<Sorter>(Sorter("start_time"))
            )
            // Sorted by favorite, then by lcn within equal favorite values.
            order = listOf<Sorter>( Sorter("favorite"), Sorter("lcn"))
        })
    }
}
