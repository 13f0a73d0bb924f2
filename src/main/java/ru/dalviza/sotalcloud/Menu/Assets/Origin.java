package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Net.RequestFunction;
import ru.dalviza.sotalcloud.Net.RequestLinkService;
import ru.dalviza.sotalcloud.Net.RequestSource;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Data.Size;

public class Origin {
    public final int id;
    public @NonNull
    final String url;
    private @NonNull final List<String> resourceGroups;

    /**
     * Nothing runs until the Completable is subscribed. observeOn makes the request in map run on
     * the io scheduler rather than on the subscribing thread.
     */
    public static @NonNull Completable load() {
        RequestFunction requestFunction = RequestFunction.getStandard(RequestLinkService.Type.originServers);
        return Single.just(RequestSource.empty())
                .observeOn(Schedulers.io())
                .map(requestFunction)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        JSON originList = json.getJSON("origins");
                        initialize(originList);
                        return Completable.complete();
                    }
                });
    }

    private static List<Origin> origins;
    /**
     * The list is built locally and assigned only at the end, so a failure partway through leaves
     * the previous list in place.
     */
    private static void initialize(JSON input) throws Exception {
        List<Origin> origins = new ArrayList<Origin>();
        for(int i = 0;i < input.length();++i) {
            origins.add(new Origin(input.getJSON(i)));
        }
        Origin.origins = origins;
    }

    public static @Nullable
    Origin getOriginBy(String resourceGroup)
    {
        if(Origin.origins == null)
            return null;

        // Servers are checked in response order and the first one whose groups contain the name
        // wins. Null entries are skipped.
        for(Origin origin : Origin.origins) {
            if(origin == null)
                continue;

            if(origin.resourceGroups.contains(resourceGroup)) {
                return origin;
            }
        }

        return null;
    }

    private Origin(JSON input) throws Exception {
        id = input.getInt("id");
        url = input.getString("url", "");

        JSON groupList = input.getJSON("resource_groups");
        this.resourceGroups = new ArrayList<>();

        // Group ids are stored as names through mapResourceGroupId. An id absent from the mapping,
        // including the default 0, becomes "unknown".
        for(int i=0;i<groupList.length();++i) {
            Integer groupID = groupList.getInt(i, 0);
            this.resourceGroups.add(mapResourceGroupId(groupID));
        }
    }

    public @NonNull
    String convertLink(@NonNull String originLink) {
        return convertLinkWithSuffix(originLink, null);
    }

    public @NonNull
    String convertLink(@NonNull String originLink, @NonNull Size size) {
        // Example: a size of 320 by 180 adds the suffix "/320x180:crop".
        return convertLinkWithSuffix(originLink, "/" + size.width + "x" + size.height + ":crop");
    }

    private @NonNull
    String convertLinkWithSuffix(@NonNull String originLink, @Nullable String suffix) {
        if(!originLink.startsWith("origin://")) {
            return originLink;
        }
        String result = "";
        int slashPosition = originLink.lastIndexOf("/");
        slashPosition++; //Skip the last slash itself
        String path = originLink.substring(slashPosition);
        result += url + "/public/r" + path;
        if(suffix != null) {
            result += suffix;
        }
        return result;
    }


    /**
     * Two origins are equal when their url and group list match, with the groups compared in
     * order. id is not compared.
     */
    @Override
    public boolean equals(Object obj) {

        if(obj instanceof Origin) {
            Origin other = (Origin)obj;
            return this.url.equals(other.url) && this.resourceGroups.equals(other.resourceGroups);
        }
        return super.equals(obj);
    }


    static public String mapResourceGroupId(int groupId) {

        switch  (groupId) {
            case 5:
                return "stream";
            case 3:
                return "picture";
            case 2:
                return "banner";
        }
        return "unknown";
    }
}
