/*
 * Category parsed from a JSON object. Each field accepts either of two key names, and the Gson
 * annotations name ext_id and name. Its genres are parsed with the shared list parser and then
 * ordered by their order value.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Category extends BaseAsset {
    public final int id;
    @SerializedName("ext_id")
    public @NonNull
    final String extid;
    @SerializedName("name")
    public @NonNull final String title;
    public List<Genre> genreList = new ArrayList<>();

    Category(JSON json) throws Exception {
        // Defaults to 0 when the object has no id.
        id = json.getInt("id", 0);
        extid = json.getStringOrAnotherString("extid", "ext_id");
        title = json.getStringOrAnotherString("title", "name");
        genreList = Genre.parseList(json.getJSON("genres"), Genre.class);
        // Sorts by order, ascending. Collections.sort is stable, so genres with equal order keep
        // their response order. Example: orders 2, 0, 1 become 0, 1, 2.
        Collections.sort(genreList, (a, b) -> Integer.compare(a.order, b.order));
    }
}
