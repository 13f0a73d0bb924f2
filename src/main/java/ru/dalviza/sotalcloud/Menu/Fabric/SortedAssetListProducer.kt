/*
 * Builds an asset request from an optional type, category, genre and favorite filters plus a
 * limit, assembles its sort order from flags, and fetches the list through the application's api
 * when invoked.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import java.util.ArrayList
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Sorter

internal class SortedAssetListProducer(
	private val expand: Asset.Expansion,
	private val type: String?,
	private val limit: Int,
	private val category: String?,
	private val categoryId: Int?,
	private val genre: String?,
	private val genreId: Int?,
	private val isFavorite: Boolean?,
	private val favoriteFirst: Boolean,
	private val featuresFirst: Boolean,
	private val sort: String?
) : Function1<SotalcloudApplication, List<Asset>> {
	override fun invoke(app: SotalcloudApplication): List<Asset> {
		val assetRequest = AssetRequest(expand = expand)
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
		if (genre != null) {
			assetRequest.genreExtId = Filter.eq(genre)
		}
		if (genreId != null) {
			assetRequest.genreId = Filter.eq(genreId)
		}
		if (isFavorite != null) {
			assetRequest.favorite = Filter.eq(isFavorite)
		}
		// Sorters are added in priority order: favorite, then featured, then the caller's sort.
		// For example, favoriteFirst with sort "title" gives the order [favorite, title].
		val order = ArrayList<Sorter>()
		if (favoriteFirst) {
			order.add(Sorter("favorite"))
		}
		if (featuresFirst) {
			order.add(Sorter("featured", false))
		}
		if (sort != null) {
			order.add(Sorter(sort))
		}
		// The order is assigned even when it is empty, so a request with no flags and no sort
		// carries an empty list rather than leaving order unset as RelatedAssetsProducer does.
		assetRequest.order = order
		return app.api.getAssetList(assetRequest)
	}
}
