/*
 * Holds a title and an image link read from the "title" and "link" keys. No fallback values are
 * passed for either.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class MovieCollection {
    public @NonNull
    final String title;
    public @NonNull final String imageLink;

    public MovieCollection(@NonNull JSON json) throws Exception {
        title = json.getString("title");
        imageLink = json.getString("link");
    }
}
