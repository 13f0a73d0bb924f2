package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Ad
import ru.dalviza.sotalcloud.api.AdRequest
import ru.dalviza.sotalcloud.api.Filter

/**
 * Fetches the ads tagged for the home screen, with each ad's items expanded in the same request.
 */
internal object HomeDataProducer : Function1<SotalcloudApplication, List<Ad>> {
	override fun invoke(app: SotalcloudApplication): List<Ad> {
		return app.api.getAdList(AdRequest(Filter.eq("screen:home"), expand = Ad.Expansion(wildcard = true)))
	}
}
