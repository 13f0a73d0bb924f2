/*
 * Gson-mapped user credentials; the JSON key language is read into the property locale.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class NarUser(
    @SerializedName("msisdn") val msisdn: String = "",
    @SerializedName("password") val password: String = "",
    @SerializedName("language") val locale: String = ""
)
