/*
 * Builds the query-string map for listing recording tasks, filtered by state. Paging, expansion
 * and ordering are added only when set, and each call returns a new map.
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable

class DVRTaskRequest (
    var state: Filter? = null,
    var offset: Int = 0,
    var limit: Int = 0,
    var expand: DVRTask.Expansion? = null,
    var order: List<Sorter>? = null
): Serializable
{
    fun params(): Map<String,String>
    {
        val params = mutableMapOf<String,String>()

        if (state != null)
            // The filter adds its own entries under the state name.
            state!!.addTo("state",params)
        if (offset > 0)
            // The escaped dollar keeps the key as the literal $offset. Non-positive offset and
            // limit values are skipped.
            params["\$offset"] = offset.toString()
        if (limit > 0)
            params["\$limit"] = limit.toString()
        if (expand != null)
            params["\$expand"] = expand.toString()
        if (order != null)
            // Sorter strings are joined with commas, with no spaces between them.
            params["\$orderby"] = order!!.map(Sorter::toString).joinToString(",")

        return params
    }

    companion object {
        const val serialVersionUID: Long = 727566175075960654L

    }
}
