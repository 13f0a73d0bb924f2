/*
 * Represents one query-string filter: an operator code paired with a value already turned into
 * text, which addTo writes into a request parameter map. The Factory builds filters, converting
 * plain values with toString, lists as comma-joined text and dates as UTC timestamps.
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Filter(val op: String, val v: String) : Serializable {

    fun addTo(name: String, params: MutableMap<String, String>) {
        // For example eq(5).addTo("ext_id", m) sets m["ext_id[eq]"] = "5"; a second filter with
        // the same name and operator overwrites the first.
        params["$name[$op]"] = v
    }

    companion object Factory {
        const val serialVersionUID: Long = 727566175075960654L
        private val dateFmtTemplate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        /**
         * SimpleDateFormat is not thread-safe, so each call formats with its own copy, which keeps
         * the template's UTC zone.
         */
        private val dateFmt: SimpleDateFormat get() = dateFmtTemplate.clone() as SimpleDateFormat

        init {
            // UTC is needed because the pattern prints a literal Z suffix.
            dateFmtTemplate.timeZone = TimeZone.getTimeZone("UTC")
        }

        fun <T : Any> eq(v: T) = Filter("eq", v.toString())
        fun <T : Any> neq(v: T) = Filter("neq", v.toString())
        fun <T : Any> either(v: List<T>) = Filter("in", v.joinToString(","))
        fun <T : Any> neither(v: List<T>) = Filter("nin", v.joinToString(","))
        fun <T : Any> gt(v: T) = Filter("gt", v.toString())
        fun <T : Any> gte(v: T) = Filter("gte", v.toString())
        fun <T : Any> lt(v: T) = Filter("lt", v.toString())
        fun <T : Any> lte(v: T) = Filter("lte", v.toString())
        fun eq(v: Date) = Filter("eq", dateFmt.format(v))
        fun neq(v: Date) = Filter("neq", dateFmt.format(v))
        fun gt(v: Date) = Filter("gt", dateFmt.format(v))
        fun gte(v: Date) = Filter("gte", dateFmt.format(v))
        fun lt(v: Date) = Filter("lt", dateFmt.format(v))
        fun lte(v: Date) = Filter("lte", dateFmt.format(v))
    }
}
