/*
 * Panel item that wraps a MovieCollectionCoverView and fills it with the given collection's image
 * link and title when constructed; taps reach it through PanelItem.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item;

import android.content.Context;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Menu.Assets.MovieCollection;

public class MovieCollectionCover extends PanelItem<MovieCollectionCoverView> {
    public MovieCollectionCover(
            @NonNull Context context,
            @NonNull MovieCollection asset) {
        super(context, new MovieCollectionCoverView(context));
        view.setInfo(asset);
    }
}
