/*
 * Identifies menu modules by a string key, with shared constants for known screens and custom()
 * for any other key. Two instances are equal when their keys match ignoring case, and hashCode
 * folds case the same way, so instances behave consistently as map and set keys whatever object or
 * spelling is used. Constants with identical keys are interchangeable; for example, MovieMenu
 * equals MovieScreen.
 */
package ru.dalviza.sotalcloud.Menu.Fabric;

import androidx.annotation.NonNull;

public class ModuleType {
    public  final static ModuleType MainMenu = new ModuleType("");

    public  final static ModuleType MovieMenu = new ModuleType("CategoryModule:movies:movie");

    public  final static ModuleType Player = new ModuleType("");

    // Go
    public final static ModuleType Accounts = new ModuleType("Accounts");
    public final static ModuleType Home = new ModuleType("Home");

    // Movie
    public final static ModuleType MovieScreen = new ModuleType("CategoryModule:movies:movie");
    public final static ModuleType SeriesScreen = new ModuleType("CategoryModule:tvseries:series");
    public final static ModuleType KidsScreen = new ModuleType("CategoryModule:cartoons:movie");
    public final static ModuleType MovieInfo = new ModuleType("MovieInfo");
    public final static ModuleType SeriesInfo = new ModuleType("SeriesInfo");

    // TVChannels
    public final static ModuleType ChannelInfo = new ModuleType("ChannelInfo");
    public final static ModuleType ShowInfo = new ModuleType("ShowInfo");
    public final static ModuleType Channels = new ModuleType("Channels");
    public final static ModuleType EPG = new ModuleType("EPG");
    public final static ModuleType Favorites = new ModuleType("Favorites");
    public final static ModuleType Records = new ModuleType("Records");
    public final static ModuleType CatchUp = new ModuleType("CatchUp");

    // Other
    public final static ModuleType Search = new ModuleType("");
    public final static ModuleType Settings = new ModuleType("");
    public final static ModuleType ParentalControl = new ModuleType("");
    public final static ModuleType Purchase = new ModuleType("");

    public static ModuleType NarMovieModule = new ModuleType("");

    /**
     * Returns a new instance on each call, yet custom("home") still equals Home because the
     * comparison ignores case.
     */
    public static ModuleType custom(String type) {
        return new ModuleType(type);
    }

    // -----------------------------------------------------------------------------------------------

    @NonNull public final String key;

    /**
     * Private, so instances come only from the constants or from custom().
     */
    private ModuleType(@NonNull String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ModuleType) {
            // Identity is not checked: two distinct objects with keys "Home" and "HOME" compare
            // equal.
            return key.equalsIgnoreCase(((ModuleType) obj).key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < key.length(); i++) {
            // Each char passes through upper and then lower case, so keys that equalsIgnoreCase
            // treats as equal get one hash; for example, "Ab" and "aB" both give 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
        }
        return h;
    }
}
