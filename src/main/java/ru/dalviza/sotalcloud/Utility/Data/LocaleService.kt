/*
 * Holds the app's translated strings and the user's chosen language, and hands out text by key. On
 * first use the bundled plist strings are loaded, then overlaid by a server table (fetched earlier
 * by prepareLocalizationFromServer, or taken from the bundled copy of it), which replaces the
 * language list. The chosen code is persisted and checked against an optional per-operator
 * allow-list, switching to an allowed language when needed. Listeners are held weakly and told
 * whenever the language changes.
 */
package ru.dalviza.sotalcloud.Utility.Data

import android.content.Context
import com.google.gson.Gson
import java.lang.ref.WeakReference
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.AppLog
import ru.dalviza.sotalcloud.Utility.FilesUtility

class LocaleService private constructor()
{
  companion object {
    internal var gson: Gson = Gson()

    // Server error texts (matched whole or as a part, in any case) to the locale keys shown instead
    internal var errorTextToTextIDMap:HashMap<String, String> = hashMapOf(
      "invalid pin" to "parental_control_invalid_pin",
      "invalid credentials" to "sign_in_login_error",
      "no entitlement" to "no_entitlement")
    // Set at start-up (SotalcloudApplication.onCreate) from R.string.localization_url
    internal lateinit var urlLocalisation: String
    internal var serverLocalisationCacheFileName: String = "server_localization.json"
    internal var localisationJsonFromServer: String? = null

    // Set at start-up (SotalcloudApplication.onCreate) from the bundled R.raw.server_localization
    internal lateinit var localCopyOfServerLocale: String

    fun getText(context: Context, textID: String): String {
      val service = LocaleService.shared
      val localeSelector = service.getCurrentLocale(context)

      val localeText = localeSelector.value(textID)
      return localeText
    }

    /**
     * A null error becomes the generic text below. The first map entry that equals it ignoring
     * case, or appears inside it, is translated: "Error: Invalid PIN" gives the text for
     * parental_control_invalid_pin. HashMap order is unspecified, so if several keys match, which
     * one wins is not fixed. Unmatched text is returned unchanged.
     */
    fun getErrorText(context: Context, errorTextFromServer: String?): String {
      val errorText = errorTextFromServer ?: "Oops, something went wrong"

      val mapa = errorTextToTextIDMap
      for (entry in mapa) {
        val key = entry.key
        val value = entry.value
        if(key.equals(errorText, true))
        {
          return getText(context, value)
        }
        if(errorText.lowercase().contains(key.lowercase()))
        {
          return getText(context, value)
        }
      }


      return errorText
    }


    //загрузка актуальной версии локализации
    fun prepareLocalizationFromServer(context: Context)
    {
      // urlLocalisation and localCopyOfServerLocale are lateinit, so this must run after start-up
      // sets them, or it throws.
      val json = FilesUtility.prepareJsonFromUrl(context, urlLocalisation, serverLocalisationCacheFileName)

      if(json != null && json.isNotEmpty())
      {
        localisationJsonFromServer = json
      }else
      {
        localisationJsonFromServer = localCopyOfServerLocale
      }
    }

    internal var visibleForThisOperatorLocalizationLanguages: ArrayList<String>? = null

    /**
     * Keeps the caller's list itself and lowercases its entries in place, so the caller's list is
     * changed too.
     */
    fun setVisibleOnOperatorLanguages(localization_languages: ArrayList<String>) {
      visibleForThisOperatorLocalizationLanguages = localization_languages
      for (i in visibleForThisOperatorLocalizationLanguages!!.indices)
      {
        visibleForThisOperatorLocalizationLanguages!![i] = visibleForThisOperatorLocalizationLanguages!![i].lowercase()
      }
    }

    val shared = LocaleService()
  }

  private var dataIsParsed = false
  private val LocaleKey = "Current locale"
  /**
   * A null allow-list means every language; otherwise only languages whose code is in the list, in
   * allLocaleList order.
   */
  val localeList: List<Locale>
    get() {
      if(visibleForThisOperatorLocalizationLanguages == null)
        return allLocaleList

      val resultLanguages = ArrayList<Locale>()
      for (locale in allLocaleList)
      {
        if(visibleForThisOperatorLocalizationLanguages!!.contains(locale.code))
        {
                resultLanguages.add(locale)
        }
      }
     return resultLanguages
    }

  var lastSetLocaleCode: String? = null

  class ServerLocalizationStruct
  {
    internal var range: String?=null
    internal var majorDimension: String?=null
    internal var values : ArrayList<ArrayList<String>>?=null
  }

  class Locale(val name: String, val code: String) {
    val localeObject: java.util.Locale = java.util.Locale(code)
    var valueMap: MutableMap<String, String>? = null

    override fun toString(): String {
      return name
    }

    /**
     * The key is lowercased before lookup, so only lowercase map keys can match; a missing map or
     * key returns the key itself.
     */
    fun value(key: String): String {
      if(valueMap == null)
        return key;
      val value = valueMap?.get(key.lowercase())
      return value ?: key
    }
  }


  private var allLocaleList: MutableList<Locale> = ArrayList()
  private val listenerList: ArrayList<WeakReference<Listener>> = ArrayList()

  interface Listener {
    fun localeDidChange()
  }

  /**
   * The first entry is the fallback language wherever allLocaleList[0] is used.
   */
  init {
    allLocaleList.add(Locale("English", "en"))
    allLocaleList.add(Locale("Русский", "ru"))
  }


