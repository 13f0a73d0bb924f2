/*
 * Resolves a playable stream URL for a video asset and stores it in asset.streamUrl.
 * loadStreamRequest chooses a lookup by asset type. Recordings query the record-stream endpoint.
 * Schedule items resolve to their channel's live stream, a catch-up link, or a matching recording.
 * Any other asset queries the video-link endpoint with its asset and stream resource ids. Links on
 * api.megogo.net are followed by one more request whose data also fills asset.movieLanguages, and
 * the network steps run on the io scheduler.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.api.MegogoVideo;
import ru.dalviza.sotalcloud.Menu.Assets.Record;
import ru.dalviza.sotalcloud.Menu.Assets.Resource;
import ru.dalviza.sotalcloud.Menu.Assets.Schedule;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class StreamRequest {

    /**
     * Each function is bound to one endpoint type and turns a RequestSource into a JSON response.
     * It is applied with Single.map after observeOn(Schedulers.io()), so the request runs on an io
     * thread.
     */
    private static final RequestFunction movieURLRequestFunction = RequestFunction.getSimplePath(RequestLinkService.Type.videoLink);
    private static final RequestFunction catchUpURLRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.catchUpLink);
    private static final RequestFunction recordStreamRequest = RequestFunction.getStandard(RequestLinkService.Type.recordStream);

    @NonNull
    public static Completable loadStreamRequest(@NonNull final Context context, @NonNull final BaseVideoAsset asset) {
        return assetStreamRequest(context, asset)
                .flatMap(new Function<String, SingleSource<String>>() {
                    @Override
                    public SingleSource<String> apply(@NonNull String link) throws Exception {
                        // Such a link is an API address, not a stream, so it is requested with an
                        // empty source, and the real stream URL is read from data.src.
                        if (link.startsWith("https://api.megogo.net")) {
                            return Single.just(RequestSource.empty()).map(RequestFunction.getCustom(link))
                                    .map(new Function<JSON, String>() {
                                        @Override
                                        public String apply(@NonNull JSON json) throws Exception {
                                            // This fills asset.movieLanguages as a side effect
                                            // from the same response, before the stream URL is
                                            // passed on.
                                            asset.movieLanguages =  new Gson().fromJson(json.getJSON("data").toString(), MegogoVideo.class);
                                            return json.getJSON("data").getString("src");
                                        }
                                    });
                        }
                        return Single.just(link);
                    }
                })
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull String streamUrl) throws Exception {
                        // The asset is changed in place. Callers must read streamUrl only after
                        // the Completable completes.
                        asset.streamUrl = streamUrl;
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    private static Single<String> assetStreamRequest(@NonNull final Context context, @NonNull final BaseVideoAsset asset) {
        // The Record and Schedule checks come before the fallback, which would otherwise request
        // them as plain assets through the video-link endpoint.
        if (asset instanceof Record) {
            return recordStreamRequest((Record)asset);
        } else if (asset instanceof Schedule) {
            return scheduleStreamRequest(context, (Schedule)asset);
        } else {
            return baseAssetStreamRequest(context, asset);
        }
    }

    @NonNull
    private static Single<String> scheduleStreamRequest(@NonNull final Context context, @NonNull final Schedule schedule) {
        // The checks run in order. A show airing now plays its channel's live stream. A show not
        // yet ended, and so in the future, fails. An ended show uses catch-up when that is
        // available, and otherwise a matching recording.
        if (schedule.range.containsCurrentTime()) {
            return assetStreamRequest(context, schedule.channel);
        }
        if (!schedule.range.isEnded()) {
            return Single.error(new Exception("Show is unavailable"));
        }
        if (schedule.isCatchupAvailable) {
            return catchUpStreamRequest(schedule);
        }
        // Loads the record list, picks the record matching this schedule, and resolves it through
        // assetStreamRequest, which sends it to the record-stream endpoint.
        return RecordRequest.load().getThreadRequest()
                .map(new Function<List<Record>, Record>() {
                    @Override
                    public Record apply(@NonNull List<Record> records) throws Exception {
                        return findRecordForSchedule(schedule, records);
                    }
                })
                .flatMap(new Function<Record, SingleSource<? extends String>>() {
                    @Override
                    public SingleSource<? extends String> apply(@NonNull Record record) throws Exception {
                        return assetStreamRequest(context, record);
                    }
                });
    }

    @NonNull
    private static Single<String> baseAssetStreamRequest(@NonNull final Context context, @NonNull final BaseVideoAsset asset) {
        return Single.just(asset)
                .map(new Function<BaseVideoAsset, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull BaseVideoAsset asset) throws Exception {
                        Resource stream = asset.getStream();
                        // Resource.nullObject is compared by identity as the "no stream" marker,
                        // and it fails the Single before any network request is made.
                        if (stream == Resource.nullObject) {
                            throw new Exception("No stream");
                        }
                        return RequestSource.simple("asset_id", asset.id, "resource_id", stream.id);
                    }
                })
                .observeOn(Schedulers.io())
                .map(movieURLRequestFunction)
                .map(new Function<JSON, String>() {
                    @Override
                    public String apply(@NonNull JSON json) throws Exception {
                        return json.getString("url");
                    }
                });
    }

    @NonNull
    private static Single<String> catchUpStreamRequest(@NonNull final Schedule schedule) {
        // Guards direct calls, so a schedule without catch-up fails with an error instead of
        // sending a request.
        if (!schedule.isCatchupAvailable) {
            return Single.error(new Exception("No catch up"));
        }
        return Single.just(RequestSource.simple("epg_schedule_item_id", schedule.id))
                .observeOn(Schedulers.io())
                .map(catchUpURLRequestFunction)
                .map(new Function<JSON, String>() {
                    @Override
                    public String apply(@NonNull JSON json) throws Exception {
                        return json.getString("url");
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    private static Single<String> recordStreamRequest(@NonNull final Record record) {
        return Single.just(RequestSource.simple("recording_id", record.id))
                .observeOn(Schedulers.io())
                .map(recordStreamRequest)
                .map(new Function<JSON, String>() {
                    @Override
                    public String apply(@NonNull JSON json) throws Exception {
                        return json.getString("url");
                    }
                });
    }

    @NonNull
    private static Record findRecordForSchedule(@NonNull final Schedule schedule, @NonNull List<Record> records) throws Exception {
        for (Record record : records) {
            if (record.isEquals(schedule)) {
                return record;
            }
        }
        throw new Exception("No record");
    }
}
