/*
 * Builds the app's table of endpoint URLs from Android string resources, then serves them by Type
 * to RequestFunction's factories. initialize must run before any factory, or any static field that
 * calls getLink, because lookups read a plain HashMap that only initialize fills. Relative
 * resource values are joined onto the api_server_address resource, while absolute http or https
 * values are used unchanged.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;

import io.reactivex.annotations.NonNull;

import java.util.HashMap;

import ru.dalviza.sotalcloud.R;

public class RequestLinkService {
    /**
     * Each constant is a key into linkList, and initialize stores an entry for every one; a new
     * constant needs a matching put there, or getLink returns null for it.
     */
    public enum Type {
        baseStyle, originServers, structure, tokenDevice, tokenDeviceV2, ssoKey, ssoKeyV2, subscriberToken, subscriberTokenNar,
        showcase, assetList, search, favorite, addFavorite, removeFavorite, scheduleList, videoLink, catchUpLink,
        categoryList, categoryListV2, genreList, recordList, recordLimit, recordStream, scheduleRecord, cancelRecord, recordDeviceList,
        purchaseList, banner, checkStateParentalControl, checkPinParentalControl, enableParentalControl, disableParentalControl,
        editParentalControl, addToListParentalControl, removeFromListParentalControl, addBookmark, getBookmarks, assetListV2, scheduleListV2,
        getOperatorInfo
    }

    /**
     * The only instance, since the constructor is private, so one initialize call fills the links
     * for the whole app.
     */
    @NonNull
    public static final RequestLinkService instance = new RequestLinkService();

    /**
     * Filled only by initialize; calling it again overwrites each entry with the current resource
     * values.
     */
    private final HashMap<Type, String> linkList = new HashMap<>();

    /**
     * Prefixing is plain string concatenation with no slash handling: a value "v2/search" gives
     * SERVER + "v2/search", so the separator has to come from one of the two resources.
     */
    @NonNull
    private String getLink(Context context, int stringID) {
        String link = context.getString(stringID);

        if (link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        } else {
            return context.getString(R.string.api_server_address) + link;
        }
    }

    public void initialize(@NonNull Context context) {
        // The style entry stores the raw resource value without the server prefix, unlike every
        // other entry.
        linkList.put(Type.baseStyle, context.getString(R.string.api_style));
        linkList.put(Type.originServers, getLink(context, R.string.api_origin_server_list));
        linkList.put(Type.structure, getLink(context, R.string.api_structure));

        linkList.put(Type.tokenDevice, getLink(context, R.string.api_token_device));
        // The V2 device-token entry reads the api_token_device_nar resource.
        linkList.put(Type.tokenDeviceV2, getLink(context, R.string.api_token_device_nar));

        linkList.put(Type.ssoKey, getLink(context, R.string.api_sso_key));
        linkList.put(Type.ssoKeyV2, getLink(context, R.string.api_sso_key_v2));
        linkList.put(Type.subscriberToken, getLink(context, R.string.api_subscriber_token));
        linkList.put(Type.subscriberTokenNar, getLink(context, R.string.api_subscriber_token_nar));

        linkList.put(Type.showcase, getLink(context, R.string.api_showcase));
        linkList.put(Type.assetList, getLink(context, R.string.api_movie_collection));
        linkList.put(Type.assetListV2, getLink(context, R.string.api_movie_collection_v2));

        linkList.put(Type.search, getLink(context, R.string.api_search));

        linkList.put(Type.favorite, getLink(context, R.string.api_favorite_collection));
        linkList.put(Type.addFavorite, getLink(context, R.string.api_add_favorite));
        linkList.put(Type.removeFavorite, getLink(context, R.string.api_remove_favorite));

        linkList.put(Type.scheduleList, getLink(context, R.string.api_schedule_collection));
        linkList.put(Type.scheduleListV2, getLink(context, R.string.api_schedule_collectionV2));
        linkList.put(Type.getOperatorInfo, getLink(context, R.string.api_get_operator_info));

        linkList.put(Type.videoLink, getLink(context, R.string.api_video_link));
        linkList.put(Type.catchUpLink, getLink(context, R.string.api_catch_up_link));

        linkList.put(Type.categoryList, getLink(context, R.string.api_category_list));
        linkList.put(Type.categoryListV2, getLink(context, R.string.api_category_listV2));
        linkList.put(Type.genreList, getLink(context, R.string.api_genre_list));

        linkList.put(Type.recordList, getLink(context, R.string.api_record_list));
        // recordLimit maps to the api_record_info resource.
        linkList.put(Type.recordLimit, getLink(context, R.string.api_record_info));
        linkList.put(Type.recordStream, getLink(context, R.string.api_record_stream));
        linkList.put(Type.scheduleRecord, getLink(context, R.string.api_schedule_record));
        linkList.put(Type.cancelRecord, getLink(context, R.string.api_cancel_record));
        linkList.put(Type.recordDeviceList, getLink(context, R.string.api_record_device_list));
        linkList.put(Type.purchaseList, getLink(context, R.string.api_purchase_list));

        linkList.put(Type.banner, getLink(context, R.string.api_banner));

        linkList.put(Type.checkStateParentalControl, getLink(context, R.string.api_check_status_parental_control));
        linkList.put(Type.checkPinParentalControl, getLink(context, R.string.api_check_pin_parental_control));
        linkList.put(Type.enableParentalControl, getLink(context, R.string.api_enable_parental_control));
        linkList.put(Type.disableParentalControl, getLink(context, R.string.api_disable_parental_control));
        linkList.put(Type.editParentalControl, getLink(context, R.string.api_edit_pin_parental_control));
        linkList.put(Type.addToListParentalControl, getLink(context, R.string.api_add_to_list_parental_control));
        linkList.put(Type.removeFromListParentalControl, getLink(context, R.string.api_remove_from_list_parental_control));

        linkList.put(Type.addBookmark, getLink(context, R.string.api_add_bookmark));
        linkList.put(Type.getBookmarks, getLink(context, R.string.api_get_bookmarks));
    }

    /**
     * Returns null for a Type that has not been stored, which is the case before initialize runs.
     */
    @NonNull
    public String getLink(@NonNull Type type) {
        return linkList.get(type);
    }

    private RequestLinkService() {

    }
}
