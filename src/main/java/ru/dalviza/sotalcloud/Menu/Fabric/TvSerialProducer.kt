package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

internal class TvSerialProducer(
	private val expand: Asset.Expansion,
	private val limit: Int,
	private val category: String?,
	private val categoryId: Int?,
	private val genre: String?,
	private val genreId: Int?,
	private val isFavorite: Boolean?,
	private val favoriteFirst: Boolean,
	private val featuresFirst: Boolean
) : Function1<SotalcloudApplication, List<Asset>> {
	override fun invoke(app: SotalcloudApplication): List<Asset> {
		val assetRequest = AssetRequest(expand = expand)
		assetRequest.type = Filter.eq("series")
		// Null filter arguments below leave that field unset. The external-id and numeric-id
		// filters for category or genre can both be set at once.
		assetRequest.limit = limit
		if (category != null) {
			assetRequest.categoryExtId = Filter.eq(category)
		}
		if (categoryId != null) {
			assetRequest.categoryId = Filter.eq(categoryId)
		}
		if (genre != null) {
			assetRequest.genreExtId = Filter.eq(genre)
		}
		if (genreId != null) {
			assetRequest.genreId = Filter.eq(genreId)
		}
		if (isFavorite != null) {
			assetRequest.favorite = Filter.eq(isFavorite)
		}
		// Sort keys are added in priority order: favorite, then featured, then year.
		val order = ArrayList<Sorter>()
		if (favoriteFirst) {
			order.add(Sorter("favorite"))
		}
		if (featuresFirst) {
			order.add(Sorter("featured", false))
		}
		// Year is always the last key, so it only orders assets that tie on the optional keys
		// before it.
		order.add(Sorter("year", false))
		assetRequest.order = order
		return app.api.getAssetList(assetRequest)
	}
}
