/*
 * Holds the app's language dictionaries in one shared registry. init clears the registry and fills
 * it from a bundled plist resource, falling back to a single English locale with no entries when
 * that load fails. loadRemote builds the same kind of list from a fetched JSON table of rows. Each
 * Locale lowercases its keys when built and adds entries for known server messages, so get looks
 * up keys case-insensitively and returns the key itself when nothing matches. findLocales picks
 * locales out of the registry by code.
 */
package ru.dalviza.sotalcloud.Utility.Data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.dalviza.sotalcloud.R
import kotlin.math.min

class LocaleRegistry(val locales: MutableList<Locale> = mutableListOf()) {

    companion object {
        val shared = LocaleRegistry()
        const val TAG = "LocaleRegistry"

        fun init(context: Context) {
            shared.locales.clear()
            // Only a null result from a failed load triggers the fallback. An empty list, from a
            // plist with no dictionary values, leaves the registry empty.
            loadLocal(context)?.let { shared.locales.addAll(it) } ?: shared.locales.add(Locale("en", "English", emptyMap()))
        }

        private fun loadLocal(context: Context): List<Locale>? {
            val result = mutableListOf<Locale>()
            try {
                val data = DataManager.loadRaw(context, R.raw.localization)
                val plist = DataManager.parsePlist(data)
                for ((key, value) in plist) {
                    // Each top-level entry whose value is a map becomes one locale, with both its
                    // code and its name set to the entry key. Other values are skipped.
                    val dict = value as? Map<String, String> ?: continue
                    result.add(LocaleRegistry.Locale(key, key, dict))
                }
                return result
            } catch (e: Exception) {
                Log.d(TAG,"error loading locale registry from local storage: $e")
                return null
            }
        }

        private fun loadRemote(context: Context): List<Locale>? {
            val result = mutableListOf<Locale>()
            try {
                val gson = Gson()
                val client = OkHttpClient()
                val request = Request.Builder().url("https://localization.example/localizationserver/v1/values").build()
                val response = client.newCall(request).execute()
                val googleSheet = gson.fromJson(response.body()!!.string(), GoogleSheet::class.java)
                if (googleSheet.values.size < 2) {
                    return null
                }
                // Row 0 holds the language codes, row 1 their names, every further row a key followed by its translations
                val keys = googleSheet.values[0]
                val languageCodes = googleSheet.values[1]
                // Pads the names row to the width of the codes row with the codes themselves, so a
                // language without a name uses its code. For example, codes [key, EN, RU] and
                // names [key, English] become names [key, English, RU].
                for (i in languageCodes.size until keys.size) {
                    languageCodes.add(keys[i])
                }
                // There is one map per column. Column 0 holds the phrase keys, so dicts[0] stays
                // empty and is never turned into a locale.
                val dicts = mutableListOf<MutableMap<String, String>>().apply {
                    for (i in 0 until keys.size) {
                        add(mutableMapOf())
                    }
                }
                for (i in 2 until googleSheet.values.size) {
                    val phraseData = googleSheet.values[i]
                    // An empty row throws here, and the whole load then returns null through the
                    // catch.
                    val key = phraseData[0]
                    // Columns beyond the codes row are ignored, and missing trailing translations
                    // are simply absent. For example, a row [hello, Hi] with three code columns
                    // fills only dicts[1].
                    val min = min(phraseData.size, keys.size)
                    for (j in 1 until min) {
                        dicts[j][key] = phraseData[j]
                    }
                }
                for (i in 1 until keys.size) {
                    val code = keys[i].lowercase()
                    val name = languageCodes[i]
                    val dict = dicts[i]
                    result.add(LocaleRegistry.Locale(code, name, dict))
                }
                return result
            } catch (e: Exception) {
                Log.d(TAG,"error loading locale registry from remote storage: $e")
                return null
            }
        }
    }

    fun findLocales(codes: List<String>): List<Locale> {
        val locales = mutableListOf<Locale>()
        for (code in codes) {
            for (locale in this.locales) {
                // Results follow the order of codes, and a code listed twice adds its locale
                // twice. Only the request is lowercased, so a locale whose stored code has
                // capitals never matches.
                if (locale.code == code.lowercase()) {
                    locales.add(locale)
                }
            }
        }
        return locales
    }

    private class GoogleSheet(@SerializedName("values") val values: MutableList<MutableList<String>>)

    class Locale(@SerializedName("code") val code: String, @SerializedName("name") val name: String, @SerializedName("dict") var dict: Map<String, String>) {
        init {
            val latinizedDict = mutableMapOf<String, String>()
            for ((key, value) in dict) {
                // Keys that differ only in case collapse into one entry, and the later one in
                // iteration order wins.
                latinizedDict[key.lowercase()] = value
            }
            // Server messages without their own entry take the text of the mapped localization key
            for ((originalKey, overrideKey) in keyOverrides) {
                if (!latinizedDict.containsKey(originalKey.lowercase())) {
                    // An original key is added only when it is absent and its mapped key has text.
                    // Otherwise continue skips it.
                    latinizedDict[originalKey.lowercase()] = latinizedDict[overrideKey.lowercase()] ?: continue
                }
            }
            this.dict = latinizedDict
        }

        /**
         * Lookup ignores case. For example, get("Invalid Credentials") returns the text copied
         * from invalid_credentials_login_error when the dictionary has that key.
         */
        fun get(k: String): String = dict[k.lowercase()] ?: k

        companion object {
            private val keyOverrides = mapOf<String, String>(
                    "No operators" to "no_operators_login_error",
                    "invalid credentials" to "invalid_credentials_login_error",
                    "You need to log in with your STB to initialize your subscription." to "need_login_with_STB_login_error",
                    "the requested content is not available in your geographical location" to "content_is_not_available_by_geo_location_error",
                    "page not found" to "page_not_found",
                    "subscriber blocked" to "subscriber_blocked",
                    "subscriber password is too short" to "password_tooshort",
                    "invalid asset id" to "invalid_asset_id",
                    "invalid resource id" to "invalid_resource_id",
                    "no entitlement" to  "no_entitlement",
                    "invalid subscriber nar msisdn" to "invalid_subscriber_nar_msisdn",
                    "invalid password reset code" to "invalid_password_reset_code",
                    "invalid subscriber nar password" to "invalid_subscriber_nar_password",
                    "invalid registration code" to  "error_regcode",
                    "registration code expired" to "error_regcode_expired",
                    "too many registration confirmation attempts" to "error_too_many_attempts",
                    "password is too weak" to "password_toosimple",
                    "incorrect nar msisdn format" to "login_format_error_nar",
                    "Unable to resolve host" to "no_network",
                    "already registered" to "error_registered"
            )
        }
    }
}
