/*
 * Wraps a remote TV service's HTTP API in one blocking client, with one public method per
 * endpoint. Every method funnels through get, postForm, postJson or delete, which join endpoint
 * and path into a Uri and hand it to dispatch. dispatch0 sends the request synchronously on the
 * calling thread through OkHttp, attaching the optional token and locale headers. dispatch then
 * reads the JSON envelope: it turns a present error into a typed exception, or decodes the data
 * element into the caller's type. endpoint, accessToken and locale are shared mutable state read
 * on each request; the authorize methods return a token but never store it, so the caller must
 * assign accessToken before later calls carry it.
 */
package ru.dalviza.sotalcloud.api

import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.Reader
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Holds no locking of its own; changes to endpoint, accessToken or locale apply only to requests
 * started afterwards.
 */
class SotalcloudApi {

    /**
     * Default service endpoint.
     */
    var endpoint: String = "https://discovery-ams.service.example"

    /**
     * Access token
     */
    var accessToken: String? = null

    /**
     * Optional locale for localizable content
     */
    var locale: String? = null

    /**
     * Get available pages
     * @return available pages
     */
    fun getPageList(): List<Page> = this.get(
        "/sdp/v2/android-tv/pages",
        params = mapOf(),
        resultType = genericType<List<Page>>()
    )

    /**
     * Get rows
     * @param pageId page id
     * @return page rows
     */
    fun getPageRowList(pageId: String): List<Page.Row> = this.get(
        "/sdp/v2/android-tv/pages/${pageId}/rows",
        params = mapOf(),
        resultType = genericType<List<Page.Row>>()
    )

    /**
     * Get bootstrap
     * @param expand expansion description
     * @return bootstrap
     */
    fun bootstrap(expand: Bootstrap.Expansion): Bootstrap = this.get(
        "/sdp/v2/bootstrap",
        params = mapOf("\$expand" to expand.toString()),
        resultType = genericType<Bootstrap>()
    )

    /**
     * Lists the instances the server reports for a subscriber username; the username is
     * interpolated into the path as given.
     */
    fun getSubscriberUsernameInstanceList(
        username: String
    ): List<SubscriberUsernameInstance> = this.get(
        "/sdp/v2/subscriber-usernames/${username}/instances",
        params = mapOf(),
        resultType = genericType<List<SubscriberUsernameInstance>>()
    )

    /**
     * Authorize with password
     * @param clientId client id
     * @param deviceId device id
     * @param deviceName name of the device
     * @param deviceModel device model, e.g. iPhone 11, NVIDIA SHIELD TV
     * @param deviceOS device OS, e.g. iOS, Android
     * @param deviceOSVersion OS version, e.g. 13.0.0
     * @param deviceAppName mobile application name
     * @param deviceAppVersion the app version, e.g. 1.2.3
     * @param deviceSTB indicates whether the device is a set-top box or not
     * @param deviceHDMI HDMI status (is HDMI connected)
     * @param deviceHDCP HDCP is supported or not
     * @return access token
     */
    fun authorizeWithPassword(
        clientId: String,
        deviceId: String,
        username: String,
        password: String,
        deviceName: String? = null,
        deviceModel: String? = null,
        deviceOS: String? = null,
        deviceOSVersion: String? = null,
        deviceAppName: String? = null,
        deviceAppVersion: String? = null,
        deviceSTB: Boolean? = null,
        deviceHDMI: Boolean? = null,
        deviceHDCP: Boolean? = null
    ): String = this.postForm(
        "/sdp/v2/authorize",
        form = mutableMapOf<String, String>().apply {
            // Fixes the grant type to password; the four required fields are always sent, while
            // each optional device field is added only when it is non-null, so the server sees
            // absence rather than an empty value.
            put("grant_type", "password")
            put("client_id", clientId)
            put("device_id", deviceId)
            put("username", username)
            put("password", password)
            if (deviceName != null) put("device_name", deviceName)
            if (deviceModel != null) put("device_model", deviceModel)
            if (deviceOS != null) put("device_os", deviceOS)
            if (deviceOSVersion != null) put("device_os_version", deviceOSVersion)
            if (deviceAppName != null) put("device_app_name", deviceAppName)
            if (deviceAppVersion != null) put("device_app_version", deviceAppVersion)
            // Booleans go out as "0" or "1": "0" is put first and then replaced by "1" when true,
            // since put overwrites the key; for example deviceSTB = true yields device_stb=1.
            if (deviceSTB != null) {
                put("device_stb", "0")
                if (deviceSTB) put("device_stb", "1")
            }
            // mutableMapOf keeps insertion order, so the form sends device_hdcp before
            // device_hdmi, unlike the parameter order.
            if (deviceHDCP != null) {
                put("device_hdcp", "0")
                if (deviceHDCP) put("device_hdcp", "1")
            }
            if (deviceHDMI != null) {
                put("device_hdmi", "0")
                if (deviceHDMI) put("device_hdmi", "1")
            }
        },
        resultType = genericType<String>()
    )

