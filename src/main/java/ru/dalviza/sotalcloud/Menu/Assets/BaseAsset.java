/*
 * Base type for parsed assets, with static helpers that wrap parsing in RxJava Functions for use
 * in map. mapFunction expects an array under "collection" and builds each element through
 * AssetFabric.create. mapFunctionV2 expects a single object under "data". Unlike Banner.parseList,
 * these helpers let the first exception propagate, so one bad element fails the whole mapping.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class BaseAsset {
    /**
     * BaseVideoAsset.mapFunction also reads its list from the "collection" key through this
     * helper.
     */
    protected static @NonNull JSON getInfoList(JSON json) throws Exception {
        JSON result = json.getJSON("collection");
        return result;
    }

    public static @NonNull <Type extends BaseAsset>Function<JSON, List<Type>> mapFunction(final Class<Type> assetClass) {
        return new Function<JSON, List<Type>>() {
            @Override
            public List<Type> apply(@NonNull JSON json) throws Exception {
                return BaseAsset.parseList(BaseAsset.getInfoList(json), assetClass);
            }
        };
    }

    /**
     * assetClass must be a class that AssetFabric.create accepts. An unsupported class only throws
     * when the Function is applied, not when it is built.
     */
    public static @NonNull <Type extends BaseAsset> Function<JSON, Type> mapFunctionV2(Class<Type> assetClass) {
        return new Function<JSON, Type>() {
            @Override
            public Type apply(@NonNull JSON json) throws Exception {
                JSON data = json.getJSON("data");
                return BaseAsset.parseCategory(data, assetClass);
            }
        };
    }

    public static @NonNull <Type extends BaseAsset> Type parseCategory(JSON json, Class<Type> assetClass) throws Exception {
        Type result = AssetFabric.create(json, assetClass);
        return result;
    }

    /**
     * Elements are built in array order, and a failure on any one of them aborts the call with no
     * partial list.
     */
    public static @NonNull <Type extends BaseAsset> List<Type> parseList(JSON json, Class<Type> assetClass) throws Exception {
        List<Type> result = new ArrayList<Type>(json.length());
        for(int i = 0;i < json.length();++i) {
            JSON item = json.getJSON(i);
            Type type = AssetFabric.create(item, assetClass);
            result.add(type);
        }
        return result;
    }


}
