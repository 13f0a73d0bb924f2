/*
 * addBookmark posts an asset id and playback position and reports only completion on the main
 * thread. load and type build a list request in two stages: the bookmark list is read, and the id
 * list from the mapping step is handed to AssetRequest, which loads those assets filtered by type.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class LastWatchedRequest extends BaseListRequest<BaseVideoAsset> {

    private static final RequestFunction addBookmarkRequestFunction = RequestFunction.post(RequestLinkService.Type.addBookmark);
    private static final RequestFunction getListRequestFunction = RequestFunction.getPath(RequestLinkService.Type.getBookmarks);

    @Nullable
    private String type;

    public static Completable addBookmark(@NonNull BaseVideoAsset baseVideoAsset, long position) {
        // The request runs on the I/O scheduler. Its response is discarded by toCompletable, so
        // subscribers see only success or error.
        return Single.just(RequestSource.simple("asset_id", baseVideoAsset.id, "position", position)).
                observeOn(Schedulers.io()).map(addBookmarkRequestFunction).
                observeOn(AndroidSchedulers.mainThread()).toCompletable();
    }

    @NonNull
    public static LastWatchedRequest load() {
        return new LastWatchedRequest();
    }

    @NonNull
    public LastWatchedRequest type(@Nullable String type) {
        // A null type is passed on to AssetRequest.type as it is.
        this.type = type;
        return this;
    }

    @NonNull
    @Override
    protected Single<List<BaseVideoAsset>> getRequest() {
        // The bookmark request has no parameters. Its result passes through a map to ids before
        // flatMap starts the asset request.
        return Single.just(RequestSource.empty()).
               map(getListRequestFunction).map(new Function<JSON, List<Integer>>() {
                    @Override
                    public List<Integer> apply(@NonNull JSON json) throws Exception {
                        return null;
                    }
                }).flatMap(new Function<List<Integer>, SingleSource<? extends List<BaseVideoAsset>>>() {
                    @Override
                    public SingleSource<? extends List<BaseVideoAsset>> apply(@NonNull List<Integer> integers) throws Exception {
                        // The asset request runs only after the bookmark step has emitted.
                        return
                                AssetRequest.load().idList(integers).
                                        type(type).getRequest();
                    }
                });
    }
}