    /**
     * Get an access token for the device
     * @param clientId client id
     * @param deviceId device id
     * @return access token
     */
    fun authorizeWithClientCredentials(
        clientId: String,
        deviceId: String
    ): String = this.postForm(
        "/sdp/v2/authorize",
        form = mapOf(
            "grant_type" to "client_credentials",
            "client_id" to clientId,
            "device_id" to deviceId
        ),
        resultType = genericType<String>()
    )

    /**
     * Create NAR registration
     * @param registration registration model
     * @return registration model
     */
    fun createNarRegistration(
        registration: NarRegistration
    ): NarRegistration = this.postJson(
        "/nar/v1/registrations",
        registration,
        resultType = genericType<NarRegistration>()
    )

    /**
     * Complete NAR registration registration request
     * @param registrationId registration model id
     * @param code registration code
     */
    fun completeNarRegistration(
        registrationId: Int,
        code: String
    ): Unit = this.postForm(
        "/nar/v1/registrations/${registrationId}/commands/finish",
        form = mapOf(
            "code" to code
        )
    )

    /**
     * Request NAR registration code
     * @param registrationId registration model id
     */
    fun requestNarRegistrationCode(
        registrationId: Int
    ): Unit = this.postForm(
        "/nar/v1/registrations/${registrationId}/commands/request-code",
        form = mapOf()
    )

    /**
     * Returns the tenant the server associates with the current request headers.
     */
    fun getMyTenant(): Tenant = this.get(
        "/sdp/v2/tenants/me",
        params = mapOf(),
        resultType = genericType<Tenant>()
    )

    /**
     * The server's boolean verdict is returned as is; envelope errors still surface as exceptions
     * instead of false.
     */
    fun checkParentalControlPin(pin: String): Boolean = this.postForm(
        "/sdp/v2/subscribers/me/commands/check-pcpin",
        form = mapOf(
            "pin" to pin
        ),
        resultType = genericType<Boolean>()
    )

    /**
     * Passing no expansion leaves $expand out, so the server's default shape of the asset is
     * returned.
     */
    fun getAsset(
        id: Int,
        expand: Asset.Expansion? = null
    ): Asset {
        val params = mutableMapOf<String, String>()

        if (expand != null)
            params["\$expand"] = expand.toString()

        return this.get(
            "/sdp/v2/assets/$id",
            params = params,
            resultType = genericType<Asset>()
        )
    }

    /**
     * Get url for some resource
     * @param asset asset
     * @param resource resource
     * @return stream url
     */
    fun getAssetResourceURL(asset: Asset, resource: Resource): String = this.get(
        "/sdp/v2/assets/${asset.id}/resources/${resource.id}/url",
        params = mapOf(),
        resultType = genericType<String>()
    )

    /**
     * Issues one request for the assets plus, when scheduleRequest is set, one getProgramList call
     * per asset, so ten assets cost eleven requests.
     */
    fun getAssetList(req: AssetRequest): List<Asset> {
        val assets = this.get<List<Asset>>(
            "/sdp/v2/assets",
            params = req.params(),
            resultType = genericType<List<Asset>>()
        )

        // Get schedule for channels
        req.scheduleRequest?.also { scheduleRequest ->
            for (asset in assets) {
                // Appends to whatever each asset's schedule already holds rather than replacing
                // it.
                asset.schedule.addAll(
                    this.getProgramList(scheduleRequest.apply {
                        // Mutates the caller's scheduleRequest in place; after the loop its
                        // channelId still filters on the last asset's id.
                        channelId = Filter.eq(asset.id)
                    })
                )
            }
        }

        return assets
    }

    /**
     * Each favorites or blocked command posts an empty form to the no-result postForm, so success
     * returns Unit and a server error throws.
     */
    fun addToFavorites(assetId: Int) = this.postForm(
        "/sdp/v2/assets/$assetId/commands/add-to-favorites",
        form = mapOf()
    )

