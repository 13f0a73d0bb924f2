/*
 * Collects optional filters, paging, expansion and ordering for a program query, and params
 * flattens them into a query-parameter map keyed by the server's field names.
 */
package ru.dalviza.sotalcloud.api

class ProgramRequest(
        var id: Filter? = null,
        var start: Filter? = null,
        var end: Filter? = null,
        var channelId: Filter? = null,
        var genreId: Filter? = null,
        var recorded: Filter? = null,
        var offset: Int = 0,
        var limit: Int = 0,
        var expand: Program.Expansion? = null,
        var order: List<Sorter>? = null
) : java.io.Serializable {

    override fun toString(): String =
            "ProgramRequest(${params().map { "${it.key}=${it.value}" }.joinToString(" ") { it }})"

    fun params(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        id?.addTo("id", params)
        start?.addTo("start_time", params)
        end?.addTo("end_time", params)
        channelId?.addTo("live.id", params)
        genreId?.addTo("genres.id", params)
        recorded?.addTo("catchup", params)
        // Zero or negative offset and limit are left out of the map; limit 20 gives "$limit"="20".
        if (offset > 0) {
            params["\$offset"] = offset.toString()
        }
        if (limit > 0) {
            params["\$limit"] = limit.toString()
        }
        expand?.let {
            params["\$expand"] = it.toString()
        }
        order?.let {
            // Sorters join in list order, so name ascending then start_time descending gives
            // "name,-start_time".
            params["\$orderby"] = it.joinToString(",") { it.toString() }
        }
        return params
    }

    companion object {
        const val serialVersionUID = 727566175075960654L
    }
}
