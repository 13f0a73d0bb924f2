/*
 * Describes an entitlement mapped from JSON, holding its type and suspension flag. It may also
 * carry a purchase or subscription id.
 */
package ru.dalviza.sotalcloud.api

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Entitlement (
    @SerializedName("type")
    val type: String = "",
    @SerializedName("suspended")
    val suspended: Boolean = false,
    @SerializedName("purchase_id")
    val purchaseId: Int? = null,
    @SerializedName("subscription_id")
    val subscriptionId: Int? = null
): Serializable
{
    companion object {
        const val serialVersionUID: Long = 727566175075960653L

        /**
         * The type strings that the type field is compared against.
         */
        var FREE = "free"
        var PURCHASE = "purchase"
        var SUBSCRIPTION = "subscription"
    }

}
