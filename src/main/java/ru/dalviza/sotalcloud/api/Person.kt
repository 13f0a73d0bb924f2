/*
 * Gson-mapped person entry with a role and separate first and last names.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class Person(
    @SerializedName("id") val id: Int,
    @SerializedName("role") val role: String,
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String
)
