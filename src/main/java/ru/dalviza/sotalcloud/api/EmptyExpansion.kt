/*
 * Base for the expansion specifiers. It turns a map of names to nested expansions into one
 * comma-separated string.
 */
package ru.dalviza.sotalcloud.api

import java.io.Serializable

open class EmptyExpansion : Serializable
{
    companion object {
        const val serialVersionUID: Long = 727566175075960653L
    }

    protected fun expansionToString(expansion: Map<String,Any?>): String
    {
        val list = ArrayList<String>()
        for (e in expansion.entries)
        {
            // Unset nested expansions are dropped, so they never appear in the output.
            if (e.value == null)
                continue

            val key = e.key
            val value = e.value.toString()
            // An empty nested rendering gives a bare key; anything else gives key(value).
            if (value == "")
            {
                list.add(key)
                continue
            }

            list.add("$key($value)")
        }

        return list.joinToString(",")
    }

    override fun toString(): String {
        // The base class has no entries, so it renders "".
        return expansionToString(mapOf())
    }

}
