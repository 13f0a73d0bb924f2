/*
 * Runs an asset search. The category and genre id requests from BaseAssetRequest are zipped into
 * one parameter set together with the search text and limit, sent through the shared search
 * RequestFunction and mapped to BaseVideoAsset objects. Set the text before the request runs,
 * since it is read when the zip combines.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class SearchAssetRequest extends BaseAssetRequest {
    private static final RequestFunction searchRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.search);

    @NonNull
    public static SearchAssetRequest create() {
        return new SearchAssetRequest();
    }

    private SearchAssetRequest() {
        super();
    }

    /**
     * Defaults to empty, so a search without a text call still sends text "".
     */
    @NonNull
    private String text = "";
    @NonNull
    public SearchAssetRequest text(@NonNull String text) {
        this.text = text;
        return this;
    }

    @Override
    @NonNull
    protected Single<List<BaseVideoAsset>> getRequest() {
        // zipWith waits for both id requests; if either one fails, the search is not sent.
        return getCategoryRequest().zipWith(getGenreRequest(), new BiFunction<Integer, Integer, RequestSource>() {
            @Override
            public RequestSource apply(@NonNull Integer categoryID, @NonNull Integer genreID) throws Exception {
                Source source = new Source();
                source.text = text;
                source.categoryID = categoryID;
                source.genreID = genreID;
                source.limit = limit;
                return source;
            }
        }).map(searchRequestFunction).map(BaseVideoAsset.mapFunction());
    }

    private class Source extends RequestSource {
        Integer categoryID;
        Integer genreID;
        String text;
        Integer limit;

        @Override
        public JSON convertToRequestParameters() throws Exception {
            JSON json = JSON.dictionary();
            if (categoryID != null && categoryID > 0) {
                json.put("category_id", categoryID);
            }
            if (genreID != null && genreID > 0) {
                json.put("genre_id", genreID);
            }
            if (limit != null && limit > 0) {
                json.put("limit", limit);
            }
            if (text != null) {
                json.put("text", text);
            }
            return json;
        }
    }
}
