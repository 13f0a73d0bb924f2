/*
 * Renders one $orderby key, prefixing "-" for descending order, so Sorter("name", false) gives
 * "-name".
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable

class Sorter(val key: String, val asc: Boolean = true) : Serializable {
    override fun toString(): String {
        if (asc) return key
        return "-$key"
    }
}
