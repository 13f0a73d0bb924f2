package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Ad
import ru.dalviza.sotalcloud.api.AdRequest
import ru.dalviza.sotalcloud.api.Filter

internal class GenreBannerDataProducer(private val bannerType: String) : Function1<SotalcloudApplication, List<Ad>> {
	override fun invoke(app: SotalcloudApplication): List<Ad> {
		// The third ":"-separated part is the genre id, so "genre:5:7" queries "!genre_id:7".
		val s = bannerType.split(":")
		if (s.size > 2) {
			return app.api.getAdList(AdRequest(Filter.eq("!genre_id:${s[2]}"), expand = Ad.Expansion(wildcard = true)))
		} else {
			// With fewer than three parts, no request is made.
			return emptyList()
		}
	}
}