    fun removeFromFavorites(assetId: Int) = this.postForm(
        "/sdp/v2/assets/$assetId/commands/remove-from-favorites",
        form = mapOf()
    )

    fun addToBlocked(assetId: Int) = this.postForm(
        "/sdp/v2/assets/$assetId/commands/add-to-blocked",
        form = mapOf()
    )

    fun removeFromBlocked(assetId: Int) = this.postForm(
        "/sdp/v2/assets/$assetId/commands/remove-from-blocked",
        form = mapOf()
    )

    /**
     * Makes two requests: first the resource URL from the same endpoint as getAssetResourceURL,
     * then a GET of that absolute URL, whose reply must use the same data/error envelope to
     * decode.
     */
    fun getMegogoVideo(asset: Asset, resource: Resource): MegogoVideo {
        val uri: Uri = Uri.parse(
            this.get<String>(
                "/sdp/v2/assets/${asset.id}/resources/${resource.id}/url",
                params = mapOf(),
                resultType = genericType<String>()
            )
        )

        return this.dispatch(
            "GET",
            uri,
            reqBody = null,
            resultType = genericType<MegogoVideo>()
        )
    }

    /**
     * Always asks for full expansion with "*".
     */
    fun getProgram(id: Int): Program = this.get(
        "/sdp/v2/live-events/$id",
        params = mapOf("\$expand" to "*"),
        resultType = genericType<Program>()
    )

    /**
     * Passes each non-null filter to its addTo with the server's query key; null filters add
     * nothing.
     */
    fun getProgramList(req: ProgramRequest): List<Program> {
        val params = mutableMapOf<String, String>()

        req.id?.addTo("id", params)
        req.start?.addTo("start_time", params)
        req.end?.addTo("end_time", params)
        req.channelId?.addTo("live.id", params)
        req.genreId?.addTo("genres.id", params)
        req.recorded?.addTo("catchup", params)

        // Offset and limit are sent only when positive; for example offset 0 and limit 20 produce
        // just $limit=20, leaving the offset to the server.
        if (req.offset > 0) {
            params["\$offset"] = req.offset.toString()
        }

        if (req.limit > 0) {
            params["\$limit"] = req.limit.toString()
        }

        if (req.expand != null) {
            params["\$expand"] = req.expand.toString()
        }

        return this.get(
            "/sdp/v2/live-events",
            params,
            resultType = genericType<List<Program>>()
        )
    }

    /**
     * Get program catchup url
     * @param programId program id
     * @return stream url
     */
    fun getProgramCatchupURL(programId: Int): String = this.get(
        "/sdp/v2/live-events/${programId}/catchup-url",
        params = mapOf(),
        resultType = genericType<String>()
    )

    /**
     * After decoding, replaces each category's genres with a copy sorted ascending by order; a
     * null genre list stays null.
     */
    fun getCategoryList(req: CategoryRequest): List<Category> {
        val categories = this.get<List<Category>>(
            "/sdp/v2/categories",
            params = req.params(),
            resultType = genericType<List<Category>>()
        )

        for (category in categories) {
            category.genres = category.genres?.sortedBy { it.order }
        }

        return categories
    }

    /**
     * Query parameters come entirely from req.params().
     */
    fun getGenreList(req: GenreRequest): List<Genre> {
        return this.get(
            "/sdp/v2/genres",
            params = req.params(),
            resultType = genericType<List<Genre>>()
        )
    }

    fun getAdList(req: AdRequest): List<Ad> = this.get(
        "/sdp/v2/ads",
        params = req.params(),
        resultType = genericType<List<Ad>>()
    )

    fun getDVRTaskList(req: DVRTaskRequest): List<DVRTask> = this.get(
        "/sdp/v2/dvr-tasks",
        params = req.params(),
        resultType = genericType<List<DVRTask>>()
    )

    /**
     * The escaped dollar sign makes the path end in a literal $count; the decoded number is
     * converted with toInt.
     */
    fun getDVRTaskCount(req: DVRTaskRequest): Int = this.get<Number>(
        "/sdp/v2/dvr-tasks/\$count",
        params = req.params(),
        resultType = genericType<Int>()
    ).toInt()

    /**
     * Serializes the task with the shared gson and returns the server's version of it.
     */
    fun createDVRTask(task: DVRTask): DVRTask = this.postJson(
        "/sdp/v2/dvr-tasks",
        task,
        resultType = genericType<DVRTask>()
    )

