/*
 * Holds the filters, paging, text match, expansion and ordering for an asset query, and turns them
 * into a flat map of string query parameters. parse builds a request from a URI and reads only
 * "type", "categories.id" and "genres.id", so every other field keeps its default. params writes
 * the Filter fields under their dotted keys through Filter.addTo, then adds the "$"-prefixed
 * paging, expand, orderby and match keys. toString reuses params and appends the nested schedule
 * request, which never goes into the map.
 */
package ru.dalviza.sotalcloud.api

import android.net.Uri

import java.io.Serializable

class AssetRequest
    (
    var id:               Filter? = null,
    var type:             Filter? = null,
    var categoryId:       Filter? = null,
    var categoryExtId:    Filter? = null,
    var genreId:          Filter? = null,
    var genreExtId:       Filter? = null,
    var seriesId:         Filter? = null,
    var favorite:         Filter? = null,
    var scheduleRequest:  ProgramRequest? = null,
    var offset:           Int     = 0,
    var limit:            Int     = 0,
    var match:            String? = null,
    var expand:           Asset.Expansion?           = null,
    var order:            List<Sorter>? = null
) : Serializable
{
    companion object
    {
        const val serialVersionUID      : Long  = 727566175075960654L

        fun parse(url: Uri): AssetRequest
        {
            val request = AssetRequest()

            url.getQueryParameter("type")?.let {
                request.type = Filter.eq(it)
            }

            // A value that is not an integer, such as "categories.id=abc", is dropped, so
            // categoryId stays null and no filter is set.
            url.getQueryParameter("categories.id")?.toIntOrNull()?.let {
                request.categoryId = Filter.eq(it)
            }

            url.getQueryParameter("genres.id")?.toIntOrNull()?.let {
                request.genreId = Filter.eq(it)
            }

            return request
        }
    }

    override fun toString(): String
    {
        val list = arrayListOf        <String>()
        // mutableMapOf keeps insertion order, so offset=20 and limit=10 print as "$offset=20
        // $limit=10".
        for(param in params()) list.add("${param.key}=${param.value}")
        scheduleRequest?.let { list.add(it.toString()) }
        return "AssetRequest(${list.joinToString(" ") { it }})"
    }

    fun params(): Map<String, String>
    {
        val params = mutableMapOf<String, String>()
        id?.addTo           ("id",                params)
        type?.addTo         ("type",              params)
        categoryId?.addTo   ("categories.id",     params)
        categoryExtId?.addTo("categories.ext_id", params)
        genreId?.addTo      ("genres.id",         params)
        genreExtId?.addTo   ("genres.ext_id",     params)
        seriesId?.addTo     ("series.id",         params)
        favorite?.addTo     ("favorite",          params)

        // Zero or negative values add no key, so the default of 0 sends no paging. The backslash
        // gives a literal "$" in the key.
        if (offset > 0) params["\$offset"] = offset.toString()
        if (limit  > 0) params["\$limit" ] = limit.toString()
        expand?.run  { params["\$expand" ] = this.toString() }
        // Sorters are joined with commas. An empty list still adds "$orderby" with an empty value.
        order?.run   { params["\$orderby"] = this.joinToString(",") { it.toString() } }
        match?.run   { params["\$match"  ] = this }
        return  params
    }
}
