/*
 * Holds the app-wide session state (access token, chosen locale, the tenant, device, platform and
 * subscriber profile, the category list and content counts) and keeps it in step with stored data
 * and the server. onCreate sets the locale, player, endpoints and social configs, then publishes
 * the instance through the companion. load reads the saved token, username and locale and, when a
 * token exists, fetches a bootstrap on the IO dispatcher to fill the profile, categories and
 * counts. login, logout and changeLocale change this state and persist it through save; login then
 * reruns load, while changeLocale refreshes only the categories.
 */
package ru.dalviza.sotalcloud

import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.multidex.MultiDexApplication
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dalviza.sotalcloud.Menu.Module.Player.PlayerModuleCreator
import ru.dalviza.sotalcloud.Net.AuthorizationRequest
import ru.dalviza.sotalcloud.Net.RequestFunction
import ru.dalviza.sotalcloud.Utility.Data.DataManager
import ru.dalviza.sotalcloud.Utility.Data.LocaleRegistry
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.api.Bootstrap
import ru.dalviza.sotalcloud.api.Category
import ru.dalviza.sotalcloud.api.Device
import ru.dalviza.sotalcloud.api.EmptyExpansion
import ru.dalviza.sotalcloud.api.Platform
import ru.dalviza.sotalcloud.api.SotalcloudApi
import ru.dalviza.sotalcloud.api.Subscriber
import ru.dalviza.sotalcloud.api.Tenant
import ru.dalviza.sotalcloud.social.FacebookConfig
import ru.dalviza.sotalcloud.social.TwitterConfig

class SotalcloudApplication : MultiDexApplication() {

    lateinit var facebookConfig: FacebookConfig
    lateinit var twitterConfig: TwitterConfig

    val api = SotalcloudApi()
    var mostRecentUsername: String = ""

    /**
     * Profile of the signed-in session: an empty tenant, device and platform and a null subscriber
     * until a logged-in load replaces it with bootstrap data.
     */
    class Me(
        val tenant: Tenant = Tenant(),
        val device: Device = Device(),
        val platform: Platform = Platform(),
        val subscriber: Subscriber? = null,
    )
    var me: Me = Me()
    var categories: List<Category> = listOf()

    /**
     * Depends only on the token being present, with no request made, so a stale token counts as
     * logged in until load gets TokenMissingException and calls logout.
     */
    val loggedIn: Boolean
        get() {
            return api.accessToken != null
        }

    /**
     * These counts stay 0 unless a logged-in load succeeds.
     */
    var movieCount = 0
    var seriesCount = 0
    var liveCount = 0

    /**
     * Placeholder used only until load picks the saved or default locale.
     */
    var locale: LocaleRegistry.Locale = LocaleRegistry.Locale("en", "English", mapOf())
    /**
     * Uses the tenant's locale codes when they match any registry entry, and otherwise the whole
     * registry list.
     */
    val availableLocales: List<LocaleRegistry.Locale>
        get() {
            // me.tenant is filled by load, so before a bootstrap this reads the default Tenant's
            // codes.
            val configString = me.tenant.localeCodes
            if (configString != null) {
                val result = LocaleRegistry.shared.findLocales(configString)
                if (result.isNotEmpty()) {
                    return result
                }
            }

            val buildConfigString = ""
            if (buildConfigString.split(",").isNotEmpty()) {
                val result = LocaleRegistry.shared.findLocales(buildConfigString.split(","))
                if (result.isNotEmpty()) {
                    return result
                }
            }

            return LocaleRegistry.shared.locales
        }

    /**
     * Tries the first tenant locale, then "en" among the available locales, then a fresh English
     * locale with an empty map, so it never returns null.
     */
    val defaultLocale: LocaleRegistry.Locale
        get() {
            val configString = me.tenant.localeCodes
            if (configString != null) {
                val locales = LocaleRegistry.shared.findLocales(configString)
                if (locales.isNotEmpty()) {
                    return locales[0]
                }
            }

            val locale = availableLocales.find { it.code == "en" }
            if (locale != null) {
                return locale
            }

            return LocaleRegistry.Locale("en", "English", mapOf())
        }

    fun findAvailableLocale(code: String): LocaleRegistry.Locale? {
        // The requested code is lowercased with the default locale, which onCreate sets to en-US,
        // so "EN" finds an entry whose code is "en".
        return availableLocales.find { it.code == code.lowercase(Locale.getDefault()) }
    }

    /**
     * Null when logged out, when the tenant has no portal URL, or when parsing throws. For
     * example, with token abc the template "portal?t=%token%" becomes "portal?t=abc".
     */
    val customerPortalURL: Uri?
        get() {
            val authorisationToken = api.accessToken
            if (authorisationToken != null) {
                val configString = me.tenant.customerPortalURL
                if (configString != null) {
                    try {
                        return Uri.parse(configString.replace("%token%", authorisationToken))
                    } catch (_: Exception) {
                    }
                }
            }
            return null
        }

