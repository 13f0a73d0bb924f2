/*
 * Adds list helpers to BaseRequest. searchSingleValue reduces search results to one item.
 * buildDataItems and buildPanelItems map the list from getUIRequest into assets or panel items.
 * convert lifts a per-item function to whole lists.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem;
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItemBuilder;

public abstract class BaseListRequest<Type> extends BaseRequest<List<Type>> {

    /**
     * Returns the first element when several match. An empty list throws an Exception carrying
     * notFoundMessage, which fails the surrounding Single.
     */
    public static <Type> Function<List<Type>, Type> searchSingleValue(final String notFoundMessage) {
        return new Function<List<Type>, Type>() {
            @Override
            public Type apply(@NonNull List<Type> results) throws Exception {

                if (results.size() == 0) {
                    throw new Exception(notFoundMessage);
                }

                return results.get(0);
            }
        };
    }

    // MARK: - Request Builders

    public Single<List<BaseVideoAsset>> buildDataItems(final String itemType) {
        // Elements that are not BaseVideoAsset are dropped. When itemType equals
        // "ChannelFastPlayItem" ignoring case (so "channelfastplayitem" matches too), instantPlay
        // is set on the asset objects themselves, not on copies.
        return getUIRequest().map(new Function<List<Type>, List<BaseVideoAsset>>() {
                    @Override
                    public List<BaseVideoAsset> apply(@NonNull List<Type> list) throws Exception {
                        System.out.println("building data items " + list.size());
                        List<BaseVideoAsset> result = new ArrayList<>(list.size());
                        for (Type type : list) {
                            if (type instanceof BaseVideoAsset) {
                                BaseVideoAsset asset = (BaseVideoAsset) type;
                                if (itemType != null && itemType.equalsIgnoreCase("ChannelFastPlayItem")) {
                                    asset.instantPlay = true;
                                }
                                result.add(asset);
                            }
                        }
                        return result;
                    }
                });
    }

    public Single<List<PanelItem>> buildPanelItems(final PanelItemBuilder builder) {
        return getUIRequest().map(new Function<List<Type>, List<PanelItem>>() {
            @Override
            public List<PanelItem> apply(@NonNull List<Type> list) throws Exception {
                List<PanelItem> result = new ArrayList<>(list.size());
                for (Type type : list) {
                    // The builder returns null for items it cannot represent, and those are
                    // skipped, so the result may be shorter than the input.
                    final PanelItem dataItem = builder.create(type);
                    if (dataItem == null) continue;

                    result.add(dataItem);
                }

                return result;
            }
        });
    }

    /**
     * The result keeps the order and size of the input. An exception from convertFunction stops
     * the loop and fails the whole conversion.
     */
    public static <Source, Result> Function<List<Source>, List<Result>> convert(@NonNull final Function<Source, Result> convertFunction) {
        return new Function<List<Source>, List<Result>>() {
            @Override
            public List<Result> apply(@io.reactivex.annotations.NonNull List<Source> sources) throws Exception {
                List<Result> resultList = new ArrayList<>(sources.size());
                for (Source source: sources) {
                    Result result = convertFunction.apply(source);
                    resultList.add(result);
                }

                return resultList;
            }
        };
    }

}
