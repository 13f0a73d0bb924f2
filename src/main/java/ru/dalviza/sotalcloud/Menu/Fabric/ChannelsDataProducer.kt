package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Ad
import ru.dalviza.sotalcloud.api.AdRequest
import ru.dalviza.sotalcloud.api.Filter

/**
 * Fetches the ads tagged for the channels screen, with each ad's items expanded in the same
 * request.
 */
internal object ChannelsDataProducer : Function1<SotalcloudApplication, List<Ad>> {
	override fun invoke(app: SotalcloudApplication): List<Ad> {
		return app.api.getAdList(AdRequest(Filter.eq("screen:channels"), expand = Ad.Expansion(wildcard = true)))
	}
}
