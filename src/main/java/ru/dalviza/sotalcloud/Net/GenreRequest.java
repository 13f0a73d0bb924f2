/*
 * Genre list requests are built here. Without a name the request sends title=a; with a name it
 * filters by extid. The response is mapped to Genre objects.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Genre;

/**
 *
 * Get list of genres or search a special genre
 */

public class GenreRequest extends BaseListRequest<Genre> {

    private static final RequestFunction genreRequestFunction = RequestFunction.getPath(RequestLinkService.Type.genreList);
    private String genreName;

    public static GenreRequest all() {
        return new GenreRequest(null);
    }

    public static GenreRequest search(String genreName) {
        return new GenreRequest(genreName);
    }

    /**
     * Protected rather than private, so subclasses can set genreName directly.
     */
    protected GenreRequest(@Nullable String genreName) {
        super();
        this.genreName = genreName;
    }

    @NonNull
    @Override
    protected Single<List<Genre>> getRequest() {
        return
                Single.just(genreName == null ? RequestSource.single("title", "a") : RequestSource.single("extid", genreName)).
                        map(genreRequestFunction).
                        map(Genre.mapFunction(Genre.class));
    }
}
