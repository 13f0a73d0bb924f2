/*
 * Category lists are obtained in two ways. getRequest builds an instance request for either every
 * category or one extid, and maps the result to Category objects. The static update and
 * movieCategories completables instead load the v2 category list on the I/O scheduler, rebuild the
 * shared savedCategoriesList and complete on the main thread. getSavedCategoryByExtID reads only
 * that cached list, so it finds nothing until one of those completables has finished. getRequestV2
 * loads a single category by name, with its genres expanded.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Category;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class CategoryRequest extends BaseListRequest<Category> {

    /**
     * Shared by every caller. parseFunction replaces its contents and getSavedCategoryByExtID
     * reads it.
     */
    public static ArrayList<Category> savedCategoriesList = new ArrayList<>();

    private static final RequestFunction categoryRequestFunction = RequestFunction.getPath(RequestLinkService.Type.categoryList);
    private static final RequestFunction categoryRequestFunctionV2 = RequestFunction.getStandard(RequestLinkService.Type.categoryListV2);

    private String categoryName;

    public static CategoryRequest all() {
        return new CategoryRequest(null);
    }

    @NonNull public static Completable update() {
        // Empty parameters ask for the whole v2 list. Because observeOn(io) comes before map, the
        // request itself runs on the I/O scheduler.
        return Single.just(RequestSource.empty()).observeOn(Schedulers.io()).map(categoryRequestFunctionV2)
                .flatMapCompletable(parseFunction()).observeOn(AndroidSchedulers.mainThread());
    }

    public static Completable movieCategories() {
        // Excludes two ext_id values and orders by "order". The cache is rebuilt from this result
        // as well, so afterwards it holds only the filtered categories.
        return Single.just(RequestSource.simple("$orderby", "order", "ext_id[neq]", "tv", "ext_id[neq]", "cartoons"))
                .observeOn(Schedulers.io()).map(categoryRequestFunctionV2)
                .flatMapCompletable(parseFunction()).observeOn(AndroidSchedulers.mainThread());
    }

    static Category getSavedCategoryByExtID(String extID) {
        // Linear scan comparing with equals. It returns the first match, or null when nothing
        // matches or the cache is still empty.
        for (Category category : savedCategoriesList) {
            if (category.extid.equals(extID)) {
                return category;
            }
        }
        return null;
    }

    private static Function<JSON, CompletableSource> parseFunction() {
        return new Function<JSON, CompletableSource>() {
            @Override public CompletableSource apply(@NonNull  JSON responseJSON)  {

                Gson gson = new Gson();
                // Clearing first makes the list reflect only the latest response. If parsing
                // throws partway through, the list keeps whatever was added before the failure.
                savedCategoriesList.clear();

                JSON arrayJSON = responseJSON.getJSON("data");
                for (int i = 0; i < arrayJSON.length(); i++) {
                    // Gson parses each element of the "data" array again from its string form.
                    Category category = gson.fromJson(arrayJSON.getJSON(i).toString(), Category.class);
                    savedCategoriesList.add(category);
                }
                return Completable.complete();
            }
        };
    }

    public static CategoryRequest search(@NonNull String categoryName) {
        return new CategoryRequest(categoryName);
    }

    private CategoryRequest(@Nullable String categoryName) {
        super();
        this.categoryName = categoryName;
    }

    @NonNull
    @Override
    protected Single<List<Category>> getRequest() {
        return
                Single.just(categoryName == null ? RequestSource.single("title", "a") : RequestSource.simple("extid", categoryName)).
                        map(categoryRequestFunction).
                        map(Category.mapFunction(Category.class));
    }

    @NonNull
    @Override
    protected Single<Category> getRequestV2() {
        return
                Single.just(RequestSource.simple("$expand", "genres", "$orderby", "-order")).
                        map(RequestFunction.getCustom("http://api.example/sdp/v2/categories/" + categoryName)).
                                map(Category.mapFunctionV2(Category.class));

    }
}
