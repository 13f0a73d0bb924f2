/*
 * MovieCollection items are produced with no network call. Six fixed JSON strings, each holding a
 * title and an image link, are wrapped in a Single. Each string is parsed with JSON.parse and
 * turned into a MovieCollection through the base class's convert helper.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.MovieCollection;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

/**
 * Convert a static list of JSON strings to MovieCollections
 */

public class MovieCollectionRequest extends BaseListRequest<MovieCollection> {

    public static MovieCollectionRequest base() {
        return new MovieCollectionRequest();
    }

    @NonNull
    @Override
    protected Single<List<MovieCollection>> getRequest() {

        // A new list is built on every call, so every subscription sees the same six entries in
        // the same order.
        List<String> jsonList = new ArrayList<>();
        jsonList.add("{\"title\":\"Romantic Movies\",\"link\":\"http://images.cdn.starpulse.com/pictures/2012/01/19/previews/The%20Vow5-20120119-16.jpg\"}");
        jsonList.add("{\"title\":\"Spy movies\",\"link\":\"http://stockfresh.com/files/m/sampleuser/m/55/1303489_stock-photo-armed-man-in-a-suit-jumping.jpg\"}");
        jsonList.add("{\"title\":\"Funniest Comedies\",\"link\":\"http://i2.kym-cdn.com/photos/images/original/000/855/203/b60.png\"}");
        jsonList.add("{\"title\":\"Bruce Lee Movies\",\"link\":\"http://images.example/medias/images/1526949-792703477421751-103302836-n-1.jpg\"}");
        jsonList.add("{\"title\":\"Arthouse movies\",\"link\":\"http://www.craveonline.com/images/stories/2011/Film/Seven_Samurai.jpg\"}");
        jsonList.add("{\"title\":\"Trash Movies\",\"link\":\"https://s-media-cache-ak0.pinimg.com/originals/58/ae/20/58ae2097b0cea2deb32445fc43b963d0.jpg\"}");

        // The function passed to convert handles one string. A malformed string would make the
        // whole Single fail.
        return Single.just(jsonList).map(convert(new Function<String, MovieCollection>() {
            @Override
            public MovieCollection apply(@NonNull String jsonString) throws Exception {
                return new MovieCollection(JSON.parse(jsonString));
            }
        }));
    }
}
