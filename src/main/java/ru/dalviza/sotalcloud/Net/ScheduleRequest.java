/*
 * Loads TV programme schedules. It first resolves the channels to query, either given by the
 * caller or fetched as channel assets, then sends one schedule request covering all their ids over
 * a chosen time interval, maps the reply to Schedule objects, and filters and sorts them. Callers
 * configure it fluently with setChannel or setChannelList, one of the load… interval methods and,
 * optionally, catchUpRequired, before BaseListRequest runs getRequest. The interval and the
 * catch-up flag are read when the chain runs, not when it is built.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Assets.Schedule;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;

public class ScheduleRequest extends BaseListRequest<Schedule> {
    /**
     * Shared by every instance, so all schedule loads use the same link and HTTP client.
     */
    private final static RequestFunction scheduleRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.scheduleList);

    private boolean isCatchUpRequired = false;

    @Nullable
    private List<Channel> channelList;
    /**
     * Built lazily by channelRequest when no channel list was given, then reused on later calls;
     * setting a channel list discards it.
     */
    @Nullable
    private AssetRequest channelRequest;

    @Nullable
    private Integer showLimit;
    @Nullable
    private DateService.Interval showInterval;

    public static ScheduleRequest load() {
        return new ScheduleRequest();
    }

    // Attributes
    @NonNull
    public ScheduleRequest setChannelList(@NonNull List<Channel> channelList) {
        this.channelList = channelList;
        this.channelRequest = null;
        return this;
    }

    @NonNull
    public ScheduleRequest setChannel(@NonNull Channel channel) {
        channelList = new ArrayList<>();
        channelList.add(channel);
        this.channelRequest = null;
        return this;
    }

    public ScheduleRequest catchUpRequired(boolean isCatchUpRequired) {
        this.isCatchUpRequired = isCatchUpRequired;
        return this;
    }

    // Show Functions
    @NonNull
    public ScheduleRequest loadCurrentProgram() {
        // The window starts now with zero duration, so start_from equals start_to.
        showInterval = DateService.createInterval(DateService.currentTime(), 0);
        showLimit = 1;
        return this;
    }

    @NonNull
    public ScheduleRequest loadNextPrograms(int count) {
        // The window covers count hours from now; for example, 3 gives now to now + 3 *
        // DateService.Hour.
        showInterval = DateService.createInterval(DateService.currentTime(), count * DateService.Hour);
        showLimit = count;
        return this;
    }


    @NonNull
    public ScheduleRequest loadOldPrograms() {
        // The three hours ending now.
        showInterval = DateService.createInterval(DateService.currentTime() - (3 * DateService.Hour), 3 * DateService.Hour);
        showLimit = null;
        return this;
    }


    @NonNull
    public ScheduleRequest loadPrograms(DateService.Interval showInterval) {
        this.showInterval = showInterval;
        showLimit = null;
        return this;
    }


    // Request Methods
    @Override
    @NonNull
    protected Single<List<Schedule>> getRequest() {
        // Channels are resolved first because the schedule request needs their ids.
        return channelRequest().flatMap(loadProgramFunction());
    }

    // Private Methods
    private Single<List<Channel>> channelRequest() {
        // An explicit list takes priority over the channel asset request.
        if (channelList != null) {
            return Single.just(channelList);
        }
        if (channelRequest == null) {
            channelRequest = AssetRequest.load().type("channel");
        }
        // Keeps only assets that are Channel instances; any other asset type in the reply is
        // dropped.
        return channelRequest.getRequest().map(new Function<List<BaseVideoAsset>, List<Channel>>() {
            @Override
            public List<Channel> apply(@NonNull List<BaseVideoAsset> baseVideoAssetList) throws Exception {
                List<Channel> channels = new ArrayList<>();
                for (BaseVideoAsset asset : baseVideoAssetList) {
                    if (asset instanceof Channel) {
                        channels.add((Channel) asset);
                    }
                }
                return channels;
            }
        });
    }

    @NonNull
    private Function<List<Channel>, SingleSource<List<Schedule>>> loadProgramFunction() {
        return new Function<List<Channel>, SingleSource<List<Schedule>>>() {
            @Override
            public SingleSource<List<Schedule>> apply(@NonNull List<Channel> channels) throws Exception {
                // A request built without any load… call fails here, inside the Rx chain, rather
                // than when it is configured.
                if (showInterval == null) {
                    throw new Exception("No time interval for requested programs");
                }

                // Comma-joined ids: channels 5 and 7 give "5,7", and an empty channel list sends
                // an empty channel_id.
                String channelIDList = "";
                for (Channel channel : channels) {
                    channelIDList += (channelIDList.length() == 0) ? "" : ",";
                    channelIDList += channel.id;
                }
                // Both bounds are divided by DateService.Second before sending; stop is start plus
                // duration.
                final long start = showInterval.start / DateService.Second;
                final long stop = (showInterval.start + showInterval.duration) / DateService.Second;

                // Schedule.mapFunction receives the same channel list that produced the ids.
                return Single.just(RequestSource.simple("channel_id", channelIDList, "start_from", start, "start_to", stop))
                        .map(scheduleRequestFunction)
                        .map(Schedule.mapFunction(channels))
                        .map(filterShowFunction());
            }
        };
    }

    @NonNull
    private Function<List<Schedule>, List<Schedule>> filterShowFunction() {
        return new Function<List<Schedule>, List<Schedule>>() {
            @Override
            public List<Schedule> apply(@NonNull List<Schedule> scheduleList) throws Exception {
                // With catch-up required, null entries and entries without isCatchupAvailable are
                // removed.
                if (isCatchUpRequired) {
                    ArrayList<Schedule> catchUpSchedules = new ArrayList<>();
                    for (Schedule s : scheduleList) {
                        if (s != null && s.isCatchupAvailable) {
                            catchUpSchedules.add(s);
                        }
                    }
                    scheduleList = catchUpSchedules;
                }
                // Sorts by range start date in descending order, newest programme first, because
                // the comparator compares right against left.
                Collections.sort(scheduleList, new Comparator<Schedule>() {
                    @Override
                    public int compare(Schedule left, Schedule right) {
                        return right.range.startDate().compareTo(left.range.startDate());
                    }
                });
                return scheduleList;
            }
        };
    }
}