    /**
     * Uses the no-result DELETE path, which tolerates an empty response body.
     */
    fun removeDVRTask(task: DVRTask): Unit = this.delete(
        "/sdp/v2/dvr-tasks/${task.id}"
    )

    fun getDVRTaskURL(task: DVRTask): String = this.get(
        "/sdp/v2/dvr-tasks/${task.id}/url",
        params = mapOf(),
        resultType = genericType<String>()
    )

    ///
    /// Error types
    ///

    class TokenMissingException: Exception("token missing")
    /**
     * Thrown by Error.toException when the server message matches this class's text exactly.
     */
    class InvalidCredentials: Exception("invalid credentials")
    class NarRegistrationThrottled: Exception("too many registration confirmation attempts")
    class NarRegistrationCodeExpired: Exception("registration code expired")
    /**
     * Carries the server's message verbatim for any message not matched by Error.toException.
     */
    class UnknownErrorException(msg: String): Exception(msg)

    ///
    /// HTTP Client
    ///

    private var transport = OkHttpClient()

    /**
     * The same instance encodes JSON request bodies and decodes responses, so Date fields use the
     * UTC adapter both ways.
     */
    private var gson: Gson = GsonBuilder().apply {
        this.registerTypeAdapter(Date::class.java, GsonUTCDateAdapter())
    }.create()

    /**
     * Paths all begin with "/", so endpoint is expected without a trailing slash; the Uri builder
     * encodes query keys and values, including names such as $expand.
     */
    private fun <T> get(uri: String, params: Map<String, String>, resultType: Type): T {
        val uriBuilder: Uri.Builder = Uri.parse("$endpoint$uri")
            .buildUpon()

        for ((key, value) in params) {
            uriBuilder.appendQueryParameter(key, value)
        }

        val url = uriBuilder.build()

        return this.dispatch(
            "GET",
            url,
            reqBody = null,
            resultType
        )
    }

    /**
     * Form fields are added in the map's iteration order and encoded by FormBody.
     */
    private fun <T> postForm(uri: String, form: Map<String, String>, resultType: Type): T {
        val uriBuilder: Uri.Builder = Uri.parse("$endpoint$uri")
            .buildUpon()

        val formBuilder = FormBody
            .Builder()

        for ((key, value) in form) {
            formBuilder.add(key, value)
        }

        val url = uriBuilder.build()

        return this.dispatch(
            "POST",
            url,
            reqBody = formBuilder.build(),
            resultType
        )
    }

    /**
     * Calls that omit resultType resolve to this overload, which only checks the envelope for an
     * error and discards any data.
     */
    private fun postForm(uri: String, form: Map<String, String>): Unit {
        val uriBuilder: Uri.Builder = Uri.parse("$endpoint$uri")
            .buildUpon()

        val formBuilder = FormBody
            .Builder()

        for ((key, value) in form) {
            formBuilder.add(key, value)
        }

        val url = uriBuilder.build()

        return this.dispatch(
            "POST",
            url,
            reqBody = formBuilder.build()
        )
    }

    /**
     * The body is the gson JSON of the given object, sent as UTF-8 application/json.
     */
    private fun <T> postJson(uri: String, json: Any, resultType: Type): T {
        val uriBuilder: Uri.Builder = Uri.parse("$endpoint$uri")
            .buildUpon()

        val body: RequestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            this.gson.toJson(json)
        )

        val url = uriBuilder.build()

