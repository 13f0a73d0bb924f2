/*
 * Common model for playable items: movies, channels, series packages and episodes. It is filled in
 * one of two ways: the JSON constructor, reached through AssetFabric, or Gson reflection in
 * fromGSON, which uses the @SerializedName keys. Resource lookups (stream, trailers, poster) scan
 * the resources list by category. Identity rests on id alone, in both equals and hashCode, so
 * assets of different subclasses with the same id count as equal.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalviza.sotalcloud.Net.Favorite;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.api.MegogoVideo;

public class BaseVideoAsset extends BaseAsset {


    /**
     * A single Gson instance is shared by fromGSON and the mapFunctionV2 parser.
     */
    static Gson gson = new Gson();

    @SerializedName("id")
    public final int id;
    @SerializedName("type")
    public @NonNull final String type;
    @SerializedName("name")
    public @NonNull String title;
    @SerializedName("description")
    public @Nullable String description;
    @SerializedName("year")
    public final int year;
    @SerializedName("duration")
    public final long duration;
    @SerializedName("favorite")
    public Boolean favorite;
    @SerializedName("genres")
    public @NonNull List<Genre> genreList = new ArrayList<>();
    @SerializedName("categories")
    public @NonNull List<Category> categoryList = new ArrayList<>();
    @SerializedName("age_limit")
    public @Nullable final Integer ageLimit;
    @SerializedName("adult")
    public Boolean adult = false;
    @SerializedName("bookmark")
    public Integer bookmark;
    @SerializedName("mpaa")
    public String mpaa;

    @SerializedName("kinopoisk")
    public String kinopoisk;

    @SerializedName("kinopoisk_vote_count")
    public String kinopoiskVoteCount;

    @SerializedName("imdb")
    public String imdb;

    @SerializedName("imdb_vote_count")
    public Integer imdbVoteCount;

    @SerializedName("ext_id")
    public String extid;

    @SerializedName("packages")
    public @NonNull
    List<SeriesPackage> packages = new ArrayList<>();

    @SerializedName("resources")
    public @Nullable List<Resource> resources = new ArrayList<>();

    @SerializedName("persons")
    public List<Person> personList;

    @SerializedName("ratings")
    public ArrayList<RatingData> ratings;

    @SerializedName("entitlement")
    public ArrayList<Entitlement> entitlement;

    @SerializedName("lcn")
    public Integer lcn = 0;

    /**
     * Neither constructor shown here sets this field.
     */
    public @Nullable String streamUrl;

    public boolean instantPlay = false;
    public @NonNull List<Schedule> scheduleList = new ArrayList<>();
    public MegogoVideo movieLanguages = null;

    /**
     * The in-app constructor sets this to true. The JSON constructor derives it from the "offers"
     * array.
     */
    public boolean isFree;


    /**
     * Builds an asset in code rather than from a response: type is fixed to "custom", extid is
     * empty, ageLimit is null and isFree is true. resources keeps its initial empty list.
     */
    public BaseVideoAsset(int id, @NonNull String name, @Nullable String description, int year, long duration) {
        this.id = id;
        this.extid = "";
        this.title = name;
        this.type = "custom";
        this.description = description;
        this.categoryList = new ArrayList<>();
        this.genreList = new ArrayList<>();
        this.year = year;
        this.duration = duration;
        this.ageLimit = null;
        this.isFree = true;
    }

    /**
     * Resources, genres and categories are parsed by their own parsers, and any failure there
     * escapes the constructor. BaseVideoAsset.parseList then logs the error and skips the item.
     */
    public BaseVideoAsset(JSON json) throws Exception {
        id = json.getInt("id");
        title = json.getString("title");
        type = json.getString("type", "custom");
        description = json.getString("description", null);

        resources = Resource.parseList(json.getJSON("resources"));
        genreList = Genre.parseList(json.getJSON("genres"), Genre.class);
        categoryList = Category.parseList(json.getJSON("categories"), Category.class);

        year = json.getInt("year", 0);
        // The JSON value is scaled by DateService.Second, with a default of 0. For example, 5400
        // becomes 5400 times DateService.Second.
        duration = json.getLong("duration", 0L) * DateService.Second;
        ageLimit = null;

        JSON packageIds = json.getJSON("package_id");
        for(int i = 0;i < packageIds.length();++i) {
            Integer orderID = packageIds.getInteger(i, null);
        }

        // The local isFree shadows the field until it is assigned below. Example: offers of types
        // "svod" and "FREE" give true, and an empty array gives false.
        JSON offerList = json.getJSON("offers");
        boolean isFree = false;
        for(int i = 0; i < offerList.length(); ++i) {
            JSON offer = offerList.getJSON(i);
            String type = offer.getString("type", null);
            if("free".equalsIgnoreCase(type))
                isFree = true;
        }
        this.isFree = isFree;
    }

    /**
     * Only the first genre is used, and the year only when it is above 1900. Examples: 2010 with
     * "Drama" gives "2010 / Drama", year 0 with "Drama" gives "Drama", 2010 with no genres gives
     * "2010", and neither gives "".
     */
    public String getSubtitle() {
        String result = "";
        if(year > 1900)
            result = "" + year;
        if(genreList.size() > 0 && genreList.get(0).title.length() > 0) {
            if(result.length() > 0)
                result += " / ";
            result += genreList.get(0).title;
        }
        return result;
    }


    public @Nullable String itemTitle() {
        return title;
    }
    public @Nullable String subTitle() {
        return description;
    }
    public @Nullable String topBarTitle() { return title; }


    @Override
    public boolean equals(Object obj) {


        // Subclass and type are ignored, so a Movie and a Channel with the same id compare equal.
        // hashCode returns id to stay consistent with this.
        if(obj instanceof BaseVideoAsset) {
            BaseVideoAsset other = (BaseVideoAsset) obj;
            return this.id == other.id;
        }

        // Falls back to Object identity, which is false for anything that is not a BaseVideoAsset.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Returns the first resource, in list order, whose category is empty and whose type is one of
     * the five streaming kinds. Otherwise, including when resources is null, it returns the shared
     * Resource.nullObject.
     */
    public @Nullable Resource getStream() {
        if(resources == null) {
            return Resource.nullObject;
        }
        for(Resource item : resources) {
            if(item.category.equals(""))
                {
                    switch(item.type) {
                        case "dash":
                        case "hls":
                        case "hls-live":
                        case "dash-live":
                        case "megogo":
                            return item;
                    }
                }
        }
        return Resource.nullObject;
    }

    /**
     * A new list is built on each call. It holds every "trailer" resource in list order, and is
     * empty when there are none or when resources is null.
     */
    public List<Resource> getTrailers() {
        List<Resource> result = new ArrayList<Resource>();
        if(resources == null) {
            return result;
        }
        for(Resource item : resources) {
            if(item.category.equals("trailer")) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns whichever "poster" or "poster_blueprint" resource comes first in the list, or
     * Resource.nullObject when there is none.
     */
    public @Nullable
    Resource getPoster()
    {
        if(resources == null) {
            return Resource.nullObject;
        }
        for(Resource item : resources) {
            if (item.category.equals("poster") || item.category.equals("poster_blueprint")) {
                return item;
            }
        }
        return Resource.nullObject;
    }

    /**
     * Only checks that the list is non-null and non-empty. The entries' type and suspended flag
     * are not looked at.
     */
    public Boolean entitled() {
        return entitlement != null && entitlement.size() > 0;
    }

    /**
     * The subclass is chosen from "type": "series" maps to SeriesPackage and "episode" to
     * SeriesEpisode, which are different strings from the ones createBaseVideoAsset uses. A
     * missing "type" key makes this throw, and mapFunctionV2 catches that for the single item.
     */
    public static BaseVideoAsset fromGSON(JsonObject json) throws Exception {

        BaseVideoAsset resultModel = null;

        String type = json.get("type").getAsString();
        if (type.equalsIgnoreCase("movie")) {
            resultModel = gson.fromJson(json.toString(), Movie.class);
        }
        else if(type.equalsIgnoreCase("channel")) {
            resultModel = gson.fromJson(json.toString(), Channel.class);
        }
        else if(type.equalsIgnoreCase("series")) {
            resultModel = gson.fromJson(json.toString(), SeriesPackage.class);
        }
        else if(type.equalsIgnoreCase("episode")) {
            resultModel = gson.fromJson(json.toString(), SeriesEpisode.class);
        }
        else {
            resultModel = gson.fromJson(json.toString(), BaseVideoAsset.class);
        }
        // Gson reflection bypasses the constructors, so list fields absent from the JSON can be
        // null. Only these two lists are replaced with empty ones.
        if (resultModel.genreList == null) {
            resultModel.genreList = new ArrayList<>();
        }
        if (resultModel.categoryList == null) {
            resultModel.categoryList = new ArrayList<>();
        }

        return resultModel;
    }

    /**
     * Each item is built through AssetFabric.createBaseVideoAsset. An item that throws is logged
     * and skipped, so the list can be shorter than the input.
     */
    public static @NonNull List<BaseVideoAsset> parseList(JSON input) {
        List<BaseVideoAsset> list = new ArrayList<>(input.length());
        for(int i = 0;i < input.length();++i) {
            try {
                JSON itemJson = input.getJSON(i);
                BaseVideoAsset asset = AssetFabric.createBaseVideoAsset(itemJson);
                list.add(asset);
            }
            catch(Exception e) {
                AppLog.error(e);
            }
        }
        return list;
    }

    public static @NonNull Function<JSON, List<BaseVideoAsset>> mapFunction()
    {
        return new Function<JSON, List<BaseVideoAsset>>() {
            @Override
            public List<BaseVideoAsset> apply(@NonNull JSON json) throws Exception {
                return BaseVideoAsset.parseList(BaseVideoAsset.getInfoList(json));
            }
        };
    }


    /**
     * The JSON is rendered to text and reparsed with org.json, and each element of "data" is
     * converted to a Gson JsonObject for fromGSON. A failing item is logged and skipped. If "data"
     * itself cannot be read, the result is an empty list, which callers cannot tell apart from an
     * empty response.
     */
    public static @NonNull Function<JSON, List<BaseVideoAsset>> mapFunctionV2()
    {
        return new Function<JSON, List<BaseVideoAsset>>() {
            @Override
            public List<BaseVideoAsset> apply(@NonNull JSON json) throws Exception {


                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(json.toString());
                    JSONArray dataArray = jsonObject.getJSONArray("data");

                    List<BaseVideoAsset> result = new ArrayList<BaseVideoAsset>();
                    for(int i = 0; i < dataArray.length();++i) {

                        try {
                            JSONObject itj = dataArray.getJSONObject(i);
                            JsonObject itemObject = gson.fromJson(itj.toString(), JsonObject.class);
                            result.add(fromGSON(itemObject));
                        }
                        catch (Throwable e) {
                            Log.e("TAG", e.toString());
                        }

                    }

                    return result;
                } catch (Throwable e) {

                    List<BaseVideoAsset> result = new ArrayList<BaseVideoAsset>();
                    return result;
                }

            }
        };
    }

    /**
     * Asks Favorite by id and does not read the favorite field.
     */
    public boolean isFavorite() {
        return Favorite.isFavorite(this.id);
    }

    /**
     * The match is exact and case-sensitive, unlike containsCategory(String), which ignores case.
     */
    public boolean isFeatured() {
        boolean result = false;
        for(Category category : categoryList) {
            if("featured".equals(category.extid)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean containsGenre(int id) {
        for(Genre genre : genreList) {
            if(genre.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * extid is the receiver of equalsIgnoreCase, so it must not be null. A genre whose extid is
     * null simply does not match.
     */
    public boolean containsGenre(String extid) {
        for(Genre genre : genreList) {
            if(extid.equalsIgnoreCase(genre.extid)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsCategory(int id) {
        for(Category category : categoryList) {
            if(category.id == id)
                return true;
        }
        return false;
    }

    public boolean containsCategory(String extid) {
        for(Category category : categoryList) {
            if(extid.equalsIgnoreCase(category.extid))
                return true;
        }
        return false;
    }
}
