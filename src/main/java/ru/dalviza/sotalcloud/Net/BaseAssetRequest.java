/*
 * Base class for requests that list video assets. Chained setters hold filter settings, and
 * getCategoryRequest and getGenreRequest turn a category or genre, given by numeric id or ext id,
 * into one id for subclasses to use. load returns a plain AssetRequest. filterFunction narrows a
 * loaded list to one asset class.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Assets.Category;
import ru.dalviza.sotalcloud.Menu.Assets.Genre;

public abstract class BaseAssetRequest extends BaseListRequest<BaseVideoAsset> {

    public static AssetRequest load() {
        return new AssetRequest();
    }

    /**
     * Keeps, in their original order, only the elements that are instances of type. Elements of
     * other classes are dropped, and so are nulls, since isInstance(null) is false.
     */
    public static <Type extends BaseVideoAsset> Function<List<BaseVideoAsset>, List<Type>> filterFunction(final Class<Type> type) {
        return new Function<List<BaseVideoAsset>, List<Type>>() {
            @Override
            public List<Type> apply(@NonNull List<BaseVideoAsset> dataItems) throws Exception {
                List<Type> returnValue = new ArrayList<>();
                for (BaseVideoAsset dataItem : dataItems) {
                    if (type.isInstance(dataItem)) {
                        returnValue.add(type.cast(dataItem));
                    }
                }

                return returnValue;
            }
        };
    }

    protected List<Integer> idList;
    /**
     * Defaults to 20; limit(null) clears it.
     */
    protected Integer limit = 20;
    protected Integer categoryID;
    protected String categoryExtID;
    protected Integer genreID;
    protected String genreExtID;
    @Nullable protected String type;

    /**
     * Subclasses supply this list; the no-argument constructor passes null.
     */
    protected final List<BaseVideoAsset> updateList;

    protected BaseAssetRequest(List<BaseVideoAsset> updateList) { this.updateList = updateList; }

    public BaseAssetRequest idList(@Nullable List<Integer> idList) {
        this.idList = idList;
        return this;
    }

    public BaseAssetRequest type(@Nullable String type) {
        this.type = type;
        return this;
    }

    public BaseAssetRequest category(@Nullable String extID) {
        this.categoryExtID = extID;
        return this;
    }

    public BaseAssetRequest category(@Nullable Integer id) {
        this.categoryID = id;
        return this;
    }

    public BaseAssetRequest genre(@Nullable String extID) {
        this.genreExtID = extID;
        return this;
    }

    public BaseAssetRequest genre(@Nullable Integer id) {
        this.genreID = id;
        return this;
    }

    public BaseAssetRequest limit(@Nullable Integer limit) {
        this.limit = limit;
        return this;
    }

    protected BaseAssetRequest() {
        this(null);
    }

    @NonNull
    protected Single<Integer> getCategoryRequest() {
        if (categoryID != null) return Single.just(categoryID);

        if (categoryExtID != null)
            return CategoryRequest.search(categoryExtID).getRequest()
                    .map(BaseListRequest.<Category>searchSingleValue("Category \"" + categoryExtID + "\" not found"))
                    .map(new Function<Category, Integer>() {
                        @Override
                        public Integer apply(@NonNull Category category) throws Exception {
                            return category.id;
                        }
                    });

        return Single.just(-1);
    }

    @NonNull
    protected Single<Integer> getGenreRequest() {
        if (genreID != null) return Single.just(genreID);

        if (genreExtID != null)
            return GenreRequest.search(genreExtID).getRequest()
                    .map(BaseListRequest.<Genre>searchSingleValue("Genre \"" + genreExtID + "\" not found"))
                    .map(new Function<Genre, Integer>() {
                        @Override
                        public Integer apply(@NonNull Genre genre) throws Exception {
                            return genre.id;
                        }
                    });

        return Single.just(-1);
    }
}
