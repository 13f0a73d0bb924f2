/*
 * Collects ad query options and turns them into string query parameters.
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable

class AdRequest(var tags: Filter? = null, var offset: Int = 0, var limit: Int = 0, var expand: Ad.Expansion? = null, var order: List<Sorter>? = null):
    Serializable {

    companion object {
        const val serialVersionUID: Long = 727566175075960654L
    }

    /**
     * Only options that are set are emitted, so a default request gives an empty map. Null fields
     * and an offset or limit of 0 or less are left out. For example, offset 20 and limit 10 give
     * $offset=20 and $limit=10.
     */
    fun params(): Map<String, String> {
        val p = mutableMapOf<String, String>()
        tags?.addTo("tags", p)
        if (offset > 0) {
            p["\$offset"] = offset.toString()
        }
        if (limit > 0) {
            p["\$limit"] = limit.toString()
        }
        expand?.let {
            p["\$expand"] = it.toString()
        }
        order?.let {
            // Sorters are joined with commas in list order.
            p["\$orderby"] = it.joinToString(",") { it.toString() }
        }
        return p
    }

}
