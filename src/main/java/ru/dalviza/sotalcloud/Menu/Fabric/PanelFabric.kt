/*
 * Builds the menu's panels from XML descriptors. Each descriptor is first resolved against the
 * panel_list templates, which are parsed once and cached for all instances. It is then routed by
 * its name to an info panel, a banner, a scroll or collection panel, a category block, a record
 * status panel or a nested container. Scroll and collection panels get a data producer chosen by
 * the "request" parameter and an item producer chosen by the "item" parameter. A descriptor that
 * fails to build is logged and left out, so one broken entry does not empty a whole screen.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import android.content.Context
import android.util.Log
import io.reactivex.Single
import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset
import ru.dalviza.sotalcloud.Menu.Module.Info.Channel.ChannelInfoPanel
import ru.dalviza.sotalcloud.Menu.Module.Info.MovieInfoPanel
import ru.dalviza.sotalcloud.Menu.Module.Info.ProgramInfoPanel
import ru.dalviza.sotalcloud.Menu.Module.Info.Series.EpisodeBrowser
import ru.dalviza.sotalcloud.Menu.Module.Info.Series.SeriesInfoPanel
import ru.dalviza.sotalcloud.Menu.Panel.Block.CategoryBlock
import ru.dalviza.sotalcloud.Menu.Panel.Block.PanelContainer
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItemBuilder
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.AutoScrollPanel
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.CollectionPanel
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.ManualScrollPanel
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.ManualScrollPanelAdaptive
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.Menu.Panel.Records.RecordsStatusPanel
import ru.dalviza.sotalcloud.Net.AssetRequest
import ru.dalviza.sotalcloud.Net.BaseListRequest
import ru.dalviza.sotalcloud.Net.ChannelRequest
import ru.dalviza.sotalcloud.Net.LastWatchedRequest
import ru.dalviza.sotalcloud.Net.MovieCollectionRequest
import ru.dalviza.sotalcloud.Net.RecordRequest
import ru.dalviza.sotalcloud.Net.ScheduleRequest
import ru.dalviza.sotalcloud.Net.ShowcaseRequest
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.AppLog
import ru.dalviza.sotalcloud.Utility.Data.DataManager
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Program
import java.util.Locale

class PanelFabric(private val context: Context) {

    private var moduleType: ModuleType? = null

    fun setModuleType(moduleType: ModuleType) {
        this.moduleType = moduleType
    }

    /**
     * Builds one panel per descriptor, in list order. A null list gives an empty result. Templates
     * are loaded first because resolving a descriptor needs the cached list. Each descriptor's own
     * name is written into its "source" parameter, so even a bare tag such as <ManualScroll/> is
     * looked up in panel_list before it is built. Any exception from one descriptor is logged and
     * only that panel is dropped.
     */
    fun create(descriptorList: List<DataManager.XMLTag>?, info: Any?): MutableList<Panel<*>> {
        loadInfo()
        val panelList = mutableListOf<Panel<*>>()
        if (descriptorList != null) {
            for (i in descriptorList.indices) {
                val descriptor = descriptorList[i]
                descriptor.parameterList["source"] = descriptor.name
                try {
                    val panel = create(descriptor, info)
                    panelList.add(panel)
                } catch (e: Exception) {
                    AppLog.error(e)
                }
            }
        }
        return panelList
    }

    /**
     * Names are compared ignoring case. An info panel is built only when the info object has the
     * matching type. For example, "MovieInfo" with a series Asset skips its branch, matches none
     * of the later names and ends in createContainer. Any name not listed here also becomes a
     * container. Callers using this overload directly must have loaded the templates if the
     * descriptor carries a "source".
     */
    fun create(initialDescriptor: DataManager.XMLTag, info: Any?): Panel<*> {
        val descriptor = updatePanelDescriptor(initialDescriptor)
        val name = descriptor.name
        Log.d("PanelFabric", String.format("creating panel type:%s", name))
        return when {
            "Banner".equals(name, true) -> createBanner(descriptor)
            "MovieInfo".equals(name, true) && info is Asset && info.type == "movie" -> {
                MovieInfoPanel(context, info)
            }
            "SeriesInfo".equals(name, true) && info is Asset && info.type == "series" ->
                SeriesInfoPanel(context, info)
            "ChannelInfo".equals(name, true) && info is Asset && info.type == "channel" ->
                ChannelInfoPanel(context, info)
            "ShowInfo".equals(name, true) && info is Program -> 
                ProgramInfoPanel(context, info)
            "EpisodeBrowser".equals(name, true) && info is Asset && info.type == "series" -> 
                EpisodeBrowser(context, info)
            "ManualScroll".equals(name, true) -> createManualScroll(descriptor, info)
            "AutoScroll".equals(name, true) -> createAutoScroll(descriptor, info)
            "Collection".equals(name, true) -> createCollection(descriptor, info)
            "CategoryBlock".equals(name, true) -> createCategoryBlock(descriptor)
            "RecordStatus".equals(name, true) -> createRecordStatus(descriptor)
            else -> createContainer(descriptor, info)
        }
    }

    /**
     * The template list lives in the companion object, so R.xml.panel_list is parsed at most once
     * per process and is shared by every factory instance.
     */
    private fun loadInfo() {
        if (panelInfoList == null) {
            panelInfoList = DataManager.parse(context, R.xml.panel_list)
        }
    }

    /**
     * Works recursively while the descriptor has a "source". The named template (or a new empty
     * tag with that name if none exists) becomes the base. The caller's children are appended
     * after the template's own, and the caller's parameters are copied onto it. The call repeats
     * on the result, so templates can point to other templates. Resolution stops once the
     * resulting descriptor has no "source" parameter.
     */
    private fun updatePanelDescriptor(descriptor: DataManager.XMLTag): DataManager.XMLTag {
        val source = descriptor.parameterList["source"] ?: return descriptor
        val result = getPanelInfo(source) ?: DataManager.createTag(source)
        result.children.addAll(descriptor.children)
        descriptor.copyParametersTo(result, "source")
        return updatePanelDescriptor(result)
    }

    /**
     * Throws NullPointerException if loadInfo has not run. Returns a copy, so adding children or
     * parameters during resolution never changes the cached template. The first case-insensitive
     * name match wins.
     */
    private fun getPanelInfo(key: String): DataManager.XMLTag? {
        for (descriptor in panelInfoList ?: throw NullPointerException()) {
            if (key.equals(descriptor.name, true)) {
                return descriptor.copy()
            }
        }
        return null
    }

    /**
     * Passes title, actionTitle and actionSegue down to the child descriptors before building
     * them, then builds the children through the list overload. A failing child is dropped instead
     * of failing the container. The underline flag is on only for a case-insensitive "true".
     */
    private fun createContainer(panelInfo: DataManager.XMLTag, info: Any?): Panel<*> {
        val panelContainer = PanelContainer(context)
        panelContainer.setTitle(panelInfo.parameterList["title"])
        panelContainer.setButtonTitle(panelInfo.parameterList["actionTitle"])
        panelContainer.setShowTitleUnderlines("true".equals(panelInfo.parameterList["showContainerUnderline"], true))
        panelInfo.copyParametersTo(panelInfo.children, "title", "actionTitle", "actionSegue")
        panelContainer.setPanelList(create(panelInfo.children, info))
        panelInfo.parameterList["actionSegue"]?.let { actionSegueName ->
            panelContainer.setActionSegue(ModuleType.custom(actionSegueName))
        }
        return panelContainer
    }

    /**
     * A missing bannerType defaults to "home". The type is lowercased with the default locale
     * before matching. "category:" and "genre:" types pass the whole string, prefix included, to
     * their producer. An unknown type throws, and the list overload logs it and skips the banner.
     * Banner items use a null item type.
     */
    private fun createBanner(descriptor: DataManager.XMLTag): Panel<*> {
        val bannerType = (descriptor.parameterList["bannerType"] ?: "home").lowercase(Locale.getDefault())
        
        val dataProducer: Function1<SotalcloudApplication, List<Any>> = when {
            bannerType == "home" -> {
                HomeDataProducer
            }
            bannerType == "channels" -> {
                ChannelsDataProducer
            }
            bannerType == "catchup" -> {
                CatchupDataProducer
            }
            bannerType.startsWith("category:") -> {
                CategoryBannerDataProducer(bannerType)
            }
            bannerType.startsWith("genre:") -> {
                GenreBannerDataProducer(bannerType)
            }
            else -> {
                throw IllegalArgumentException("Unknown banner type $bannerType")
            }
        }
        
        return AutoScrollPanel(
            context,
            ProcessedBannerDataProducer(dataProducer),
            createItemProducer(
                context, 
                null
            )
        )
    }

