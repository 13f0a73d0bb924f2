/*
 * Fetches the operator's configuration, caches it in a static field and pushes its language list
 * and UI theme into the locale and style services. The operator data comes from the "data" object
 * of a standard request and is parsed by Gson into OperatorInfoV2; platform data comes from a
 * fixed platform list request and is parsed into PlatformInfoV2. loadAndApply runs the operator
 * request to completion before it starts the platform request. getOperatorInfoOnGuestToken reaches
 * the same operator endpoint by first obtaining a device token and installing it as the shared
 * access token. Both cached values are static, so every instance and caller sees the latest write,
 * and the getters return null until a load has stored something.
 */
package ru.dalviza.sotalcloud.Net;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;

import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;
import ru.dalviza.sotalcloud.Utility.Style.StyleService;

public class OperatorInfoRequest extends BaseRequest<OperatorInfoRequest.OperatorInfoV2> {
    /**
     * Written by getRequest and by getOperatorInfoOnGuestToken; whichever finishes last wins, and
     * it stays null until one of them parses a response.
     */
    private static OperatorInfoV2 savedOperatorInfo;
    /**
     * Set only when the platform list holds at least one entry; an empty or missing list leaves
     * the previous value in place.
     */
    private static PlatformInfoV2 savedPlatformInfo;

    /**
     * Shared by getRequest and the guest-token path, so both read operator info from the same
     * endpoint.
     */
    private static final RequestFunction getOperatorInfoRequestRequest = RequestFunction.getStandard(RequestLinkService.Type.getOperatorInfo);
    static Gson gson = new Gson();

    public static CompletableSource loadAndApply() {
        // fromSingle discards the operator result and andThen subscribes to the platform request
        // only after the operator request completes, so an operator failure ends the chain before
        // platform info is requested.
        return Completable.fromSingle(create().getThreadRequest()).andThen(getPlatformInfo());
    }

    @NonNull
    public static OperatorInfoRequest create() {
        return new OperatorInfoRequest();
    }

    @Override
    @NonNull
    protected Single<OperatorInfoV2> getRequest() {
        return Single.just(RequestSource.empty())
                .map(getOperatorInfoRequestRequest)
                .map(new Function<JSON, OperatorInfoV2>() {
                    @Override
                    public OperatorInfoV2 apply(@NonNull JSON json) throws Exception {
                        // Gson matches JSON keys to the public field names of OperatorInfoV2, so a
                        // key that does not match exactly is ignored and the field keeps its
                        // default (0, false or null).
                        OperatorInfoV2 v2 = gson.fromJson(json.get("data").toString(), OperatorInfoV2.class);
                        // Cached before the theme and languages are applied in the next step, so
                        // the getter already returns it even if applying them throws.
                        savedOperatorInfo = v2;
                        return v2;
                    }
                })
                .map(new Function<OperatorInfoV2, OperatorInfoV2>() {
                    @Override
                    public OperatorInfoV2 apply(@NonNull OperatorInfoV2 info) throws Exception {
                        // Runs after caching; the raw language list and theme string from the
                        // response are handed on unchanged.
                        LocaleService.Companion.setVisibleOnOperatorLanguages(info.localization_languages);
                        StyleService.Companion.setOperatorTheme(info.ui_theme);
                        return info;
                    }
                });
    }

    public static OperatorInfoV2 getSavedOperatorInfo() {
        return savedOperatorInfo;
    }

    public static PlatformInfoV2 getSavedPlatformInfo() {
        return savedPlatformInfo;
    }

