/*
 * A static in-memory list of favorite asset ids is kept in line with the server. update replaces
 * the whole list from the server's favorites response. change sends an add or remove request only
 * when the local state differs, and edits the list on the main thread once that request succeeds.
 * isFavorite answers from the list alone, so it reports nothing as favorite until update has
 * completed.
 */
package ru.dalviza.sotalcloud.Net;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Favorite {


    private static final RequestFunction favoriteRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.favorite);

    private static final RequestFunction addFavoriteRequestFunction = RequestFunction.postPath(RequestLinkService.Type.addFavorite);
    private static final RequestFunction removeFavoriteRequestFunction = RequestFunction.postPath(RequestLinkService.Type.removeFavorite);

    /**
     * Asset ids shared by the whole app. parseFunction and change write them; isFavorite reads
     * them.
     */
    private static final List<Integer> favoriteList = new ArrayList<>();
    private static final List<Favorite> favoriteListObject = new ArrayList<>();

    /**
     *  updates favorite list from remote Server. Use change to change favorite status
     */
    @NonNull
    public static Completable update() {
        // Asks for only the id field of each favorite, to be read on the I/O scheduler.
        return Single.just(RequestSource.single("select", "id")).observeOn(Schedulers.io()).
                map(favoriteRequestFunction).flatMapCompletable(parseFunction()).observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public static Completable change(final int id, final boolean fav) {
        return
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(@NonNull final CompletableEmitter emitter) throws Exception {
                // When the local state already matches fav, this completes without any network
                // request.
                if (Favorite.isFavorite(id) == fav) {
                    emitter.onComplete();
                }
                else {
                    // The id is sent as asset_id. fav decides whether the add or the remove path
                    // is used.
                    Single.just(RequestSource.single("asset_id", id)).observeOn(Schedulers.io()).
                            map(fav ? addFavoriteRequestFunction : removeFavoriteRequestFunction).toCompletable().
                            observeOn(AndroidSchedulers.mainThread()).subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            // The contains check keeps an id from being added twice.
                            if (fav && !favoriteList.contains(id)) favoriteList.add(id);
                            if (!fav) favoriteList.remove(favoriteList.indexOf(id));
                            // Completes only after the list is updated, so subscribers see the new
                            // state immediately.
                            emitter.onComplete();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            // A failed request leaves the list unchanged and passes the error to
                            // the subscriber.
                            emitter.onError(throwable);
                        }
                    });
                }
            }
        });
    }

    private static Function<JSON, CompletableSource> parseFunction() {
        return new Function<JSON, CompletableSource>() {
            @Override public CompletableSource apply(@NonNull JSON responseJSON) throws Exception {
                // Clears first, so ids that are no longer on the server disappear.
                favoriteList.clear();

                JSON arrayJSON = responseJSON.getJSON("favorites");
                for (int i = 0; i < arrayJSON.length(); i++) {
                    // A missing id defaults to -1. Only positive ids are kept.
                    final int id = arrayJSON.getJSON(i).getInt("id", -1);
                    if (id > 0) favoriteList.add(id);
                }
                return Completable.complete();
            }
        };
    }

    /**
     * Linear search through the list; each call is also logged.
     */
    public static boolean isFavorite(int assetId) {
        Log.d("Favorite", String.format("isFavorite %b id:%d", favoriteList.
                contains(assetId), assetId));
        return favoriteList.contains(assetId);
    }
}
