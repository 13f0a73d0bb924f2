/*
 * Describes one media resource of an asset (category, type, url and origin group) and builds
 * displayable links from it. parseList creates one Resource per element of a JSON array, and
 * nullObject stands in where no resource exists. Every getLink overload funnels into getLink(size,
 * cutSize), which first rewrites YouTube-scheme urls. It then lets the Origin matched by the group
 * rewrite the url and appends a crop query when a size is given. cutImageSize is a separate static
 * helper that appends resize queries based on markers in a link.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Data.Size;

public class Resource {
    
    public static final String DASH = "dash";
    public static final String DASH_LIVE = "dash-live";
    public static final String HLS = "hls";
    public static final String HLS_LIVE = "hls-live";

    public static final String MEGOGO = "megogo";

    /**
     * Shared empty instance with id 0 and null fields. ResourceStore returns it for "not found",
     * and getPoster compares against it by reference to detect absence.
     */
    static final public Resource nullObject = new Resource();
    
    public final int id;
    @Nullable
    public String category;
    @Nullable
    public String type;
    
    @Nullable private final String url;
    @SerializedName("group_id")
    private String group;

    static public List<Resource> parseList(JSON json) throws Exception {
        
        // A null or empty array yields a fresh empty list instead of an error.
        if (json == null || json.length() == 0) {
            return new ArrayList<>();
        }
        
        List<Resource> list = new ArrayList<>();
        
        for (int i=0; i<json.length(); i++) {
            JSON childJSON = json.getJSON(i);
            
            list.add(new Resource(childJSON));
        }
        
        return list;
    }
    
    private Resource(JSON json) throws Exception {
        
        this.id = json.getInt("id");
        this.type = json.getString("type", null);
        this.category = json.getString("category", null);
        this.url = json.getString("url", null);

        // A missing resource_group_id is passed on as 0. Origin.mapResourceGroupId turns it into
        // the group that getLink later uses to pick an Origin.
        int originGroupId = json.getInt("resource_group_id", 0);
        this.group = Origin.mapResourceGroupId(originGroupId);
    }
    
    private Resource() {
        
        this.id = 0;
        this.category = null;
        this.type = null;
        this.url = null;
    }

    /**
     * The checks run in order: a link containing 256X256 is returned untouched even if it also has
     * another marker. A 1400x2100 link gets a 140x210 resize, and banner links get 450x225 only
     * when the config flag is set. For example, .../1400x2100.jpg becomes
     * .../1400x2100.jpg?img.resize=140x210. The matching is case-sensitive.
     */
    static public String cutImageSize(String link) {

        if (link.contains("256X256")) {

            return link;
        }

        if (link.contains("1400x2100")) {

            return link + "?img.resize=140x210";
        }

        if (link.contains("banner")) {

            if (AppDecisionConfig.useBannerImageCut) {

                return link + "?img.resize=450x225";
            }
        }

        return link;
    }

    @Nullable
    public String getLink() {
        
        return getLink(null);
    }


    @Nullable
    public String getLinkAsIS() {

        return getLink(null, false);
    }

    @Nullable
    public String getLink(@Nullable Size size) {

        return getLink(size, AppDecisionConfig.cutSizeForAllImages);
    }

    @Nullable
    public String getLink(@Nullable Size size, boolean cutSize) {
        
        // Without a url there is nothing to convert, so every overload returns null, including for
        // nullObject.
        if (this.url == null) {
            return null;
        }

        String convertedURL;
        
        // A YouTube-scheme url returns at once, so no origin conversion or crop suffix is applied
        // to it.
        convertedURL = convertYoutubeLink(url);
        if (convertedURL != null) {
            return convertedURL;
        }
        
        String link = this.url;
        
        // When the group maps to no Origin, the raw url is kept as the link.
        Origin origin = Origin.getOriginBy(this.group);
        if (origin != null) {

            if (size == null) {
                link = origin.convertLink(url);
            }
            else {
                link = origin.convertLink(url, size);
            }
        }

        if (size == null) {
            return link;
        }

        // For example, a size of 300 by 200 appends ?img.crop=300x200 to the possibly
        // origin-converted link.
        String sizeString = String.format("?img.crop=%dx%d", size.width, size.height);

        return (link + sizeString);
    }
    
    @Nullable
    private String convertYoutubeLink(@NonNull String url) {
        
        String youtubeProtocol = "youtube+video://";
        
        if (!url.startsWith(youtubeProtocol)) {
            return null;
        }
        
        return (url.replace(youtubeProtocol, "//www.youtube.com/watch?v="));
    }
}
