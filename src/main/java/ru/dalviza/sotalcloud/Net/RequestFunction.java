/*
 * Turns a RequestSource into a blocking HTTP call made with OkHttp and returns the reply parsed as
 * JSON, so it can sit inside an RxJava map stage. Static factories pick the method (GET, POST or
 * PATCH), the base link and a link builder that decides how parameters enter the URL. apply then
 * converts the source, builds the request with the token and locale headers, executes it, turns
 * HTTP errors into exceptions, checks for an error.message payload and caches the raw body. The
 * token fields are static, so one setAccessToken call affects every instance.
 */
package ru.dalviza.sotalcloud.Net;

import android.net.Uri;

import androidx.annotation.Nullable;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.CacheService;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.JSON;
import ru.dalviza.sotalcloud.Utility.Data.LocaleService;

public class RequestFunction implements Function<RequestSource, JSON> {
    /**
     * Each RequestFunction has its own client; instances kept in static fields, as the request
     * classes keep them, reuse that client for every call.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * When true, apply throws if the reply carries error.message; checkError(false) turns this
     * off.
     */
    private boolean checkErrorResponse = true;
    /**
     * When true, parameters are written into the JSON body and the link is left as is instead of
     * going through the link builder.
     */
    private boolean forceUseBodyParams = false;
    private final HttpRequestBuilder builder;

    /**
     * Static and shared by all instances; buildRequest sends it as X-Auth-Token whenever it is
     * non-null.
     */
    public static String token = null;
    public static String tokenNAR = null;

    public static void setAccessToken(String newToken) {
        token = newToken;
    }

    public static void setAccessTokenNar(String newToken) {
        tokenNAR = newToken;
    }

    /**
     * Holds the method, base link and link builder chosen by a factory, and turns them into a
     * fresh OkHttp Request.Builder on each call.
     */
    private static class HttpRequestBuilder {
        @NonNull
        private final String type;
        @NonNull
        final String link;
        @Nullable
        private final LinkBuilderInterface linkBuilder;

        HttpRequestBuilder(@NonNull String type, @NonNull String link, @Nullable LinkBuilderInterface linkBuilder) {
            this.type = type;
            this.link = link;
            this.linkBuilder = linkBuilder;
        }

        /**
         * Chooses where parameters go. GET with useBody false gives no body and puts the
         * parameters in the URL. POST or PATCH with useBody false sends the literal body "{}" and
         * still puts the parameters in the URL. useBody true, or no link builder, leaves the link
         * unchanged and re-serializes the parameters through JSONObject into the body.
         */
        Request.Builder create(JSON parameters, boolean useBody) {
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = null;
            if (!type.equalsIgnoreCase("GET") && !useBody) {
                body = RequestBody.create(JSON, "{}");
            }
            String requestLink = link;
            if (!useBody && linkBuilder != null)
                requestLink = linkBuilder.buildLink(requestLink, parameters);
            else {
                // If parameters.toString() does not parse as a JSONObject, the exception is
                // swallowed and the body stays as set above: "{}" for non-GET methods, none for
                // GET.
                try {
                    JSONObject jsonObject = new JSONObject(parameters.toString());
                    body = RequestBody.create(JSON, jsonObject.toString());
                } catch (Exception e) {
                }
            }

            AppLog.netLog("request " + requestLink);
            AppLog.netLog("parameters " + parameters);

            if (useBody || linkBuilder == null)
                return new Request.Builder()
                        .url(requestLink)
                        .method(type, body);
            else
                return new Request.Builder()
                        .url(requestLink)
                        .method(type, body);
        }
    }

    /**
     * GET to a caller-supplied link, with the parameters turned into a query string.
     */
    @NonNull
    public static RequestFunction getCustom(@NonNull String link) {
        HttpRequestBuilder builder = new HttpRequestBuilder("GET", link, new StandardLinkBuilder());
        return new RequestFunction(builder);
    }

    /**
     * The link is looked up in RequestLinkService when the factory is called, so initialize must
     * already have run; the string is captured then, and a later initialize does not change this
     * instance.
     */
    @NonNull
    public static RequestFunction getStandard(@NonNull RequestLinkService.Type type) {
        String link = RequestLinkService.instance.getLink(type);
        HttpRequestBuilder builder = new HttpRequestBuilder("GET", link, new StandardLinkBuilder());
        return new RequestFunction(builder);
    }

