/*
 * Holds only the JSON "operator" object, read into a non-null tenant.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName

class SubscriberUsernameInstance(
    @SerializedName("operator")
    val tenant: Tenant
)
