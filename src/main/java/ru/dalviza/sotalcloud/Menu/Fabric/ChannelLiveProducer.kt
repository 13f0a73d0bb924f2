package ru.dalviza.sotalcloud.Menu.Fabric

import java.util.Date
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.ProgramRequest
import ru.dalviza.sotalcloud.api.Sorter

internal class ChannelLiveProducer(private val expand: Asset.Expansion) : Function1<SotalcloudApplication, List<Asset>> {
	override fun invoke(app: SotalcloudApplication): List<Asset> {
		val assetRequest = AssetRequest(expand = expand)
		// One instant serves as both bounds, so only programs with start_at < now < end_at are
		// requested.
		val now = Date(System.currentTimeMillis())
		assetRequest.type = Filter.eq("channel")
		assetRequest.scheduleRequest = ProgramRequest(
				start = Filter.lt(now),
				end = Filter.gt(now)
		)
		// Channels come back ordered by "lcn".
		assetRequest.order = listOf(Sorter("lcn"))
		return app.api.getAssetList(assetRequest)
	}
}
