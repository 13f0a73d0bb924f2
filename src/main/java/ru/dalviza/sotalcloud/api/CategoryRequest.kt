/*
 * Builds the query-string map for a category listing request. Each optional part (an ext_id
 * filter, paging, expansion and ordering) is written only when it is set. Callers get back a fresh
 * map on every call.
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable

class CategoryRequest (
    var extId: Filter? = null,
    var offset: Int = 0,
    var limit: Int = 0,
    var expand: Category.Expansion? = null,
    var order: List<Sorter>? = null
    ): Serializable
{
    fun params(): Map<String,String>
    {
        val params = mutableMapOf<String,String>()

        if (extId != null)
            // The filter writes its own entries under the ext_id name.
            extId!!.addTo("ext_id",params)
        if (offset > 0)
            // The backslash stops string templating, so the key is literally $offset. Zero or
            // negative offsets and limits are left out entirely.
            params["\$offset"] = offset.toString()
        if (limit > 0)
            params["\$limit"] = limit.toString()
        if (expand != null)
            params["\$expand"] = expand.toString()
        if (order != null)
            // The sorters' strings are joined with commas, so two sorters rendering as "a" and "b"
            // give "a,b".
            params["\$orderby"] = order!!.map(Sorter::toString).joinToString(",")

        return params
    }

    companion object {
        const val serialVersionUID: Long = 727566175075960654L

    }
}
