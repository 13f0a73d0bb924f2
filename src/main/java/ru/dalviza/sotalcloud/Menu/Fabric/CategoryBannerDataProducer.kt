package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Ad
import ru.dalviza.sotalcloud.api.AdRequest
import ru.dalviza.sotalcloud.api.Filter

internal class CategoryBannerDataProducer(private val bannerType: String) : Function1<SotalcloudApplication, List<Ad>> {
	override fun invoke(app: SotalcloudApplication): List<Ad> {
		// The second ":"-separated part is the category id, so "category:12" queries
		// "!category_id:12".
		val s = bannerType.split(":")
		if (s.size > 1) {
			return app.api.getAdList(AdRequest(Filter.eq("!category_id:${s[1]}"), expand = Ad.Expansion(wildcard = true)))
		} else {
			// With no second part, no request is made.
			return emptyList()
		}
	}
}
