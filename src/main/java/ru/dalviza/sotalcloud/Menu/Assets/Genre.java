/*
 * Genre parsed from a JSON object. extid and title each accept either of two key names, and id and
 * order default to 0. Category sorts its genres by order. Equality uses id only, so genres with
 * different names but the same id compare equal.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Genre extends BaseAsset {
    @SerializedName("id")
    public final int id;
    @SerializedName("ext_id")
    public @NonNull
    final String extid;
    @SerializedName("name")
    public @NonNull final String title;
    @NonNull
    public final int order;

    Genre(JSON json) throws Exception {
        id = json.getInt("id", 0);
        extid = json.getStringOrAnotherString("extid", "ext_id");
        title = json.getStringOrAnotherString("title", "name");
        order = json.getInt("order", 0);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Genre) {
            Genre other = (Genre)obj;
            return this.id == other.id;
        }
        return super.equals(obj);
    }
}
