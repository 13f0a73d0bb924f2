/*
 * Turns parsed JSON objects into concrete asset instances. create picks a constructor from the
 * requested class, and createBaseVideoAsset picks one from the object's own "type" field and, for
 * packages, its "package_type" field. BaseAsset.parseList and parseCategory call create, and
 * BaseVideoAsset.parseList calls createBaseVideoAsset. Both methods throw when nothing matches, so
 * callers decide whether to skip the item or fail.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

class AssetFabric {
    /**
     * Classes are compared by identity, so a subclass of a listed type, such as SeriesEpisode,
     * falls through to the exception. Each unchecked cast is sound because its branch builds
     * exactly the class it tested.
     */
    public static <Type>Type create(JSON json, Class<Type> assetClass) throws Exception {
        if(assetClass == Genre.class) {
            return (Type)new Genre(json);
        }
        if(assetClass == Category.class) {
            return (Type)new Category(json);
        }
        if(assetClass == Movie.class) {
            return (Type)new Movie(json);
        }
        if(assetClass == Channel.class) {
            return (Type)new Channel(json);
        }
        if(assetClass == Program.class) {
            return (Type)new Program(json);
        }

        throw new Exception("Unknown asset class " + assetClass);
    }

    public static BaseVideoAsset createBaseVideoAsset(JSON json) throws Exception {
        // Example: "movie" with a "tv_series_episode" key gives SeriesEpisode, and without that
        // key gives Movie. "package" with package_type "tv_series" gives SeriesPackage, and any
        // other package_type gives a plain BaseVideoAsset. Matching ignores case.
        String type = json.getString("type", null);
        if(type == null) {
            throw new Exception("Unknown asset type");
        }
        if(type.equalsIgnoreCase("movie")) {
            if(json.has("tv_series_episode")) {
                return new SeriesEpisode(json);
            }
            else {
                return new Movie(json);
            }
        }
        if(type.equalsIgnoreCase("package")) {
            String packageType = json.getString("package_type", null);
            if(packageType == null) {
                throw new Exception("Unknown package type type");
            }
            if(packageType.equalsIgnoreCase("tv_series")) {
                return new SeriesPackage(json);
            }
            return new BaseVideoAsset(json);
        }
        if(type.equalsIgnoreCase("channel")) {
            return new Channel(json);
        }
        throw new Exception("Unknown asset type " + type);
    }
}