    /**
     * Parameters become path segments such as enum/…/ and dimension/…/eq/…/ appended to the link.
     */
    @NonNull
    public static RequestFunction getPath(@NonNull RequestLinkService.Type type) {
        String link = RequestLinkService.instance.getLink(type);
        HttpRequestBuilder builder = new HttpRequestBuilder("GET", link, new PathLinkBuilder());
        return new RequestFunction(builder);
    }

    /**
     * Parameter values are appended as /value segments and the keys are dropped.
     */
    @NonNull
    public static RequestFunction getSimplePath(@NonNull RequestLinkService.Type type) {
        String link = RequestLinkService.instance.getLink(type);
        HttpRequestBuilder builder = new HttpRequestBuilder("GET", link, new SimplePathLinkBuilder());
        return new RequestFunction(builder);
    }

    /**
     * POST to a registered link; parameters go in the query string and the body is "{}" unless
     * setForceUseBodyParams(true) is set.
     */
    public static RequestFunction post(@NonNull RequestLinkService.Type type) {
        String link = RequestLinkService.instance.getLink(type);
        HttpRequestBuilder builder = new HttpRequestBuilder("POST", link, new StandardLinkBuilder());
        return new RequestFunction(builder);
    }

    public static RequestFunction post(String link) {
        HttpRequestBuilder builder = new HttpRequestBuilder("POST", link, new StandardLinkBuilder());
        return new RequestFunction(builder);
    }

    /**
     * PATCH to an explicit link, with the same parameter placement as post.
     */
    public static RequestFunction patch(String link) {
        HttpRequestBuilder builder = new HttpRequestBuilder("PATCH", link, new StandardLinkBuilder());
        return new RequestFunction(builder);
    }

    /**
     * POST whose parameter values are appended as path segments.
     */
    public static RequestFunction postPath(@NonNull RequestLinkService.Type type) {
        String link = RequestLinkService.instance.getLink(type);
        HttpRequestBuilder builder = new HttpRequestBuilder("POST", link, new SimplePathLinkBuilder());
        return new RequestFunction(builder);
    }

