/*
 * Builds a request for assets related to a source object and fetches the list through the
 * application's api when invoked with the application. Each nullable parameter adds its filter
 * only when it is set, and the limit is always applied.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

internal class RelatedAssetsProducer(
	private val expand: Asset.Expansion,
	private val obj: Any?,
	private val type: String?,
	private val limit: Int,
	private val category: String?,
	private val categoryId: Int?,
	private val isFavorite: Boolean?,
	private val sort: String?,
	private val genre: String?,
	private val genreId: Int?
) : Function1<SotalcloudApplication, List<Asset>> {
	override fun invoke(app: SotalcloudApplication): List<Asset> {
		val assetRequest = AssetRequest(expand = expand)
		// When the source is an Asset, its own id gets a not-equal filter so that it is left out
		// of its own related list.
		if (obj is Asset) {
			assetRequest.id = Filter.neq(obj.id)
		}
		if (type != null) {
			assetRequest.type = Filter.eq(type)
		}
		assetRequest.limit = limit
		if (category != null) {
			assetRequest.categoryExtId = Filter.eq(category)
		}
		if (categoryId != null) {
			assetRequest.categoryId = Filter.eq(categoryId)
		}
		if (isFavorite != null) {
			assetRequest.favorite = Filter.eq(isFavorite)
		}
		if (sort != null) {
			assetRequest.order = listOf(Sorter(sort))
		}
		val asset = obj as? Asset
		// A source asset with genres overrides the genre and genreId parameters. For example,
		// genres with ids 3 and 7 give an either filter over [3, 7]. The !! holds because this
		// branch runs only for a non-empty list.
		if (!asset?.genres.isNullOrEmpty()) {
			assetRequest.genreId = Filter.either(asset?.genres!!.map { it.id })
		} else {
			if (genre != null) {
				assetRequest.genreExtId = Filter.eq(genre)
			}
			if (genreId != null) {
				assetRequest.genreId = Filter.eq(genreId)
			}
		}
		return app.api.getAssetList(assetRequest)
	}
}
