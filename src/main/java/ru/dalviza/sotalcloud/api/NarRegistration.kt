/*
 * Gson-mapped registration record; user defaults to an empty NarUser.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class NarRegistration(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("user") val user: NarUser = NarUser()
)