    private RequestFunction(HttpRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * execute blocks the calling thread, so this has to run on a background scheduler; Android
     * rejects network calls on the main thread.
     */
    @Override
    public JSON apply(@NonNull RequestSource parameterSource) throws Exception {
        JSON parameters = parameterSource.convertToRequestParameters();
        Request request = buildRequest(parameters);
        Response response = client.newCall(request).execute();
        String body = parseResponse(response);
        AppLog.netLog("response "+body);

        // A body that is not valid JSON leaves data as the empty dictionary parsed from "{}"
        // instead of failing.
        JSON data = JSON.parse("{}");
        try {
            data = JSON.parse(body);
        }
        catch (Exception ignored){

        }
        checkResponse(data);
        // Caching happens only after checkResponse passes, so payloads carrying error.message are
        // not stored; the raw body goes in together with DateService.Second*5, the base link and
        // the parameters.
        CacheService.cacheData(body, DateService.Second*5, builder.link, parameters);
        return data;
    }

    private Request buildRequest(JSON parameters) {
        // The token and language headers are added on top of what HttpRequestBuilder produced, so
        // they apply to every method and link builder.
        Request.Builder builder = this.builder.create(parameters, forceUseBodyParams);
        if (token != null)
            builder.header("X-Auth-Token", token);

        // The language header is sent only when AppDecisionConfig enables it and LocaleService has
        // a last-set code; the code is upper-cased, for example "ru" becomes "RU".
        if (AppDecisionConfig.useLanguageInRequestHeader && LocaleService.Companion.getShared().getLastSetLocaleCode()!=null) {
            System.out.println("building request with locale "+LocaleService.Companion.getShared().getLastSetLocaleCode().toUpperCase());
            builder.header(
                    "X-Localization-Language",
                    LocaleService.Companion.getShared().getLastSetLocaleCode().toUpperCase());
        }

        return builder.build();
    }

    /**
     * Below 400, string() reads the whole body and closes it. Codes from 400 up close the response
     * and throw, except 500.
     */
    private String parseResponse(Response response) throws Exception {
        int code = response.code();
        if (code >= 400) {
            // A 500 is not thrown: its body is returned, so apply can parse it and checkResponse
            // can surface the server's error.message.
            if (code == 500)
                return response.body().string();

            AppLog.netLog("error  "+code+": "+response.toString());
            response.close();
            // 401 and 404 become plain Exceptions with fixed messages; any other failing code
            // becomes an HttpError carrying the code.
            if (code == 401) {
                throw new Exception("invalid credentials");
            } else if (code == 404) {
                throw new Exception("page not found");
            } else {
                throw new HttpError(code, response.toString());
            }
        }
        return response.body().string();
    }

    /**
     * Throws a JSONException carrying the server's error.message text, so a reply that contains an
     * error object fails even with a 200 status.
     */
    private void checkResponse(@NonNull JSON data) throws Exception {
        if (!checkErrorResponse)
            return;

        String errorMessage = data.getJSON("error").getString("message", null);
        if (errorMessage != null) {
            throw new JSONException(errorMessage);
        }
    }

    /**
     * Returns this for chaining; with the check off, apply returns error payloads as ordinary
     * data.
     */
    @NonNull
    public RequestFunction checkError(boolean check) {
        this.checkErrorResponse = check;
        return this;
    }

    @NonNull
    public RequestFunction setForceUseBodyParams(boolean forceUseBodyParams) {
        this.forceUseBodyParams = forceUseBodyParams;
        return this;
    }

    // Private Part
    private interface LinkBuilderInterface {
        /**
         * Returns the full link to request, given the base link and the parameters; it is used
         * only when the parameters are not sent in the body.
         */
        String buildLink(String currentLink, JSON parameters);
    }

    /**
     * The first pair gets "?" because link still equals the base, and later pairs get "&". Values
     * are percent-encoded. Example: base with {a:1, b:"x&y"} gives "base?a=1&b=x%26y".
     */
    private static class StandardLinkBuilder implements LinkBuilderInterface {
        @Override
        public String buildLink(String currentLink, JSON parameters) {
            String link = currentLink;
            for (String key : parameters.keyList()) {
                String parameter = key + "=" + Uri.encode(parameters.getString(key, null));
                link += link.equals(currentLink) ? "?" : "&";
                link += parameter;
            }
            return link;
        }
    }

    /**
     * Each key adds segments with a trailing slash, in keyList order. Keys named enum or select
     * (in any case) add enum/v/ or select/v/, list values add dimension/key/in/a,b/, and anything
     * else adds dimension/key/eq/v/. Example: {enum:"film", genre:[3,4], year:2020} gives base +
     * "enum/film/dimension/genre/in/3,4/dimension/year/eq/2020/". Nothing is inserted between the
     * base and the first segment, and values are not percent-encoded.
     */
    private static class PathLinkBuilder implements LinkBuilderInterface {
        @Override
        public String buildLink(String currentLink, JSON parameters) {
            String link = currentLink;
            for (String key : parameters.keyList()) {
                Object value = parameters.get(key, null);
                if ("enum".equalsIgnoreCase(key)) {
                    link += "enum/" + value + "/";
                }
                else if ("select".equalsIgnoreCase(key)) {
                    link += "select/" + value + "/";
                }
                else if (value instanceof List) {
                    link += "dimension/" + key + "/in/" + getStringValueOfListParameter((List<Object>) value) + "/";
                }
                else {
                    link += "dimension/" + key + "/eq/" + value + "/";
                }
            }
            return link;
        }

        /**
         * Joins the elements with commas, so [3,4] gives "3,4" and an empty list gives "", which
         * yields dimension/key/in//.
         */
        private String getStringValueOfListParameter(List<Object> list) {
            String result = "";
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    result = list.get(0).toString();
                }
                else {
                    result += "," + list.get(i);
                }
            }
            return result;
        }
    }

    /**
     * Appends each value as "/value" in keyList order and ignores the keys: base with {id:42,
     * part:"a"} gives "base/42/a". Values are not encoded.
     */
    private static class SimplePathLinkBuilder implements LinkBuilderInterface {
        @Override
        public String buildLink(String currentLink, JSON parameters) {
            String link = currentLink;
            for (String key : parameters.keyList()) {
                String value = parameters.getString(key, null);
                link += "/" + value;
            }
            return link;
        }
    }

    /**
     * Thrown by parseResponse for codes from 400 up other than 401, 404 and 500; its message is
     * the response description followed by "(code N)".
     */
    private class HttpError extends Exception {
        private final int code;

        HttpError(int code, String message) {
            super(message + "(code " + code + ")");
            this.code = code;
        }
    }
}