    @NonNull
    public static Completable getPlatformInfo() {
        RequestFunction requestFunction = RequestFunction.getCustom("https://discovery-ams.example/sdp/v2/platforms?type[eq]=android");
        return Single.just(RequestSource.empty())
                .map(requestFunction)
                .map(new Function<JSON, PlatformInfoV2>() {
                    @Override
                    public PlatformInfoV2 apply(@NonNull JSON json) throws Exception {
                        Log.d("OperatorInfoRequest", "getPlatformInfo " + json.toString());
                        String platforms = json.get("data").toString();
                        // The "data" value is parsed as a JSON array and only its first element is
                        // kept.
                        PlatformInfoV2[] platformInfos = gson.fromJson(platforms, PlatformInfoV2[].class);
                        if (platformInfos!=null && platformInfos.length>0) {
                            savedPlatformInfo = platformInfos[0];
                        }
                        return null;
                    }
                })
                .flatMapCompletable(new Function<PlatformInfoV2, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull PlatformInfoV2 o) throws Exception {
                        return Completable.complete();
                    }
                });
    }

    /**
     * Gson target for the operator "data" object; each field name is the JSON key it is filled
     * from.
     */
    public static class OperatorInfoV2 {
        public int id;
        public String customer_portal_url;
        public String ext_id;
        public String namel;
        public boolean vast_enabled;
        public String vast_url;
        public String user_agreement;
        public boolean npvr;
        public String ui_theme;
        public ArrayList<String> localization_languages;
    }

    /**
     * Gson target for one platform entry; the create and update times stay as the raw strings from
     * the response.
     */
    public static class PlatformInfoV2 {
        public int id;
        public String app_url;
        public String name;
        public String type;
        public String create_time;
        public String update_time;
    }

    /**
     * Used only by getOperatorInfoOnGuestToken to obtain the temporary device token.
     */
    private final RequestFunction deviceTokenRequestFunctionNar = RequestFunction.getStandard(RequestLinkService.Type.tokenDeviceV2);

    @NonNull
    public Completable saveLanguageToOperatorNar(String language) {
        // Builds a PATCH request whose only parameter is the chosen language.
        RequestFunction nar = RequestFunction.patch("https://discovery-ams.example/nar/v1/users/me")
                .checkError(false)
                .setForceUseBodyParams(true);
        // observeOn moves the following map, and so the network call, onto the io scheduler
        // instead of the subscribing thread.
        return Single.just(RequestSource.simple("language", language)).observeOn(Schedulers.io())
                .map(nar)
                .map(new Function<JSON, String>() {
                    @Override
                    public String apply(@NonNull JSON json) throws Exception {
                        Log.e("",json.toString());
                        return null;
                    }
                })
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull String o) throws Exception {
                        return Completable.complete();
                    }
                });
    }

    // Loads operator info using a temporary device token, which is cleared afterwards.
    @NonNull
    public Completable getOperatorInfoOnGuestToken() {
        Single.just(RequestSource.simple()).observeOn(Schedulers.io());
        // The token request carries a client id, the current time and a device id; its response
        // must hold a "token" string.
        return Single.just(RequestSource.simple("client_id", "CLIENT_ID", "timestamp", new Date(), "device_id", "1234560")).observeOn(Schedulers.io())
                .map(deviceTokenRequestFunctionNar)
                .map(new Function<JSON, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull JSON json) throws Exception {
                        // Installs the token as the shared access token, so the operator request
                        // in the next map is sent with it.
                        RequestFunction.setAccessToken(json.getString("token")  );
                        return RequestSource.simple();
                    }
                }).observeOn(Schedulers.io())
                .map(getOperatorInfoRequestRequest)
                .map(new Function<JSON, OperatorInfoV2>() {
                    @Override
                    public OperatorInfoV2 apply(@NonNull JSON json) throws Exception {
                        OperatorInfoV2 operatorInfoV2 = gson.fromJson(json.get("data").toString(),OperatorInfoV2.class);
                        savedOperatorInfo = operatorInfoV2;
                        // Resets the shared access token after the operator info has been cached.
                        RequestFunction.setAccessToken(null);
                        return operatorInfoV2;
                    }
                })
                .flatMapCompletable(new Function<OperatorInfoV2, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull OperatorInfoV2 operatorInfoV2) throws Exception {
                        return Completable.complete();
                    }
                });
    }

}
