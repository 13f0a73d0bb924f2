/*
 * Gathers genre query options and turns them into request parameters.
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable

class GenreRequest(
    var extId: Filter? = null,
    var offset: Int = 0,
    var limit: Int = 0,
    var expand: Ad.Expansion? = null,
    var order: List<Sorter>? = null
) : Serializable {

    /**
     * Builds a new map on each call; offset and limit are sent only when positive, and null fields
     * are left out, so a default request yields an empty map.
     */
    fun params(): Map<String, String> {
        val res = mutableMapOf<String, String>()
        extId?.addTo("ext_id", res)
        if (offset > 0) res["\$offset"] = offset.toString()
        if (limit > 0) res["\$limit"] = limit.toString()
        if (expand != null) res["\$expand"] = expand.toString()
        if (order != null) res["\$orderby"] = order!!.joinToString(",") { it.toString() }
        return res
    }

    companion object {
        const val serialVersionUID: Long = 727566175075960654L
    }
}
