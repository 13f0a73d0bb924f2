/*
 * Builds a reactive request that loads video assets and returns them as one list. Chained setters
 * record filters, paging and ordering flags in the shared Source and in fields of this object.
 * getRequest then takes one of two paths. The favorites path downloads the favorites feed and
 * filters and caps it on the client. The other path turns Source into query parameters for the v1
 * or v2 asset endpoint. Both paths then reorder the list, and an unfiltered channel list is cached
 * on this instance. Each setter changes state that a later getRequest reads, so all configuration
 * must happen before the request is built.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Assets.Category;
import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Assets.Genre;
import ru.dalviza.sotalcloud.Menu.Assets.SeriesEpisode;
import ru.dalviza.sotalcloud.Menu.Assets.SeriesPackage;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class AssetRequest extends BaseListRequest<BaseVideoAsset> {

    /**
     * Request functions that turn a RequestSource into a JSON response from the favorites
     * endpoint, the v1 asset list endpoint and the v2 asset list endpoint.
     */
    private final static RequestFunction favoriteRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.favorite);
    private final static RequestFunction assetRequestFunction = RequestFunction.getPath(RequestLinkService.Type.assetList);
    private final static RequestFunction assetRequestFunctionV2 = RequestFunction.getStandard(RequestLinkService.Type.assetListV2);

    /**
     * Holds every filter and paging value. Its parameters are read when a request is converted,
     * not when a setter is called.
     */
    private final Source source = new Source();
    private boolean isFavorite = false;
    /**
     * Passed to sortFunction as its flag, so favorite assets move to the front. This applies only
     * on the non-favorite path.
     */
    private boolean favoriteFirst = false;
    private boolean featuresFirst = false;
    private String mOrderby = null;

    /**
     * Starts empty and is filled by the first channel-list load on this instance. It is never
     * cleared here, so later channel-list requests on the same object reuse it.
     */
    @NonNull
    private List<BaseVideoAsset> channelListCache = new ArrayList<>();

    protected AssetRequest() {
    }

    public static AssetRequest load() {
        return new AssetRequest();
    }

    public static SearchAssetRequest search() {
        return SearchAssetRequest.create();
    }

    /**
     * Returns a mapper that keeps only the elements that are instances of type, subclasses
     * included, and casts them. For example, with Channel.class, a list [movie, channel, channel]
     * becomes the two channels, in their original order.
     */
    public static <Type extends BaseVideoAsset>
    Function<List<BaseVideoAsset>, List<Type>> filterFunction(final Class<Type> type) {
        return new Function<List<BaseVideoAsset>, List<Type>>() {
            @Override
            public List<Type> apply(@NonNull final List<BaseVideoAsset> assets) throws Exception {
                final List<Type> result = new ArrayList<>();
                for (final BaseVideoAsset asset : assets) {
                    if (type.isInstance(asset)) {
                        result.add(type.cast(asset));
                    }
                }

                return result;
            }
        };
    }

    /**
     * Replaces any earlier id list with a new one-element list. This leaves idList non-null, so
     * isChannelList is false and getRequest keeps SeriesEpisode items.
     */
    public AssetRequest id(int id) {
        source.idList = new ArrayList<>();
        source.idList.add(id);
        return this;
    }

    /**
     * Used only on v2, where it forms the parameter key idListType + "[in]".
     */
    public AssetRequest idListType(@Nullable final String idListType) {
        source.idListType = idListType;
        return this;
    }

    /**
     * An empty list still counts as non-null. No id parameter is sent, but getRequest does not
     * drop SeriesEpisode items.
     */
    public AssetRequest idList(@Nullable final List<Integer> idList) {
        source.idList = idList;
        return this;
    }

    public AssetRequest type(@Nullable final String type) {
        source.type = type;
        return this;
    }

    public AssetRequest favorite(boolean favorite) {
        isFavorite = favorite;
        return this;
    }

    public AssetRequest favoriteFirst(boolean favoriteFirst) {
        this.favoriteFirst = favoriteFirst;
        return this;
    }

    public AssetRequest featuresFirst(boolean featuresFirst) {
        this.featuresFirst = featuresFirst;
        return this;
    }

    public AssetRequest orderBy(String orderBy) {
        mOrderby = orderBy;
        return this;
    }

    /**
     * Also makes getSource ask for one extra item, and the loaded list then drops the asset with
     * this id.
     */
    public AssetRequest recommended(final int recommendedID) {
        source.recommendedID = recommendedID;
        return this;
    }

    public AssetRequest category(@Nullable Integer categoryID) {
        source.categoryID = categoryID;
        return this;
    }

    public AssetRequest categoryExtID(@Nullable final String categoryExtID) {
        source.categoryExtID = categoryExtID;
        return this;
    }

    /**
     * This overload and genre(Integer) both accept null, so a bare genre(null) call is ambiguous
     * at compile time and needs a cast.
     */
    public AssetRequest genre(@Nullable final String genreExtID) {
        source.genreExtID = genreExtID;
        return this;
    }

    public AssetRequest genre(@Nullable final Integer genreID) {
        source.genreID = genreID;
        return this;
    }

    /**
     * Zero by default. Any non-zero offset stops isChannelList from matching.
     */
    public AssetRequest offset(final int offset) {
        source.offset = offset;
        return this;
    }

    /**
     * Defaults to 20 in Source. Null or a value of zero or less sends no paging parameters, and on
     * the favorites path null means no cap.
     */
    public AssetRequest limit(@Nullable final Integer limit) {
        source.limit = limit;
        return this;
    }

    @NonNull
    @Override
    protected Single<List<BaseVideoAsset>> getRequest() {
        Single<List<BaseVideoAsset>> baseRequest;
        // In favorite mode, sortFunction() passes false, so only featuresFirst can reorder the
        // list. The favoriteFirst flag is not used on this path.
        if (isFavorite) {
            baseRequest = getLoadFavoriteRequest().map(sortFunction());
        } else {
            baseRequest = getLoadRequest().map(sortFunction(favoriteFirst));

            // When the cache is filled, the second branch returns it without running the network
            // request.
            if (source.isChannelList()) {
                final Single<List<BaseVideoAsset>> finalBaseRequest = baseRequest;
                // Single.just reads channelListCache when this chain is assembled, not when it is
                // subscribed. A Single built while the cache was empty therefore fetches again on
                // every subscription.
                baseRequest = Single.just(channelListCache).flatMap(new Function<List<BaseVideoAsset>, SingleSource<? extends List<BaseVideoAsset>>>() {
                    @Override
                    public SingleSource<? extends List<BaseVideoAsset>> apply(@NonNull List<BaseVideoAsset> items) throws Exception {
                        if (items.isEmpty()) {
                            return finalBaseRequest.map(new Function<List<BaseVideoAsset>, List<BaseVideoAsset>>() {
                                @Override
                                public List<BaseVideoAsset> apply(@NonNull List<BaseVideoAsset> items) throws Exception {
                                    // Stores the loaded list by reference, not a copy. Later
                                    // getRequest calls on this instance return this same list
                                    // object.
                                    channelListCache = items;
                                    return items;
                                }
                            });
                        } else {
                            return Single.just(channelListCache);
                        }
                    }
                });
            }
        }

        // With no id list set, SeriesEpisode items are dropped from the list; every other asset
        // type gets through this step.
        if (source.idList == null) {
            baseRequest = baseRequest.map(new Function<List<BaseVideoAsset>, List<BaseVideoAsset>>() {
                @Override
                public List<BaseVideoAsset> apply(@NonNull List<BaseVideoAsset> assetList) throws Exception {
                    ArrayList<BaseVideoAsset> list = new ArrayList<>();
                    for (BaseVideoAsset asset : assetList) {
                        if (!(asset instanceof SeriesEpisode)) {
                            list.add(asset);
                        }
                    }
                    return list;
                }
            });
        }


        return baseRequest;
    }

    @NonNull
    private Single<List<BaseVideoAsset>> getFavoriteToHomeScreen() {
        // Requests up to 20 favorite movies and series through the v2 endpoint, newest year first.
        RequestSource requestSource = RequestSource.simple("$expand", "resources(url)",
                "limit", "20",
                "favorite[eq]", "1",
                "type[in]", "movie,series",
                "$orderby", "-year",
                "$expand", "*");

        final Single<JSON> request = Single.just(requestSource).map(assetRequestFunctionV2);

        return request.map(BaseVideoAsset.mapFunctionV2());
    }

    private Single<List<BaseVideoAsset>> getFeaturedToHomeScreen() {
        // Requests up to 20 movies and series from one fixed category through the v2 endpoint,
        // starting at offset 0 and newest year first.
        RequestSource requestSource = RequestSource.simple("categories.id[eq]", "1896",
                "$offset", "0",
                "$limit", "20",
                "type[in]", "movie,series",
                "$orderby", "-year",
                "$expand", "*");
        final Single<JSON> request = Single.just(requestSource).map(assetRequestFunctionV2);

        return request.map(BaseVideoAsset.mapFunctionV2());
    }

    @NonNull
    private Single<List<BaseVideoAsset>> getLoadFavoriteRequest() {
        // An empty RequestSource adds no query parameters, so the favorites endpoint returns the
        // whole favorites list and all filtering happens in the steps below.
        return Single.just(RequestSource.empty()).
                map(favoriteRequestFunction).
                map(new Function<JSON, JSON>() {
                    @Override
                    public JSON apply(@NonNull JSON json) throws Exception {
                        JSON collectionResult = JSON.array();
                        // Walks the "favorites" array. When Source has a type, it keeps only
                        // entries whose "type" string matches it, ignoring case.
                        JSON favoriteList = json.getJSON("favorites");
                        for (int i = 0; i < favoriteList.length(); i++) {
                            JSON item = favoriteList.getJSON(i);
                            String type = item.getString("type");
                            if (source.type == null || source.type.equalsIgnoreCase(type)) {
                                collectionResult.add(item);
                            }
                        }
                        // Rewraps the kept entries under "collection" before passing them to
                        // BaseVideoAsset.mapFunction.
                        JSON result = JSON.dictionary();
                        result.put("collection", collectionResult);
                        return result;
                    }
                }).
                map(BaseVideoAsset.mapFunction()).
                map(new Function<List<BaseVideoAsset>, List<BaseVideoAsset>>() {
                    @Override
                    public List<BaseVideoAsset> apply(@NonNull List<BaseVideoAsset> list) throws Exception {
                        List<BaseVideoAsset> result = new ArrayList<>();
                        for (BaseVideoAsset item : list) {
                            // Stops once the result reaches the limit. With the default of 20 and
                            // 30 matching favorites, only the first 20 that pass checkMovie are
                            // kept.
                            if (source.limit != null && result.size() >= source.limit)
                                break;

                            if (checkMovie(item))
                                result.add(item);
                        }
                        return result;
                    }
                });
    }

    /**
     * Returns true only when the item passes every filter set in Source. A null filter is skipped,
     * so with no filters set every item passes.
     */
    private boolean checkMovie(BaseVideoAsset item) {
        if (source.type != null) {
            // "series", in any case, is matched by the SeriesPackage class and not by the item's
            // type string.
            if (source.type.equalsIgnoreCase("series")) {
                if (!(item instanceof SeriesPackage)) {
                    return false;
                }
            } else {
                // Any other type is compared with item.type case-sensitively. The earlier JSON
                // filter, by contrast, ignores case.
                if (!source.type.equals(item.type)) {
                    return false;
                }
            }

        }
        if (source.genreID != null) {
            if (!item.containsGenre(source.genreID))
                return false;
        }
        if (source.genreExtID != null) {
            if (!item.containsGenre(source.genreExtID))
                return false;
        }
        if (source.categoryID != null) {
            if (!item.containsCategory(source.categoryID))
                return false;
        }
        if (source.categoryExtID != null) {
            if (!item.containsCategory(source.categoryExtID))
                return false;
        }
        return true;
    }

    @NonNull
    private Single<List<BaseVideoAsset>> getLoadRequest() {
        final boolean isMovie;
        if (source.type != null) {
            isMovie = source.type.equalsIgnoreCase("movie");
        } else {
            isMovie = false;
        }

        // Resolves category and genre ids first, then sends the request to the v2 or v1 endpoint.
        // The same useApiVersion2 flag picks both the request function and the response mapper, so
        // they always match.
        return source.getSource().
                map(source.useApiVersion2 ? assetRequestFunctionV2 : assetRequestFunction).
                map(source.useApiVersion2 ? BaseVideoAsset.mapFunctionV2() : BaseVideoAsset.mapFunction()).
                map(new Function<List<BaseVideoAsset>, List<BaseVideoAsset>>() {
                    @Override
                    public List<BaseVideoAsset> apply(@NonNull List<BaseVideoAsset> list) throws Exception {
                        System.out.println("getLoadRequest " + list.size());
                        if (source.recommendedID != null) {
                            // Walks backwards so that removing an element does not shift the
                            // indices still to be visited. This drops the recommended asset, which
                            // getSource made room for by asking for one extra item.
                            for (int i = list.size() - 1; i >= 0; i--) {
                                BaseVideoAsset a = list.get(i);
                                if (a.id == source.recommendedID)
                                    list.remove(i);
                            }
                        }

                        return list;
                    }
                });
    }

    /**
     * If list1 has 20 or more items, it is returned unchanged. Otherwise both lists are
     * concatenated, duplicates by id are dropped, and the result is capped at 20. For example, 15
     * items in list1 plus 10 in list2, 3 of them duplicates, give 22 unique items, of which the
     * first 20 are kept.
     */
    private static List mergeLists(List list1, List list2) throws Exception {
        if (list1.size() < 20) {
            ArrayList<Object> combined = new ArrayList<>();
            ArrayList<Object> result = new ArrayList<>();


            combined.addAll(list1);
            combined.addAll(list2);

            // The first occurrence of an id wins, so list1 entries take precedence over list2
            // entries. Elements must be BaseVideoAsset, or the cast throws.
            HashSet<Integer> seenIds = new HashSet<>();

            for (int i = 0; i < combined.size(); i++) {
                BaseVideoAsset asset = (BaseVideoAsset) combined.get(i);
                if (seenIds.add(asset.id))
                    if (result.size() != 20) {
                        result.add(combined.get(i));
                    }
            }
            return result;
        } else {
            return list1;
        }
    }

    /**
     * Runs the same pipeline as getLoadRequest, with the type forced to series.
     */
    @NonNull
    private Single<List<BaseVideoAsset>> getLoadRequests() {

        // This writes into the shared Source. The series type therefore stays in effect for every
        // later request built from this instance.
        source.type = "series";

        return source.getSource().
                map(source.useApiVersion2 ? assetRequestFunctionV2 : assetRequestFunction).
                map(source.useApiVersion2 ? BaseVideoAsset.mapFunctionV2() : BaseVideoAsset.mapFunction()).
                map(new Function<List<BaseVideoAsset>, List<BaseVideoAsset>>() {
                    @Override
                    public List<BaseVideoAsset> apply(@NonNull List<BaseVideoAsset> list) throws Exception {
                        if (source.recommendedID != null) {
                            for (int i = list.size() - 1; i >= 0; i--) {
                                BaseVideoAsset a = list.get(i);
                                if (a.id == source.recommendedID)
                                    list.remove(i);
                            }
                        }
                        return list;
                    }
                });
    }

    /**
     * Uses sortFunction(false), which skips favorite grouping and applies only the featuresFirst
     * ordering.
     */
    @NonNull
    private Function<List<BaseVideoAsset>, List<BaseVideoAsset>> sortFunction() {
            return sortFunction(false);
    }

    /**
     * The parameter shadows the field of the same name and carries the favoriteFirst value passed
     * in by getRequest.
     */
    @NonNull
    private Function<List<BaseVideoAsset>, List<BaseVideoAsset>> sortFunction(final boolean isFavorite) {
        return new Function<List<BaseVideoAsset>, List<BaseVideoAsset>>() {

            @Override
            public List<BaseVideoAsset> apply(@NonNull List<BaseVideoAsset> assetList) throws Exception {
                Iterator<BaseVideoAsset> iterator = assetList.iterator();
                while (iterator.hasNext() && iterator.next() instanceof Channel) {
                }

                // When the flag is set, sortFavoritesFirst also applies the featured ordering to
                // the non-favorite group. The next branch is therefore needed only when the flag
                // is clear.
                if (isFavorite) {
                    assetList = sortFavoritesFirst(assetList,featuresFirst);
                }

                if (!isFavorite && featuresFirst) {
                    assetList = sortFeaturesFirst(assetList);
                }
                return assetList;
            }
        };
    }

    /**
     * Splits the list into favorites and the rest, keeping each group's original order. Favorites
     * come first, and only the rest is optionally sorted with featured items first. For example,
     * plain A, featured B, favorite C and featured D, with featuresFirst true, become [C, B, D,
     * A].
     */
    List<BaseVideoAsset> sortFavoritesFirst(List<BaseVideoAsset> assetList,Boolean featuresFirst) {
        List<BaseVideoAsset> favorites = new ArrayList<>();
        List<BaseVideoAsset> other = new ArrayList<>();
        for (int i = 0; i < assetList.size(); i++) {
            BaseVideoAsset asset = assetList.get(i);
            if (asset.isFavorite()) favorites.add(asset);
            else other.add(asset);
        }

        List<BaseVideoAsset> sorted = new ArrayList<>();
        System.out.println("jewejigijoewgijogwjiowijoweg " + favorites.size());
        sorted.addAll(favorites);
        // Compares the boxed Boolean with true by unboxing it, so a null argument would throw.
        if (featuresFirst == true) sorted.addAll(sortFeaturesFirst(other));
        else sorted.addAll(other);
        return sorted;
    }

    /**
     * Splits the list into featured items and the rest, keeping relative order, and returns a new
     * list. An empty input gives an empty result.
     */
    List<BaseVideoAsset> sortFeaturesFirst(List<BaseVideoAsset> assetList) {
        List<BaseVideoAsset> features = new ArrayList<>();
        List<BaseVideoAsset> other = new ArrayList<>();


            for (int i = 0; i < assetList.size(); i++) {
                BaseVideoAsset asset = assetList.get(i);
                if (asset.isFeatured()) features.add(asset);
                else other.add(asset);
            }

            List<BaseVideoAsset> result = new ArrayList<>();
            result.addAll(features);
            result.addAll(other);
            return result;
    }

    public AssetRequest expand(final String expand) {
        // Sent as $expand only on v2. The default is "*".
        source.expand = expand;
        return this;
    }

    public AssetRequest useV2(final boolean useV2) {
        // Switches both the query parameter names and the response mapper used by getLoadRequest.
        source.setVersion2(useV2);
        return this;
    }

    /**
     * Holds the filter state for one AssetRequest. As an inner class, it also reads mOrderby from
     * the outer object when parameters are built.
     */
    private class Source {

        @Nullable
        private List<Integer> idList;

        private String idListType;

        private Integer genreID;
        private String genreExtID;
        private Integer categoryID;
        private String categoryExtID;
        private int offset;
        /**
         * The default of 20 applies unless limit() is called. Because of it, isChannelList is true
         * only after limit(null) has been called.
         */
        private Integer limit = 20;
        private boolean useApiVersion2 = false;

        @Nullable
        private String type;

        public String expand = "*";

        @Nullable
        private Integer recommendedID;

        /**
         * Zips the resolved category and genre ids, where -1 means none, into a RequestSource. The
         * parameter dictionary is built only when convertToRequestParameters is called, and it
         * reads the Source fields at that moment.
         */
        @NonNull
        Single<RequestSource> getSource() {
            return this.getCategoryRequest().
                    zipWith(getGenreRequest(), new BiFunction<Integer, Integer, RequestSource>() {
                        @Override
                        public RequestSource apply(@NonNull final Integer categoryID, @NonNull final Integer genreID) throws Exception {
                            return new RequestSource() {

                                @Override
                                public JSON convertToRequestParameters() throws Exception {

                                    System.out.println("getSource " + categoryExtID);
                                    JSON result = JSON.dictionary();

                                    // On v2, the ids are joined into one comma-separated value,
                                    // for example [3, 5] becomes "3,5". On v1, the list itself is
                                    // sent as "id".
                                    if (idList != null && !idList.isEmpty()) {
                                        if (useApiVersion2) result.put(idListType + "[in]", listToString(idList, ","));
                                        else result.put("id", idList);
                                    }

                                    // On v2, an external category id is looked up among locally
                                    // saved categories. It is sent only if one is found.
                                    if (categoryExtID != null && useApiVersion2) {
                                        Category category = CategoryRequest.getSavedCategoryByExtID(categoryExtID);
                                        if (category != null)
                                            result.put("categories.id[eq]", category.id);
                                    }

                                    // This categoryID is the zipped lambda parameter, not the
                                    // field. Its value is -1 when no category was given, so the
                                    // check skips the parameter in that case.
                                    if (categoryID > 0) {
                                        if (useApiVersion2) result.put("categories.id[eq]", categoryID);
                                        else result.put("category_id", categoryID);
                                    }

                                    if (genreID > 0) {
                                        if (useApiVersion2) result.put("genres.id[eq]", genreID);
                                        else result.put("genre_id", genreID);
                                    }

                                    // One extra item is requested when recommendedID is set,
                                    // because that asset is removed after loading. For example, on
                                    // v1 with offset 40 and limit 20, "enum" is sent as "40,21".
                                    if (limit != null && limit > 0) {
                                        int l = limit;

                                        if (recommendedID != null) {
                                            l++;
                                        }

                                        if (useApiVersion2) {
                                            result.put("$offset", offset);
                                            result.put("$limit", l);
                                        } else result.put("enum", offset + "," + l);
                                    }

                                    // The exclude parameter is sent only for a positive
                                    // recommendedID. The extra item above, however, is requested
                                    // for any non-null value.
                                    if (recommendedID != null && recommendedID > 0) {
                                        result.put("exclude", recommendedID);
                                    }

                                    if (type != null) {
                                        if (useApiVersion2) {
                                            result.put("type[eq]", type);
                                        } else {
                                            // On v1, "series" is sent as a package of type
                                            // tv_series. A comma-separated type becomes a list of
                                            // strings, and any other type is sent as is.
                                            if (type.equalsIgnoreCase("series")) {
                                                result.put("type", "package");
                                                result.put("package_type", "tv_series");
                                            } else if (type.contains(",")) {
                                                result.put("type", Arrays.asList(type.split(",")));
                                            } else {
                                                result.put("type", type);
                                            }
                                        }
                                    }
                                    // The orderBy and expand values are sent only on v2. On v1
                                    // they have no effect.
                                    if(useApiVersion2) {
                                        if (mOrderby != null) result.put("$orderby", mOrderby);
                                        if (expand != null) result.put("$expand", expand);
                                    }
                                    return result;
                                }
                            };
                        }
                    });
        }
        /**
         * Returns a known id as is. Otherwise it searches for the external id and uses -1 when the
         * search yields null, and it also returns -1 when neither id is set.
         */
        @NonNull
        private Single<Integer> getCategoryRequest() {
            if (categoryID != null) {
                return Single.just(categoryID);
            }
            if (categoryExtID != null) {
                return CategoryRequest.
                        search(categoryExtID).getRequest().
                        map(CategoryRequest.searchSingleValue("Category \"" + categoryExtID + "\" not found")).
                        map(new Function<Category, Integer>() {
                            @Override
                            public Integer apply(Category category) throws Exception {
                                if (category == null) {
                                    return -1;
                                }
                                return category.id;
                            }
                        });
            }
            return Single.just(-1);
        }
        /**
         * Like getCategoryRequest, but the genre search result is mapped straight to its id, with
         * no null check.
         */
        @NonNull
        private Single<Integer> getGenreRequest() {
            if (genreID != null) {
                return Single.just(genreID);
            }
            if (genreExtID != null) {
                return GenreRequest.
                        search(genreExtID).getRequest().
                        map(CategoryRequest.searchSingleValue("Genre \"" + genreExtID + "\" not found")).
                        map(new Function<Genre, Integer>() {
                            @Override
                            public Integer apply(@NonNull Genre genre) throws Exception {
                                return genre.id;
                            }
                        });
            }
            return Single.just(-1);
        }

        /**
         * True only for a plain channel listing, meaning type "channel" in any case with every
         * other filter unset, offset 0 and limit set to null. This is the only case getRequest
         * caches.
         */
        boolean isChannelList() {
            return idList == null &&
                    type != null && type.equalsIgnoreCase("channel") &&
                    recommendedID == null && categoryExtID == null && categoryID == null &&
                    genreExtID == null && genreID == null && offset == 0 && limit == null;
        }

        <Type>
        String listToString(List<Type> src, final String separator) {
            // Joins the elements' toString values with the separator between them. For example,
            // [3, 5, 8] with "," gives "3,5,8", and an empty list gives "".
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (Type o : src) {
                if (!first) builder.append(separator);
                builder.append(o.toString());
                first = false;
            }

            return builder.toString();

        }

        /**
         * Read by both getSource and getLoadRequest, so it must be set before the request is
         * built.
         */
        public void setVersion2(final boolean useApiVersion2) {
            this.useApiVersion2 = useApiVersion2;
        }
    }
}