  private fun parseLocalizationData(context: Context)
  {
    try {
      val buffer = DataManager.loadRaw(context, R.raw.localization)
      val value = DataManager.parsePlist(buffer)

      for (locale in allLocaleList) {
        // The plist root is keyed by language code; a missing code leaves valueMap null, so
        // value() returns keys as-is.
        locale.valueMap = value[locale.code] as MutableMap<String, String>?
      }
    } catch (e: Exception)
    {
      AppLog.error(e);
    }


  }

  fun getCurrentLocale(context: Context): LocaleService.Locale {
    //загружаем данные локализации
    if (!dataIsParsed) {
      parseLocalizationData(context)
      try {
        mergeLocalizationWithServerLocalization()
      }catch (exc: Exception)
      {
        // the server localization is optional; the bundled one stays in use
      }

      // Set even when the merge failed, so a failed merge is not retried and the bundled strings
      // stay.
      dataIsParsed = true
    }

    var localeCode = DataManager.loadData(context, LocaleKey)
    lastSetLocaleCode = localeCode

    //если текущая локализация не разрешена для этого мобильного оператора, то меняем ее на первую разрешенную
    if(visibleForThisOperatorLocalizationLanguages != null && !(visibleForThisOperatorLocalizationLanguages!!.contains(localeCode)))
    {
      var firstFound = allLocaleList.firstOrNull({it -> visibleForThisOperatorLocalizationLanguages!!.contains(it.code) || visibleForThisOperatorLocalizationLanguages!!.contains(it.code.uppercase())})
      if(firstFound != null)
      {
        changeCurrentLocale(context, firstFound)
        return firstFound
      }else
      {
        // No known language is allowed, so the restriction is dropped and the first language is
        // used.
        visibleForThisOperatorLocalizationLanguages = null

        changeCurrentLocale(context, allLocaleList[0])
        return allLocaleList[0]
      }
    }


    for (locale in allLocaleList) {
      if (localeCode != null && locale.code.equals(localeCode, true)) {
        return locale
      }
    }
    return allLocaleList[0]
  }

  private fun mergeLocalizationWithServerLocalization()
  {
    var stringsStruct: ServerLocalizationStruct? = null

    try
    {
      val json = localisationJsonFromServer
      // If localisationJsonFromServer is still null, Gson yields null rather than throwing, and
      // the !! below throws instead; getCurrentLocale swallows that before allLocaleList is
      // replaced.
      stringsStruct = gson.fromJson(json, ServerLocalizationStruct::class.java)
    }catch (exc: Throwable)
    {
      // fall back to the bundled copy only when the server data cannot be parsed
      try
      {
        stringsStruct = gson.fromJson(localCopyOfServerLocale, ServerLocalizationStruct::class.java)
      }catch (exc: Throwable)
      {

      }
    }

    // buildLocalisationsFromStringsStruct

    var serverLocalisations = ArrayList<Locale>()

    // Row 0 holds language codes and row 1 their names, both from column 1; each later row is a
    // string ID and then one value per language. Example:
    // [["","en"],["","English"],["hello","Hi"]] gives one locale "en" with hello → Hi.
    var langCodes = stringsStruct!!.values!![0]
    val langnames = stringsStruct!!.values!![1]

    for (i in 1.. (langCodes.size-1)  )
    {
      serverLocalisations.add(Locale(langnames[i], langCodes[i]))
      serverLocalisations[i - 1].valueMap = HashMap<String, String>()
    }

    for (line in stringsStruct!!.values!!.subList(2, stringsStruct!!.values!!.size ))
    {
      val stringID = line[0]
      for (i in 1 .. (line.size-1) )
      {
        serverLocalisations[i-1].valueMap!![stringID] = line[i]
      }
    }

    var oldLocalisationList = allLocaleList
    // The server table now defines the languages; bundled-only languages are dropped.
    allLocaleList = serverLocalisations


    for (currentLocalisation in allLocaleList)
    {
      var oldLocalisation = findLocaleInList(oldLocalisationList,  currentLocalisation.code )
      if(oldLocalisation != null)
      {
        for(pair in oldLocalisation.valueMap!!.entries)
        {
          val oldStringKey = pair.key
          val oldStringValue = pair.value

          // Server strings win; bundled strings only fill keys the server lacks.
          if(currentLocalisation.valueMap!!.containsKey(oldStringKey) == false)
          {
            currentLocalisation.valueMap!!.put(oldStringKey, oldStringValue)
          }
        }
      }
    }

  }

  private fun findLocaleInList( oldLocalesList: MutableList<Locale>,  langCode: String): Locale?
  {
    for (item in oldLocalesList)
    {
      // The match is exact and case-sensitive, unlike the lookup in getCurrentLocale.
      if(item.code == langCode)
        return item
    }

    return null
  }

  fun changeCurrentLocale(context: Context, locale: Locale) {
    DataManager.saveData(context, LocaleKey, locale.code)
    lastSetLocaleCode = locale.code


    // The loop runs backwards so that removing a cleared reference does not shift entries not yet
    // visited; localeDidChange returns Unit, so removal happens only when the listener was
    // collected.
    for (i in listenerList.size - 1 downTo 0) {
      val reference = listenerList[i]
      val listener = reference.get()
      listener?.localeDidChange() ?: listenerList.removeAt(i)
    }
  }

  fun addListener(listener: Listener) {
    // Only a weak reference is kept, so callers must hold the listener themselves; adding one
    // twice notifies it twice.
    val weakReference = WeakReference<Listener>(listener)
    listenerList.add(weakReference)
  }
}