/**
 * Adapts the item-building step into a function from raw data to panel items. A null itemType is
 * allowed and is used for banners.
 */
private fun createItemProducer(context: Context, itemType: String?): Function1<List<Any>, List<PanelItem<*>>> {
    return PanelItemProducer(context, itemType)
}

    /**
     * Chooses the producer that loads a panel's raw data. A missing "request" becomes "<null>",
     * which falls to the else branch and throws. "limit" defaults to 21 and "null" gives 0, while
     * any other non-numeric text makes toInt throw. The same holds for category_id and genre_id.
     * "favorite" stays null when absent, but the other flags default to false. All flags are on
     * only for exactly "true", so "True" counts as false. The shortcut key is spelled
     * "featuresFirst".
     */
    private fun createDataProducer(parameterList: Map<String, String>, info: Any?):
            Function1<SotalcloudApplication, List<Any>> {

        val requestType = parameterList["request"]?.lowercase(Locale.getDefault()) ?: "<null>"
        val assetType = parameterList["type"]
        val categoryExtID = parameterList["category"]
        val genreExtID = parameterList["genre"]
        val categoryId = parameterList["category_id"]?.toInt()
        val genreId = parameterList["genre_id"]?.toInt()
        val sort = parameterList["sort"]
        val limit = parameterList["limit"]?.let { if (it == "null") 0 else it.toInt() } ?: 21
        val favorite = parameterList["favorite"]?.let { it == "true" }
        val favoriteFirst = parameterList["favoriteFirst"]?.let { it == "true" } ?: false
        val featureFirst = parameterList["featuresFirst"]?.let { it == "true" } ?: false

        // Every producer below gets the same preview setting, read once per call.
        val previewExpansion = Asset.previewExpansion

        return when (requestType) {
            "program_stack_lcn_sorted_request" -> {
                ProgramStackLcnSortedProducer(previewExpansion, favorite, favoriteFirst)
            }
            "channel favorite" -> {
                ChannelFavoriteProducer(previewExpansion, limit)
            }
            "record scheduled" -> {
                RecordScheduledProducer
            }
            "program stack" -> {
                ProgramStackProducer(previewExpansion)
            }
            "record recorded" -> {
                RecordRecordedProducer
            }
            "category_asset_request" -> {
                CategoryAssetProducer(
                    previewExpansion,
                    limit,
                    assetType,
                    categoryExtID,
                    categoryId,
                    genreExtID,
                    genreId,
                    favorite,
                    favoriteFirst,
                    featureFirst
                )
            }
            "last watched" -> {
                // Listed so these request names give a specific message rather than the generic
                // unknown-request error; both still throw and the panel is skipped.
                throw IllegalArgumentException("support for $requestType not implemented")
            }
            "channel_lcn_sorted_request" -> {
                ChannelLcnSortedProducer(previewExpansion, categoryExtID, genreExtID, favorite, favoriteFirst)
            }
            "showcase" -> {
                throw IllegalArgumentException("support for $requestType not implemented")
            }
            "channel live" -> {
                ChannelLiveProducer(previewExpansion)
            }
            "catch up" -> {
                CatchUpProducer
            }
            "movie" -> {
                MovieAssetProducer(
                    previewExpansion, limit, categoryExtID, categoryId,
                    genreExtID, genreId, favorite, favoriteFirst, featureFirst
                )
            }
            "video" -> {
                SeriesOrMovieListProducer(
                    previewExpansion, limit, categoryExtID, categoryId, genreExtID,
                    genreId, favorite
                )
            }
            "asset_request" -> {
                SortedAssetListProducer(
                    previewExpansion,
                    assetType,
                    limit,
                    categoryExtID,
                    categoryId,
                    genreExtID,
                    genreId,
                    favorite,
                    favoriteFirst,
                    featureFirst,
                    sort
                )
            }
            "record current" -> {
                RecordCurrentProducer
            }
            "nar_home_movies" -> {
                NarHomeMoviesProducer
            }
            "channel" -> {
                ChannelProducer(
                    previewExpansion, limit, categoryExtID, genreExtID,
                    favorite, favoriteFirst
                )
            }
            "recommended" -> {
                // Only this producer receives the info object, so related results can depend on
                // the item being shown.
                RelatedAssetsProducer(
                    previewExpansion, info, assetType, limit, categoryExtID,
                    categoryId, favorite, sort, genreExtID, genreId
                )
            }
            "tv_serial" -> {
                TvSerialProducer(
                    previewExpansion, limit, categoryExtID, categoryId,
                    genreExtID, genreId, favorite, favoriteFirst, featureFirst
                )
            }
            else -> {
                throw IllegalArgumentException("Unknown request $requestType")
            }
        }
    }

    /**
     * Maps the same request names to request builders. Unlike the data producer, "favorite"
     * defaults to false here, a non-numeric limit becomes null instead of throwing, and "movie
     * collection" is also accepted. The match is on the lowercased name, so "Channel Live" selects
     * "channel live".
     */
    private fun createRequestBuilder(descriptor: DataManager.XMLTag, info: Any?): BaseListRequest<*> {
        val parameterList = descriptor.parameterList
        val requestType = parameterList["request"] ?: ""
        val categoryExtID = parameterList["category"]
        val genreExtID = parameterList["genre"]
        val assetType = parameterList["type"]
        val categoryId = parameterList["category_id"]?.toInt()
        val genreId = parameterList["genre_id"]?.toInt()
        val sort = parameterList["sort"]
        val limitParam = parameterList["limit"]
        // Missing limit defaults to 21; "null" or an unparsable value means no limit
        val limit: Int? = if (limitParam == null) 21 else if (limitParam == "null") null else limitParam.toIntOrNull()
        val favorite = parameterList["favorite"]?.let { it == "true" } ?: false
        val favoriteFirst = parameterList["favoriteFirst"]?.let { it == "true" } ?: false
        val featureFirst = parameterList["featuresFirst"]?.let { it == "true" } ?: false
        Log.d("PanelFabric", "createRequestBuilder requestType:$requestType")

        return when (requestType.lowercase(Locale.getDefault())) {
            "program_stack_lcn_sorted_request" -> {
                // Asks for the next 15 programs per channel, compared with 3 for "program stack".
                ChannelRequest.load()
                    .favorite(favorite)
                    .favoriteFirst(favoriteFirst)
                    .loadNextPrograms(15)
                    .useV2(AppDecisionConfig.useApiV2InScheduleRequest)
            }
            "channel favorite" -> {
                // Always asks for favorite channels, whatever the "favorite" parameter says.
                AssetRequest.load().type("channel").favorite(true).limit(limit)
            }
            "record scheduled" -> {
                RecordRequest.load().scheduled()
            }
            "program stack" -> {
                ChannelRequest.load().favorite(favorite).loadNextPrograms(3)
            }
            "record recorded" -> {
                RecordRequest.load().recorded()
            }
            "category_asset_request" -> {
                AssetRequest.load().categoryExtID(categoryExtID).category(categoryId)
                        .genre(genreExtID).genre(genreId).type(assetType).limit(limit)
                        .favoriteFirst(favoriteFirst).featuresFirst(featureFirst).favorite(favorite)
                        .useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            "last watched" -> {
                LastWatchedRequest.load().type(assetType)
            }
            "channel_lcn_sorted_request" -> {
                // Ignores the "limit" parameter and orders by channel number ("lcn").
                AssetRequest.load().categoryExtID(categoryExtID).genre(genreExtID)
                        .type(assetType).limit(null).favoriteFirst(favoriteFirst).favorite(favorite)
                        .orderBy("lcn").useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            "showcase" -> {
                ShowcaseRequest.base()
            }
            "channel live" -> {
                ChannelRequest.load().loadCurrentProgram()
            }
            "catch up" -> {
                ScheduleRequest.load().loadOldPrograms().catchUpRequired(true)
            }
            "movie" -> {
                // Fixes the type to movie and sorts newest year first.
                AssetRequest.load().categoryExtID(categoryExtID).category(categoryId)
                        .orderBy("-year").genre(genreExtID).type("movie").limit(limit)
                        .favoriteFirst(favoriteFirst).featuresFirst(featureFirst)
                        .favorite(favorite).useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            "video" -> {
                AssetRequest.load().categoryExtID(categoryExtID).genre(genreExtID)
                        .type("movie,package").limit(limit)
                        .favorite(favorite).useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            "asset_request" -> {
                AssetRequest.load().categoryExtID(categoryExtID).genre(genreExtID)
                        .type(assetType).limit(limit).favoriteFirst(favoriteFirst)
                        .favorite(favorite).orderBy(sort).useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            "record current" -> {
                RecordRequest.load().current()
            }
            "channel" -> {
                AssetRequest.load().categoryExtID(categoryExtID).genre(genreExtID)
                        .type("channel").limit(limit).favoriteFirst(favoriteFirst)
                        .favorite(favorite).useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            "movie collection" -> {
                MovieCollectionRequest.base()
            }
            "recommended" -> {
                when {
                    // With a video asset that has at least one genre, the request is built from
                    // that asset's id and its first genre. The genre and limit parameters are then
                    // not used. Otherwise it falls back to a plain filtered asset list.
                    info is BaseVideoAsset && info.genreList.isNotEmpty() ->
                        AssetRequest.load().recommended(info.id).categoryExtID(categoryExtID)
                                .genre(info.genreList[0].id).type(assetType).favorite(favorite)
                    else -> {
                        AssetRequest.load().categoryExtID(categoryExtID).genre(genreExtID)
                                .type(assetType).limit(limit).favoriteFirst(favoriteFirst)
                                .favorite(favorite).orderBy(sort).useV2(AppDecisionConfig.useApiV2InAssetRequest)
                    }
                }
            }
            "tv_serial" -> {
                AssetRequest.load().categoryExtID(categoryExtID).category(categoryId)
                        .genre(genreExtID).type("series").limit(limit)
                        .favoriteFirst(favoriteFirst).featuresFirst(featureFirst)
                        .favorite(favorite)
                        .useV2(AppDecisionConfig.useApiV2InAssetRequest)
            }
            else -> {
                // Unknown names throw, and the list overload turns that into a skipped panel.
                throw Exception("Unknown request $requestType")
            }
        }
    }

    /**
     * A missing "item" becomes "unknown". The config flag picks the adapter-based panel, which
     * takes the item type directly, or the older panel, which takes a prepared item producer.
     */
    private fun createManualScroll(panelInfo: DataManager.XMLTag, info: Any?): Panel<*> {
        val parameterList = panelInfo.parameterList
        val type = parameterList["item"] ?: "unknown"
        val dataProducer = createDataProducer(parameterList, info)

        return if (AppDecisionConfig.useAdapterBasedScrollPanel) {
            ManualScrollPanelAdaptive(
                context = context,
                itemType = type,
                dataProducer = dataProducer
            )
        } else {
            ManualScrollPanel(
                context = context,
                dataProducer = dataProducer,
                producer = createItemProducer(context, type)
            )
        }
    }

    private fun createAutoScroll(panelInfo: DataManager.XMLTag, info: Any?): Panel<*> {
        val parameterList = panelInfo.parameterList
        // Unlike manual scroll, a missing "item" becomes the text "null", which matches no item
        // type.
        val type = parameterList["item"] ?: "null"
        val dataProducer = createDataProducer(parameterList, info)
        val itemProducer = createItemProducer(context, type)
        return AutoScrollPanel(context, dataProducer, itemProducer)
    }

    /**
     * The same "type" parameter is read twice. Here it picks the collection style, and in
     * createDataProducer it is the asset type filter. Only "mytv" (any case) picks the my-TV
     * collection; anything else gets the base one.
     */
    private fun createCollection(panelInfo: DataManager.XMLTag, info: Any?): Panel<*> {
        val parameterList = panelInfo.parameterList
        val type = parameterList["item"] ?: "null"
        val collectionType = parameterList["type"] ?: "null"
        val dataProducer = createDataProducer(parameterList, info)
        val itemProducer = createItemProducer(context, type)
        val collectionPanel = when (collectionType.lowercase(Locale.getDefault())) {
            "mytv" -> CollectionPanel.myTV(context, dataProducer, itemProducer)
            else -> CollectionPanel.base(context, dataProducer, itemProducer)
        }
        // The value is in seconds and is converted to milliseconds, so "30" schedules updates
        // every 30000 ms. Non-numeric text makes toInt throw, and the panel is then skipped.
        val updateDelaySec = parameterList["update_delay_sec"]
        updateDelaySec?.let {
            collectionPanel.planUpdateByTime(it.toInt().toLong() * 1000)
        }
        return collectionPanel
    }

    private fun createCategoryBlock(panelInfo: DataManager.XMLTag): Panel<*> {
        // Both category and sourceType are required; a missing one throws and the block is skipped
        // by the list overload. sourceSort may be null.
        val category = panelInfo.parameterList["category"] ?: throw Exception("No category for category block panel")
        val sourceType = panelInfo.parameterList["sourceType"] ?: throw Exception("No source type for category block panel")
        val sourceSort = panelInfo.parameterList["sourceSort"]
        return CategoryBlock(context, category, sourceType, sourceSort)
    }

    /**
     * No descriptor parameters are used.
     */
    private fun createRecordStatus(panelInfo: DataManager.XMLTag): Panel<*> {
        return RecordsStatusPanel(context)
    }

    /**
     * Resolves the item builder from "item", builds the request for the descriptor, and returns a
     * Single that produces the panel items.
     */
    private fun createPanelItemRequest(panelInfo: DataManager.XMLTag, info: Any?): Single<List<PanelItem<*>>?> {
        val type = panelInfo.parameterList["item"]
        val itemBuilder = createItemBuilder(context, type)
        return createRequestBuilder(panelInfo, info).buildPanelItems(itemBuilder)
    }

    /**
     * Same request resolution as above, but yields raw video assets typed by "item" instead of
     * panel items.
     */
    private fun createDataItemsRequest(panelInfo: DataManager.XMLTag, info: Any?): Single<MutableList<BaseVideoAsset>?> {
        val type = panelInfo.parameterList["item"]
        return createRequestBuilder(panelInfo, info).buildDataItems(type)
    }

    companion object {
        /**
         * Shared template cache, filled by loadInfo and read by getPanelInfo.
         */
        private var panelInfoList: List<DataManager.XMLTag>? = null
        
        /**
         * Item names are matched with case. "movie_item" and "Movie" both map to the movie type. A
         * null or unknown name leaves the builder's default type in place.
         */
        fun createItemBuilder(context: Context, itemType: String?): PanelItemBuilder {
            val builder = PanelItemBuilder(context)
            itemType?.let {
                when (it) {
                    "Channel" -> builder.type = PanelItemBuilder.Type.Channel
                    "movie_item" -> builder.type = PanelItemBuilder.Type.Movie
                    "Program stack" -> builder.type = PanelItemBuilder.Type.Schedule
                    "Movie collection" -> builder.type = PanelItemBuilder.Type.MovieCollection
                    "Movie" -> builder.type = PanelItemBuilder.Type.Movie
                    "Program" -> builder.type = PanelItemBuilder.Type.Program
                    "ChannelFastPlayItem" -> builder.type = PanelItemBuilder.Type.ChannelInstantPlay
                    else -> {}
                }
            }
            return builder
        }
    }
}