    // Heuristic check for running on an emulator
    private fun isEmulator(): Boolean {
        // One match is enough, except that brand and device must both start with "generic".
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT
                || "sdk" == Build.PRODUCT)
    }

    companion object {
        /**
         * Assigned at the end of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: SotalcloudApplication
    }

    override fun onCreate() {
        super.onCreate()
        // When an emulator is detected, the process ends with status 0 before any setup runs.
        if (isEmulator()) {
            exitProcess(0)
        }
        // Forces en-US as both the JVM default and the resource configuration, whatever the device
        // settings are.
        Locale.setDefault(Locale("en", "US"))
        val config = Configuration()
        config.locale = Locale("en", "US")
        this.resources.updateConfiguration(config, null)
        PlayerModuleCreator.initPlayer(this)
        // Settings: the server addresses and the bundled copy of the localization sheet
        api.endpoint = getString(R.string.api_endpoint)
        LocaleService.urlLocalisation = getString(R.string.localization_url)
        LocaleService.localCopyOfServerLocale = DataManager.loadRaw(this, R.raw.server_localization)

        facebookConfig = FacebookConfig(this)
        twitterConfig = TwitterConfig()

        // Assigned last, so code that reaches the app through instance finds the endpoints and
        // social configs already set.
        instance = this
    }

    /**
     * Needs onCreate to have run first so that api.endpoint is set. The token and locale are
     * applied before any request, so the bootstrap uses them.
     */
    suspend fun load() {
        mostRecentUsername = DataManager.loadData(this, "Login") ?: ""
        api.accessToken = DataManager.loadData(this, "Authorisation token")

        val loadedLocale = findAvailableLocale(DataManager.loadData(this, "Current locale") ?: "")

        // When no locale is saved, or the saved code is not available, the default locale is used.
        locale = loadedLocale ?: defaultLocale
        api.locale = locale.code

        if (!loggedIn) {
            return
        }

        // RequestFunction keeps its own copy of the token, apart from api.
        RequestFunction.setAccessToken(api.accessToken)

        try {
            val categoryExpansion = Category.Expansion(wildcard = true)
            // Asks for every category, the device with its platform, tenant and subscriber, and
            // the three counts, all in one response.
            val expansion = Bootstrap.Expansion(
                categories = categoryExpansion,
                myDevice = Device.Expansion(
                    platform = Platform.Expansion(
                        tenant = EmptyExpansion()
                    ),
                    subscriber = Subscriber.Expansion(
                        tenant = EmptyExpansion()
                    )
                ),
                movieCount = EmptyExpansion(),
                seriesCount = EmptyExpansion(),
                liveCount = EmptyExpansion(),
            )

            val bootstrap = withContext(Dispatchers.IO) {
                api.bootstrap(expansion)
            }
            // Device, platform and tenant must be present; if one is missing, a
            // NullPointerException escapes load because only TokenMissingException is caught.
            val tenant = bootstrap.myDevice!!.platform!!.tenant!!
            me = Me(tenant = tenant, device = bootstrap.myDevice!!, platform = bootstrap.myDevice!!.platform!!, bootstrap.myDevice!!.subscriber)
            // Share links name the operator by the ext id saved here.
            AuthorizationRequest.setOperatorExtId(this, tenant.extId)
            // A null category list becomes empty, and categories are sorted ascending by order.
            categories = (bootstrap.categories ?: listOf<Category>()).sortedBy { it.order }

            movieCount = bootstrap.movieCount
            seriesCount = bootstrap.seriesCount
            liveCount = bootstrap.liveCount
        } catch (_: SotalcloudApi.TokenMissingException) {
            // Only a missing token ends the session; other errors propagate and leave the earlier
            // state in place.
            logout()
        }
    }

    /**
     * A missing token clears the stored key instead of saving it; the locale and username are
     * written every time.
     */
    private fun save() {
        val authorisationToken = api.accessToken
        if (authorisationToken != null) {
            DataManager.saveData(this, "Authorisation token", authorisationToken)
        } else {
            DataManager.clearData(this, "Authorisation token")
        }

        val currentLocale = locale.code
        DataManager.saveData(this, "Current locale", currentLocale)

        DataManager.saveData(this, "Login", mostRecentUsername)
    }

    /**
     * Saves before loading, so the stored token already matches the one load uses for the
     * bootstrap.
     */
    suspend fun login(accessToken: String, username: String) {
        api.accessToken = accessToken
        mostRecentUsername = username
        save()
        load()
    }

    /**
     * Clears the token in both places but leaves me, categories and counts unchanged.
     */
    fun logout() {
        api.accessToken = null
        RequestFunction.setAccessToken(null)
        save()
    }

    suspend fun changeLocale(code: String) {
        val loadedLocale = findAvailableLocale(code)
        // An unknown code throws before any state changes.
        locale = loadedLocale ?: throw Exception("unsupported locale")
        api.locale = locale.code
        save()

        if (!loggedIn) {
            return
        }

        try {
            val categoryExpansion = Category.Expansion(wildcard = true)
            // Only categories are requested, so the profile and counts keep their earlier values.
            val expansion = Bootstrap.Expansion(
                categories = categoryExpansion,
            )

            val bootstrap = withContext(Dispatchers.IO) {
                api.bootstrap(expansion)
            }
            // Any failure is swallowed: the new locale is already saved, and categories keep their
            // previous list.
            categories = (bootstrap.categories ?: listOf<Category>()).sortedBy { it.order }
        } catch (_: Exception) {
        }
    }
}
