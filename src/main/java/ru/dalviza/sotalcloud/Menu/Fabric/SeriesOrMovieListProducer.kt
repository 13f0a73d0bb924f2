/*
 * Fetches, when invoked with the application, a list of assets whose type is series or movie. The
 * list is narrowed by whichever optional category, genre and favorite filters were given and
 * capped by the limit.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter

internal class SeriesOrMovieListProducer(
	private val expand: Asset.Expansion,
	private val limit: Int,
	private val category: String?,
	private val categoryId: Int?,
	private val genre: String?,
	private val genreId: Int?,
	private val isFavorite: Boolean?
) : Function1<SotalcloudApplication, List<Asset>> {
	override fun invoke(app: SotalcloudApplication): List<Asset> {
		val assetRequest = AssetRequest(expand = expand)
		assetRequest.type = Filter.either(listOf("series", "movie"))
		assetRequest.limit = limit
		if (category != null) {
			assetRequest.categoryExtId = Filter.eq(category)
		}
		if (categoryId != null) {
			assetRequest.categoryId = Filter.eq(categoryId)
		}
		// Genre by external id and genre by numeric id are independent, so both filters are set
		// when both are given.
		if (genre != null) {
			assetRequest.genreExtId = Filter.eq(genre)
		}
		if (genreId != null) {
			assetRequest.genreId = Filter.eq(genreId)
		}
		if (isFavorite != null) {
			assetRequest.favorite = Filter.eq(isFavorite)
		}
		return app.api.getAssetList(assetRequest)
	}
}