        return this.dispatch(
            "POST",
            url,
            reqBody = body,
            resultType
        )
    }

    private fun delete(uri: String) {
        val url = Uri.parse("$endpoint$uri")
            .buildUpon()
            .build()

        this.dispatch(
            "DELETE",
            url,
            reqBody = null
        )
    }

    /**
     * data is kept as a raw JsonElement so a second pass can decode it into the runtime type that
     * the caller supplies.
     */
    private class Response {
        @SerializedName("data")
        val data: JsonElement? = null

        @SerializedName("error")
        val error: Error? = null
    }

    /**
     * Used when no result is wanted, so only the error field is read.
     */
    private class EmptyResponse {
        @SerializedName("error")
        val error: Error? = null

    }

    /**
     * message defaults to the empty string when absent, which maps to UnknownErrorException with
     * an empty message.
     */
    private class Error {
        @SerializedName("message")
        val message: String = ""

        /**
         * Matching is exact and case-sensitive on the whole message text.
         */
        fun toException(): Exception = when (this.message) {
            "token missing" -> TokenMissingException()
            "invalid credentials" -> InvalidCredentials()
            "registration code expired" -> NarRegistrationCodeExpired()
            "too many registration confirmation attempts" -> NarRegistrationThrottled()
            else -> UnknownErrorException(this.message)
        }
    }

    /**
     * Parses the stream directly with no timing or logging, closing the reader through use.
     */
    private fun dispatch(method: String, url: Uri, reqBody: RequestBody?): Unit {
        // Send request
        val response = this.dispatch0(method, url, reqBody).use { gson.fromJson(it, EmptyResponse::class.java) }

        // DELETE requests may return an empty response
        if (method == "DELETE" && response == null) {
            // Gson yields null for an empty stream, which is accepted only for DELETE.
            return
        }

        // Check error
        if (response.error != null) {
            throw response.error.toException()
        }
    }

    /**
     * Reads the whole body into a string first so network time and parse time can be logged
     * separately.
     */
    private fun <T> dispatch(method: String, url: Uri, reqBody: RequestBody?, resultType: Type): T {
        val startTime: Long = System.currentTimeMillis()

        /// Send request ///

        val body = dispatch0(method, url, reqBody).use { it.readText() }

        // Covers connecting plus reading the full body; for example a start at 1000 ms and a body
        // finished at 1250 ms give 250 ms.
        val reqTime: Long = System.currentTimeMillis() - startTime

        /// Parse response ///

        // Deserialize response
        val response = gson.fromJson(body, Response::class.java)

        // Measures only the envelope parse; continuing the example, a parse done at 1260 ms gives
        // 10 ms, and decoding of data is not included.
        val decTime: Long = System.currentTimeMillis() - (startTime + reqTime)

        Log.d("SotalcloudApi", "received response $method $url reqTime:${reqTime}ms decTime:${decTime}ms")

        // Check error
        if (response.error != null) {
            // An error in the envelope wins even when data is also present.
            throw response.error.toException()
        }

        // Deserialize response data
        return gson.fromJson(
            response.data,
            resultType
        )
    }

    /**
     * The HTTP status code is never checked, so non-2xx replies are still parsed as an envelope;
     * the returned Reader must be closed by the caller, which both dispatch methods do with use.
     */
    private fun dispatch0(method: String, url: Uri, reqBody: RequestBody?): Reader {
        // Create request
        var requestBuilder = Request.Builder()
            .url(url.toString())
            .method(method, reqBody)

        // Add access token if it's available
        val accessToken = this.accessToken

        // The token header is omitted entirely while accessToken is null.
        if (accessToken != null) {
            requestBuilder = requestBuilder.header("X-Auth-Token", accessToken)
        }

        // Add locale if it's available
        val locale = this.locale

        // Without a locale the header is left out, so the server chooses the language.
        if (locale != null) {
            requestBuilder = requestBuilder.header("X-Localization-Language", locale)
        }

        // Send request

        val response = this.transport
            .newCall(requestBuilder.build())
            .execute()
            .body() ?: throw NullPointerException()

        // OkHttp decodes the stream with the charset from Content-Type, falling back to UTF-8.
        return response.charStream()
    }

    ///
    /// Helper classes
    ///

    private inline fun <reified T> genericType(): Type {
        // Reification captures the full generic type, such as List<Page>, so Gson builds Page
        // objects instead of generic maps.
        return object: TypeToken<T>() {}.type
    }

    /**
     * Handles only second precision with a literal trailing Z; a value with fractional seconds or
     * a numeric offset fails to parse.
     */
    private class GsonUTCDateAdapter: JsonSerializer<Date>, JsonDeserializer<Date> {

        private val dateFormat: DateFormat

        init {
            // Locale.US keeps digits and separators ASCII whatever the device locale, and the UTC
            // zone matches the literal Z.
            dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * SimpleDateFormat is not thread-safe, and this one instance serves every gson call, so
         * both directions lock on the adapter.
         */
        @Synchronized
        override fun serialize(
            date: Date,
            type: Type,
            jsonSerializationContext: JsonSerializationContext
        ): JsonElement {
            return JsonPrimitive(dateFormat.format(date))
        }

        @Synchronized
        override fun deserialize(
            jsonElement: JsonElement,
            type: Type,
            jsonDeserializationContext: JsonDeserializationContext
        ): Date {
            return try {
                dateFormat.parse(jsonElement.asString)!!
            } catch (e: ParseException) {
                // Wrapping as JsonParseException lets the failure propagate out of gson.fromJson
                // like any other malformed JSON.
                throw JsonParseException(e)
            }
        }
    }
}
