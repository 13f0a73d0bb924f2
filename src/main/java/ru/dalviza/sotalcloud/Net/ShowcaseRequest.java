/*
 * Supplies a fixed showcase of three movies built from inline JSON strings rather than from a
 * server response, then pads the list so it can be shown as a repeating cycle. getRequest emits
 * the strings as one list, converts each string to a Movie through convert from BaseListRequest,
 * and passes the converted list through updateListForCycle.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Movie;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class ShowcaseRequest extends BaseListRequest<Movie> {

    public static ShowcaseRequest base() {
        return new ShowcaseRequest();
    }

    @NonNull
    @Override
    protected Single<List<Movie>> getRequest() {
        List<String> jsonList = new ArrayList<>();
        jsonList.add("{\"id\":0,\"title\":\"My Little Pony\",\"year\":2016,\"genres\":[{\"title\":\"Kids\"}],\"resources\":[{\"id\":0,\"category\":\"poster\",\"resource_group_id\":0,\"url\":\"http://www.hollywoodreporter.com/sites/default/files/custom/Mia/FINAL_LOGO_Merged.jpg\"}]}");
        jsonList.add("{\"id\":0,\"title\":\"Adventure Time\",\"year\":2016,\"genres\":[{\"title\":\"Kids\"}],\"resources\":[{\"id\":0,\"category\":\"poster\",\"resource_group_id\":0,\"url\":\"http://i.cdn.turner.com/v5cache/CARTOON/site/Images/i70/adventure-time.png\"}]}");
        jsonList.add("{\"id\":0,\"title\":\"Rick and Morty\",\"year\":2016,\"genres\":[{\"title\":\"Kids\"}],\"resources\":[{\"id\":0,\"category\":\"poster\",\"resource_group_id\":0,\"url\":\"http://static.fanserials.tv/uploads/poster/rick-and-morty.jpg\"}]}");
        // The per-item function parses each string with JSON.parse and wraps it in a Movie; a
        // parse failure is thrown and becomes the Single's error.
        return Single.just(jsonList).map(convert(new Function<String, Movie>() {
            @Override
            public Movie apply(@NonNull String json) throws Exception {
                return new Movie(JSON.parse(json));
            }
        })).map(updateListForCycle());
    }

    /**
     * Appends the same Movie instances again in their original order, and the end test compares
     * them by reference. Trace with A, B, C: add A (size 4, but the third item C is not the last
     * A), add B, add C, giving A B C A B C, which stops. One item gives A A A A, and two give A B
     * A B A. An empty list throws IndexOutOfBoundsException on the first get.
     */
    private static Function<List<Movie>, List<Movie>> updateListForCycle() {
        return new Function<List<Movie>, List<Movie>>() {
            @Override
            public List<Movie> apply(@NonNull List<Movie> movieList) throws Exception {
                int size = movieList.size();
                // repeat the items until there are at least four and the list ends with the third one
                for (int i = 0; movieList.size() < 4 || movieList.get(2) != movieList.get(movieList.size() - 1); ) {
                    movieList.add(movieList.get(i++));
                    // Wraps the source index back to 0 after the last original item, so copying
                    // cycles through the original items only.
                    i %= size;
                }
                return movieList;
            }
        };
    }
}
