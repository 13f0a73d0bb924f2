/*
 * Lists, schedules and cancels recordings, and keeps a static list of known recordings that
 * isRecording checks against. A list load can be filtered by state, and it turns each recording's
 * JSON into a Record paired with its Channel. For this it gathers the channel ids, loads those
 * channels in a single asset request and drops recordings whose channel is not returned. The
 * loaded list is sorted newest first and replaces the static list. recordShow appends a new
 * recording to that list and deleteRecord removes matching entries, so isRecording reflects
 * changes made in this session between loads.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Assets.Record;
import ru.dalviza.sotalcloud.Menu.Assets.RecordDevice;
import ru.dalviza.sotalcloud.Menu.Assets.Schedule;
import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class RecordRequest extends BaseListRequest<Record> {

    @NonNull
    private static List<Record> recordList = new ArrayList<>();

    private static final RequestFunction recordListRequest = RequestFunction.getStandard(RequestLinkService.Type.recordList);
    private static final RequestFunction recordLimitRequest = RequestFunction.getStandard(RequestLinkService.Type.recordLimit);
    private static final RequestFunction scheduleRecordRequest = RequestFunction.post(RequestLinkService.Type.scheduleRecord);
    private static final RequestFunction cancelRecordRequest = RequestFunction.post(RequestLinkService.Type.cancelRecord);

    // Newest recordings first.
    private final static Comparator<Record> comparator = new Comparator<Record>() {
        @Override
        public int compare(Record lhs, Record rhs) {
            // Compares rhs with lhs, which reverses the natural order: a later start date sorts
            // first.
            return rhs.time.startDate().compareTo(lhs.time.startDate());
        }
    };

    @Nullable
    private String state;

    @NonNull
    public static Single<Integer> limit() {
        return Single.just(RequestSource.empty())
                .observeOn(Schedulers.io())
                .map(recordLimitRequest)
                .map(new Function<JSON, Integer>() {
                    @Override
                    public Integer apply(@NonNull JSON json) throws Exception {
                        // Reads npvr_limit from the first element of "collection", falling back to
                        // -1 when the key is absent.
                        JSON collection = json.getJSON("collection");
                        JSON data = collection.getJSON(0);
                        return data.getInt("npvr_limit", -1);
                    }
                });
    }

    public static boolean isRecording(@NonNull Schedule schedule) {
        for (Record record : recordList) {
            // A schedule counts as recording only when both the program id and the time range
            // match a cached record.
            if (record.program.id == schedule.program.id && record.time.equals(schedule.range)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public static RecordRequest load() {
        return new RecordRequest();
    }

    @NonNull
    public static Completable recordShow(@NonNull final Schedule schedule) {
        return RecordDeviceRequest.create().getThreadRequest()
                .map(BaseListRequest.<RecordDevice>searchSingleValue("No device"))
                .map(new Function<RecordDevice, RequestSource>() {
                    @Override
                    public RequestSource apply(@NonNull RecordDevice device) throws Exception {
                        return RequestSource.simple("epg_schedule_item_id", schedule.id, "device_id", device.id);
                    }
                })
                .map(scheduleRecordRequest)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        // The new recording is built from the response's "recording" object and
                        // the schedule's channel, then appended to the cached list.
                        Record record = new Record(json.getJSON("recording"), schedule.channel);
                        recordList.add(record);
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @NonNull
    public static Completable deleteRecord(@NonNull final Record record) {
        return Single.just(RequestSource.simple("recording_id", record.id))
                .observeOn(Schedulers.io())
                .map(cancelRecordRequest)
                .flatMapCompletable(new Function<JSON, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull JSON json) throws Exception {
                        // The i-- keeps the index on the element that moved into the removed slot,
                        // so adjacent duplicates are all removed. Example: [A, A, B] → remove at 0
                        // → [A, B], i goes back to 0 → A removed → [B].
                        for (int i = 0; i < recordList.size(); i++) {
                            if (record.equals(recordList.get(i))) {
                                recordList.remove(i);
                                i--;
                            }
                        }
                        return Completable.complete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    @NonNull
    protected Single<List<Record>> getRequest() {
        // A null state sends an empty source; otherwise the state's string form goes out as the
        // "state" parameter.
        return Single.just(state == null ? RequestSource.empty() : RequestSource.simple("state", state))
                .map(recordListRequest)
                .map(Record.mapListFunction())
                .flatMap(parseFunction())
                .map(new Function<List<Record>, List<Record>>() {
                    @Override
                    public List<Record> apply(@NonNull List<Record> records) throws Exception {
                        Collections.sort(records, comparator);
                        // Sorted newest first, then stored as the shared cache that isRecording
                        // and deleteRecord work on.
                        recordList = records;
                        return records;
                    }
                });
    }

    private Function<JSON, SingleSource<? extends List<Record>>> parseFunction() {
        return new Function<JSON, SingleSource<? extends List<Record>>>() {
            @Override
            public SingleSource<? extends List<Record>> apply(@NonNull JSON json) throws Exception {
                List<Integer> idList = parseChannelIDList(json);
                // With no recordings, the channel request is skipped and an empty list is
                // returned.
                if (idList.size() == 0) {
                    return Single.just(new ArrayList<Record>());
                } else {
                    // Loads every referenced channel in one request with no limit, keeps only
                    // Channel results and then pairs them with their recordings.
                    return AssetRequest.load()
                            .idList(idList)
                            .limit(null)
                            .getRequest()
                            .map(AssetRequest.filterFunction(Channel.class))
                            .map(parseRecordFunction(json));
                }
            }
        };
    }

    @NonNull
    private List<Integer> parseChannelIDList(JSON json) throws Exception {
        // One channel id per recording, in the same order; duplicate ids are kept.
        List<Integer> list = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            list.add(Record.getChannelID(json.getJSON(i)));
        }
        return list;
    }

    private Function<List<Channel>, List<Record>> parseRecordFunction(@NonNull final JSON info) {
        return new Function<List<Channel>, List<Record>>() {
            @Override
            public List<Record> apply(@NonNull List<Channel> channelList) throws Exception {
                List<Record> list = new ArrayList<>(info.length());

                // Walks the raw recordings again, in their original order, and looks up each one's
                // channel in the loaded list.
                for (int i = 0; i < info.length(); i++) {
                    JSON recordJSON = info.getJSON(i);
                    int channelID = Record.getChannelID(recordJSON);

                    Channel channel = findChannelByID(channelID, channelList);
                    if(channel != null) {
                        list.add(new Record(recordJSON, channel));
                    } else {
                        // A recording whose channel was not returned is logged and left out, so
                        // the result can be shorter than the raw list.
                        AppLog.error(new Exception("Not found channel with id " + channelID));
                    }
                }

                return list;
            }
        };
    }

    @Nullable
    private Channel findChannelByID(final int channelID, @NonNull List<Channel> channelList) {
        for (Channel channel: channelList) {
            if (channel.id == channelID) {
                return channel;
            }
        }
        return null;
    }

    public RecordRequest state(@NonNull Record.State state) {
        // Stores the state's raw value as a string for the "state" request parameter.
        this.state = state.rawValue() + "";
        return this;
    }

    /**
     * Shortcuts that set the filter to scheduled, currently recording or finished recordings.
     */
    public RecordRequest scheduled() {
        return state(Record.State.Scheduled);
    }

    public RecordRequest current() {
        return state(Record.State.Recording);
    }

    public RecordRequest recorded() {
        return state(Record.State.Finished);
    }
}
