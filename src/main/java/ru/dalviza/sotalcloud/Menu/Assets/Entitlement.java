/*
 * Entitlement record filled by Gson. Gson can use the no-arg constructor, so keys missing from the
 * JSON keep "", false or null. The static strings give the type values "free", "purchase" and
 * "subscription" for comparison with type.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class Entitlement {
    @SerializedName("type")
    public @NonNull final String type;
    @SerializedName("suspended")
    public @NonNull final Boolean suspended;
    @SerializedName("purchase_id")
    public @Nullable final Integer purchaseId;
    @SerializedName("subscription_id")
    public @Nullable final Integer subscriptionId;

    public Entitlement(){
        type = "";
        suspended = false;
        purchaseId = null;
        subscriptionId = null;
    }

    public static String FREE = "free";
    public static String PURCHASE = "purchase";
    public static String SUBSCRIPTION = "subscription";
}
