package ru.dalviza.sotalcloud.api

class Sorter(val key: String, val asc: Boolean = true) {
    override fun toString(): String {
        // A descending sort prefixes the key with "-", so Sorter("name", false) gives "-name".
        if (asc) return key
        return "-$key"
    }
}
