/*
 * Signs a subscriber in through chains of RxJava steps and keeps the resulting access token in
 * persistent storage and in RequestFunction. login and loginV2 send the credentials, settle on one
 * operator, then trade a device token for the final token. When several operators match, they ask
 * the UI through OperatorHandler and wait until chooseOperator is called. loginV2NAR follows a
 * fixed sequence with no operator step. Each chain ends by saving the token under "Authorisation
 * token", which checkAuthorized and checkAuthorizedNar later restore. The pending operator choice
 * lives in one shared field, so a second login that reaches the choice step replaces the first
 * one's emitter.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import ru.dalviza.sotalcloud.Menu.Assets.Operator;
import ru.dalviza.sotalcloud.Notification.NotificationObservable;
import ru.dalviza.sotalcloud.Utility.Data.CacheService;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Device;
import ru.dalviza.sotalcloud.Utility.DeviceName;

public class AuthorizationRequest {

    /**
     * Reads the ext id stored when an operator was settled on; checkAuthorized treats a null
     * result as not signed in.
     */
    public static String getOperatorExtId(@NonNull Context context) {
        return DataManager.loadData(context, "Operator ext id");
    }

    public static void setOperatorExtId(@NonNull Context context, @NonNull String extId) {
        DataManager.saveData(context, "Operator ext id", extId);
    }

    @NonNull
    private final Context context;
    /**
     * Error checking is switched off here, and the chains that use this function look for an
     * "error" object in the response themselves.
     */
    private final RequestFunction loginRequestFunction = RequestFunction.post(RequestLinkService.Type.ssoKey).checkError(false);
    private final RequestFunction deviceTokenRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.tokenDevice);
    private final RequestFunction deviceTokenRequestFunctionNar = RequestFunction.getStandard(RequestLinkService.Type.tokenDeviceV2);
    private final RequestFunction deviceTokenRequestFunctionV2 = RequestFunction.post(RequestLinkService.Type.ssoKeyV2);

    private final RequestFunction authorisationRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.subscriberToken);
    private final RequestFunction authorisationRequestFunctionNar = RequestFunction.getStandard(RequestLinkService.Type.subscriberTokenNar);

    public AuthorizationRequest(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Both a stored operator ext id and a stored token are required. On success the token is
     * installed in RequestFunction so later requests carry it. If either value is missing it
     * returns false and leaves RequestFunction untouched.
     */
    public boolean checkAuthorized() {
        String operatorExtId = getOperatorExtId(context);
        if (operatorExtId == null) return false;
        String token = DataManager.loadData(context, "Authorisation token");
        if (token == null) return false;
        RequestFunction.setAccessToken(token);
        return true;
    }

    /**
     * Skips the operator ext id check because the NAR chain never stores one; otherwise the same
     * as checkAuthorized.
     */
    public boolean checkAuthorizedNar() {
        String token = DataManager.loadData(context, "Authorisation token");
        if (token == null) return false;
        RequestFunction.setAccessToken(token);
        return true;
    }

    /**
     * Only the stored token and the cache are cleared; the stored operator ext id and the token
     * already set in RequestFunction stay as they were.
     */
    public void logout() {
        DataManager.clearData(context, "Authorisation token");
        CacheService.clear();
    }


    @NonNull
    public Completable login(@NonNull String login, @NonNull String password, @NonNull OperatorHandler handler) {
        // The request source is built on the calling thread; observeOn then moves the network
        // steps to the io scheduler. Nothing runs until the Completable is subscribed. A throw in
        // any step ends it with that error, and no token is saved.
        return Single.just(loginSource(login, password))
                .observeOn(Schedulers.io())
                .map(loginRequestFunction)
                .flatMap(operatorRequest(login, password, handler))
                .flatMap(tokenRequest())
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull String token) throws Exception {
                        // Saving the token first means the value checkAuthorized restores on a
                        // later start matches the one installed in memory.
                        DataManager.saveData(context, "Authorisation token", token);
                        RequestFunction.setAccessToken(token);
                        return Completable.complete();
                    }
                });

    }

    @NonNull
    public Completable loginV2(@NonNull final OperatorHandler handler, final RequestSource params) {
        // Username and password are read back out of params so operatorRequest can rebuild the
        // login body if an operator has to be chosen. If reading fails they stay empty strings.
        String username = "";
        String password = "";

        try {
            JSON json = params.convertToRequestParameters();
            username = json.getString("username");
            password = json.getString("password");
        } catch (Exception e) { }

        return Single.just(params)
                .observeOn(Schedulers.io())
                .map(loginRequestFunction)
                .flatMap(operatorRequest(username, password, handler))
                .flatMap(tokenRequestV2(params))
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull String token) throws Exception {
                        DataManager.saveData(context, "Authorisation token", token);
                        RequestFunction.setAccessToken(token);
                        return Completable.complete();
                    }
                });
    }

    /**
     * NAR login runs login, device token and subscriber token requests in a fixed order. It has no
     * operator choice and stores no operator ext id.
     */
    @NonNull
    public Completable loginV2NAR(@NonNull final OperatorHandler handler, final RequestSource params) {
        String loginField = "";
        String passwordField = "";

        try {
            JSON json = params.convertToRequestParameters();
            loginField = json.getString("msisdn");
            passwordField = json.getString("password");
        } catch (Exception e) { }


        // This local function shadows the loginRequestFunction field, so this chain posts to its
        // own login endpoint, again with error checking off.
        RequestFunction loginRequestFunction = RequestFunction.post("https://api.example/nar/v1/login").checkError(false);

        return Single.just(params)
                    .observeOn(Schedulers.io())
                    .map(loginRequestFunction)
                    .map(new Function<JSON, RequestSource>() {
                        @Override
                        public RequestSource apply(@NonNull JSON json) throws Exception {
                            // The "data" of the login response becomes the NAR token. It must be
                            // set here, before the next step reads RequestFunction.tokenNAR as
                            // sso_key.
                            RequestFunction.setAccessTokenNar(json.getString("data"));

                            return RequestSource.simple(
                                    "client_id", "cloud:nar_android_device",
                                    "timestamp", new Date(),
                                    "device_id", "1234560"
                            );
                        }
                    })
                .map(deviceTokenRequestFunctionNar)

        .map(new Function<JSON, RequestSource>() {

            @Override
            public RequestSource apply(@NonNull JSON json) throws Exception {
                String tokenDevice = json.getString("token");
                // The device token serves as the access token only until the last step replaces it
                // with the subscriber token.
                RequestFunction.setAccessToken(tokenDevice);

                return RequestSource.simple(
                        "auth_token", tokenDevice,
                        "sso_system", "nar",
                        "sso_key", RequestFunction.tokenNAR,
                        "device_model", "Android"
                );
        }})
                .map(authorisationRequestFunctionNar)
        .map(new Function<JSON, String>() {
            @Override
            public String apply(@NonNull JSON json) throws Exception { return json.getString("token"); }
        })

            .flatMapCompletable(new Function<String, CompletableSource>() {
                @Override
                public CompletableSource apply(@NonNull String token) throws Exception {
                    DataManager.saveData(context, "Authorisation token", token);
                    RequestFunction.setAccessToken(token);
                    return Completable.complete();
                }
            });
    }

    // MARK: - Login Chain

    @NonNull
    private RequestSource loginSource(@NonNull String login, @NonNull String password) {
        return loginSource(login, password, null);
    }

    /**
     * Without an operator only username and password are sent. After the user picks one,
     * operator_ext_id is added, and chooseOperatorFunction reads "sso" from the answer to that
     * repeated login.
     */
    @NonNull
    private RequestSource loginSource(@NonNull String login, @NonNull String password, @Nullable Operator operator) {
        if (operator == null)
            return RequestSource.simple(
                    "username", login,
                    "password", password
            );

        return RequestSource.simple(
                "username", login,
                "password", password,
                "operator_ext_id", operator.extID
        );
    }

    // MARK: - Handler

    public interface OperatorHandler {
        /**
         * Called from the io thread running the login chain, so UI work inside it has to switch
         * threads. The chain stays suspended until chooseOperator on this class is called.
         */
        void chooseOperator(@NonNull List<Operator> operators);
    }

    /**
     * Set when operatorHandlerSource is subscribed and overwritten by each later subscription;
     * null before any login reaches the choice step.
     */
    private SingleEmitter<Operator> operatorEmitter;
    /**
     * Must only be called after OperatorHandler.chooseOperator has been invoked, since
     * operatorEmitter is null until then. The chain then resumes on the io scheduler.
     */
    public void chooseOperator(@NonNull Operator operator) {
        operatorEmitter.onSuccess(operator);
    }

    @NonNull
    private Function<JSON, SingleSource<OperatorInfo>> operatorRequest(@NonNull final String login, @NonNull final String password, @NonNull final OperatorHandler handler) {
        return new Function<JSON, SingleSource<OperatorInfo>>() {
            @Override
            public SingleSource<OperatorInfo> apply(@NonNull JSON json) throws Exception {

                List<Operator> operators;
                if(json.has("candidates")) { operators = Operator.parseInfoList(json.getJSON("candidates")); }
                else { operators = Operator.parseInfoList((json.getJSON("subscriber")).getJSON("operators")); }

                // The failure message comes from error.message, falling back to "No operators"
                // when that is null.
                if ((operators == null || operators.isEmpty()) && json.has("error")) {

                    String errorMessage = json.getJSON("error").getString("message");
                    throw new Exception(errorMessage == null ? "No operators" : errorMessage);
                }

                // A response with a single candidate skips both the UI and the second login
                // request, and its ext id is stored straight away.
                if (operators.size() == 1) {

                    String ssoKey = json.getString("sso");
                    OperatorInfo operatorInfo = new OperatorInfo(operators.get(0), ssoKey);
                    setOperatorExtId(context, operatorInfo.operator.extID);
                    return Single.just(operatorInfo);
                }

                // observeOn moves the rest of the chain back to io, because chooseOperator may be
                // called from the UI thread.
                return Single.create(operatorHandlerSource(operators, handler))
                        .observeOn(Schedulers.io())
                        .flatMap(chooseOperatorFunction(login, password));
            }
        };
    }

    @NonNull
    private Function<Operator, SingleSource<OperatorInfo>> chooseOperatorFunction(@NonNull final String login, @NonNull final String password) {
        return new Function<Operator, SingleSource<OperatorInfo>>() {
            @Override
            public SingleSource<OperatorInfo> apply(@NonNull final Operator operator) throws Exception {
                // Stored before the repeated login, so the ext id remains even if that request
                // fails.
                setOperatorExtId(context, operator.extID);

                return Single.just(operator)
                        .map(new Function<Operator, RequestSource>() {
                            @Override
                            public RequestSource apply(@NonNull Operator operator) throws Exception {
                                return loginSource(login, password, operator);
                            }
                        })
                        .map(loginRequestFunction)
                        .map(new Function<JSON, OperatorInfo>() {
                            @Override
                            public OperatorInfo apply(@NonNull JSON json) throws Exception {
                                if(json.has("error")) {
                                    String errorMessage = json.getJSON("error").getString("message");
                                    throw new Exception(errorMessage == null ? "No operators" : errorMessage);
                                }
                                String ssoKey = json.getString("sso");
                                return new OperatorInfo(operator, ssoKey);
                            }
                        });
            }
        };
    }

    @NonNull
    private SingleOnSubscribe<Operator> operatorHandlerSource(@NonNull final List<Operator> operators, @NonNull final OperatorHandler handler) {
        return new SingleOnSubscribe<Operator>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Operator> emitter) throws Exception {
                operatorEmitter = emitter;
                handler.chooseOperator(operators);
            }
        };
    }

    /**
     * Carries the settled operator and its sso key from the operator step into the token step.
     */
    private class OperatorInfo {
        @NonNull final Operator operator;
        @NonNull final String ssoKey;

        OperatorInfo(@NonNull Operator operator, @NonNull String ssoKey) {
            this.operator = operator;
            this.ssoKey = ssoKey;
        }
    }

    // MARK: - Device Token Chain

    @NonNull
    private Function<OperatorInfo, SingleSource<String>> tokenRequest() {
        // The value emitted by NotificationObservable.instance is sent as device_id together with
        // the operator's client id to get a device token. That token and the sso key are then sent
        // with sso_system "cloud.v2", and the "token" of that answer is the result.
        return new Function<OperatorInfo, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(@NonNull final OperatorInfo operatorInfo) throws Exception {
                return NotificationObservable.instance
                        .map(new Function<String, RequestSource>() {
                            @Override
                            public RequestSource apply(@NonNull String device) throws Exception {
                                return RequestSource.simple(
                                        "client_id", operatorInfo.operator.clientID,
                                        "timestamp", new Date(),
                                        "device_id", device
                                );
                            }
                        })
                        .map(deviceTokenRequestFunction)
                        .map(new Function<JSON, RequestSource>() {
                            @Override
                            public RequestSource apply(@NonNull JSON json) throws Exception {
                                String deviceToken = json.getString("token");
                                // Installed as the access token before
                                // authorisationRequestFunction runs; the login chain later
                                // replaces it with the final token.
                                RequestFunction.setAccessToken(deviceToken);

                                return RequestSource.simple(
                                        "auth_token", deviceToken,
                                        "sso_system", "cloud.v2",
                                        "sso_key", operatorInfo.ssoKey,
                                        "device_model", "Android"
                                );
                            }
                        })
                        .map(authorisationRequestFunction)
                        .map(new Function<JSON, String>() {
                            @Override
                            public String apply(@NonNull JSON json) throws Exception { return json.getString("token"); }
                        });

            }
        };
    }

    @NonNull
    private Function<OperatorInfo, SingleSource<String>> tokenRequestV2(final RequestSource params) {
        // Sends one POST that holds the credentials taken from params, ANDROID_ID as device_id,
        // the operator's client id and a device description. The "data" of the answer is the
        // token.
        return new Function<OperatorInfo, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(@NonNull final OperatorInfo operatorInfo) throws Exception {

                return NotificationObservable.instance
                        .map(new Function<String, RequestSource>() {
                            @Override
                            public RequestSource apply(@NonNull String notificationToken) throws Exception {


                                String username = "";
                                String password = "";

                                try {
                                    JSON json = params.convertToRequestParameters();
                                    username = json.getString("username");
                                    password = json.getString("password");
                                } catch (Exception e) { }

                                PackageInfo pInfo = null;
                                try {
                                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                String android_id = Settings.Secure.getString(context.getContentResolver(),
                                        Settings.Secure.ANDROID_ID);

                                String os = Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();

                                // The HDMI switch state and HDCP support are sent as 1 or 0.
                                int hdmiSwitch = isHdmiSwitchSet() ? 1 : 0;
                                int hdcp = haveHDCP(context) ? 1 : 0;
                                String deviceName = DeviceName.getDeviceName();

                                // The model string joins Build.MODEL and the device name when they
                                // differ. For example, "X1" and "Brand X1" give "X1/Brand X1",
                                // while equal values give just "X1".
                                String model = Build.MODEL.isEmpty() ? "" : Build.MODEL;
                                if(!model.equals(deviceName)) { model += "/" + deviceName; }

                                return RequestSource.simple(
                                        "grant_type", "password",
                                        "username", username,
                                        "password", password,
                                        "device_id", android_id,
                                        "client_id", operatorInfo.operator.clientID,
                                        "device_model", model,
                                        "device_app_name", pInfo != null ? pInfo.packageName : "",
                                        "device_app_version", pInfo != null ? pInfo.versionName : "",
                                        "device_os", "Android",
                                        "device_os_version", android.os.Build.VERSION.RELEASE,
                                        "device_hdmi", hdmiSwitch,
                                        "device_hdcp", hdcp,
                                        "device_stb", Device.isTV(context) ? 1 : 0
                                );
                            }
                        })
                        .map(deviceTokenRequestFunctionV2)
                        .map(new Function<JSON, String>() {
                            @Override
                            public String apply(@NonNull JSON json) throws Exception {
                                
                                // A missing "data" with no "error" throws the whole response text,
                                // and an error with a message throws that message. An error
                                // without a message falls through and returns an empty string,
                                // which the chain then saves as the token.
                                if (json.has("data")) {
                                    return json.getString("data");
                                } else {
                                    if(!json.has("error")) throw new Exception(json.toString());
                                    JSON errorJSON = json.getJSON("error");
                                    if(errorJSON.has("message")) throw new Exception(errorJSON.getString("message"));
                                }

                                return "";
                            }
                        });

            }
        };
    }

    /**
     * Reads the first integer from the first switch file if it exists, otherwise from the second.
     * Any positive value means true. A missing file or unreadable content lands in the catch and
     * gives false, and the finally block closes the Scanner either way.
     */
    private boolean isHdmiSwitchSet()
    {
        int state = 0;
        final File switchFile = new File("/sys/devices/virtual/switch/hdmi/state");
        final File switchFile2 = new File("/sys/class/switch/hdmi/state");
        try {

            Scanner hdmiStateScanner;

            if(switchFile.exists()) { hdmiStateScanner = new Scanner(switchFile); }
            else { hdmiStateScanner = new Scanner(switchFile2); }
            try { state = hdmiStateScanner.nextInt(); }
            finally { hdmiStateScanner.close(); }

            if(state > 0) { return true; }
            else { return false; }

        } catch (Exception e) { return false; }
    }




    /**
     * True when the default display reports FLAG_SUPPORTS_PROTECTED_BUFFERS.
     */
    private boolean haveHDCP(Context mContext) {

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int flags = display.getFlags();

        if ((flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) == Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) {
            return true;
        }

        return false;

    }

}
