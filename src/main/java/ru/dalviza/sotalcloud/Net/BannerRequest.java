/*
 * Loads banners as a BaseListRequest. Chained builder calls record a screen, category or genre,
 * and getRequest turns that choice into query parameters. It then parses the "data" array of the
 * banner response. A category or genre given by ext id is first resolved through CategoryRequest
 * or GenreRequest, so the query carries their numeric ids.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Banner;
import ru.dalviza.sotalcloud.Menu.Assets.Category;
import ru.dalviza.sotalcloud.Menu.Assets.Genre;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class BannerRequest extends BaseListRequest<Banner> {

    /**
     * Static, so every BannerRequest shares this one request function.
     */
    private static final RequestFunction bannerRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.banner);

    @NonNull
    public static BannerRequest load() {
        return new BannerRequest();
    }

    @Nullable private String categoryID;
    @Nullable private String genreID;
    @Nullable private String screenType;

    // MARK: - Subclass Method(s)

    @Override
    @NonNull
    protected Single<List<Banner>> getRequest() {
        return getSource()
                .map(bannerRequestFunction)
                .map(new Function<JSON, List<Banner>>() {
                    @Override
                    public List<Banner> apply(@NonNull JSON json) throws Exception {
                        return Banner.parseList(json.getJSON("data"));
                    }
                });
    }

    @NonNull
    private Single<RequestSource> getSource() {

        if (screenType != null)
            return Single.just(RequestSource.simple(
                    "tags[eq]", "screen:" + screenType,
                    "$expand", "pictures(url)"
            ));

        if (categoryID != null) {
            // When the search returns nothing, searchSingleValue fails the request with "No
            // category " followed by the id.
            Single<Category> categorySingle = CategoryRequest.search(categoryID).getRequest()
                    .map(BaseListRequest.<Category>searchSingleValue("No category " + categoryID));

            if (genreID == null) {
                return categorySingle.map(new Function<Category, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull final Category category) throws Exception {
                        return RequestSource.simple(
                                "tags[eq]", "!category_id:" + category.id,
                                "$expand", "pictures(url)"
                        );
                    }
                });
            }

            Single<Genre> genreSingle = GenreRequest.search(genreID).getRequest()
                    .map(BaseListRequest.<Genre>searchSingleValue("No genre " + genreID));

            // Both searches must succeed. If either finds nothing, the zipped Single fails with
            // that search's message.
            return genreSingle.zipWith(categorySingle, new BiFunction<Genre, Category, RequestSource>() {
                @Override
                public RequestSource apply(@NonNull Genre genre, @NonNull Category category) throws Exception {
                    return RequestSource.simple(
                            "tags[eq]", "!category_id:" + category.id,
                            "tags[eq]", "!genre_id:" + genre.id,
                            "$expand", "pictures(url)"
                    );
                }
            });
        }

        return Single.just(RequestSource.simple("$expand", "pictures(url)"));
    }

    // MARK: - Section Builder(s)

    @NonNull
    public BannerRequest home() {
        screenType = "home";
        return this;
    }

    @NonNull
    public BannerRequest channel() {
        screenType = "channels";
        return this;
    }

    @NonNull
    public BannerRequest catchup() {
        screenType = "catchup";
        return this;
    }

    @NonNull
    public BannerRequest category(@NonNull String categoryID) {
        this.categoryID = categoryID;
        return this;
    }

    /**
     * Sets the category as well, because getSource ignores a genre that has no category.
     */
    @NonNull
    public BannerRequest genre(@NonNull String categoryID, @NonNull String genreID) {
        this.categoryID = categoryID;
        this.genreID = genreID;
        return this;
    }
}
