/*
 * Channels are loaded together with their program schedules. The configuration methods change this
 * instance and return it. getRequest first obtains the channels, either from a list the caller
 * supplied or from an asset query for channel assets. It then requests schedules for all those
 * ids, filters them and stores them in each channel's scheduleList, but only when a show interval
 * was set. useV2 switches the asset query, the schedule parameters, the mapping and the filtering.
 * An interval start of zero or below counts from the current time, which is read when the request
 * runs rather than when it is built.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalviza.sotalcloud.Menu.Assets.BaseVideoAsset;
import ru.dalviza.sotalcloud.Menu.Assets.Channel;
import ru.dalviza.sotalcloud.Menu.Assets.Schedule;
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;

/**
 * ChannelRequest get list of channels from the server with current&next program
 */
public class ChannelRequest extends BaseListRequest<Channel> {

    /**
     * As an interval start, zero means now and a negative value is an offset before now;
     * loadProgramFunction resolves both.
     */
    static final int INDICATOR_CURRENT_TIME = 0;

    private static final RequestFunction scheduleRequestFunction = RequestFunction.getStandard(RequestLinkService.Type.scheduleList);
    public static final RequestFunction scheduleRequestFunctionV2 = RequestFunction.getStandard(RequestLinkService.Type.scheduleListV2);

    /**
     * When set, channelRequest skips the asset query and returns this list. The schedules of its
     * channels are then overwritten.
     */
    @Nullable private List<Channel> updateChannelList;
    /**
     * Null means no schedule request is made and the channels come back unchanged.
     */
    @Nullable private DateService.Interval showInterval;
    /**
     * Per-channel cap on schedules, applied only by filterShowFunction. Null means no cap.
     */
    @Nullable private Integer showLimit;

    private boolean isCatchUpRequired = false;
    private boolean isFavorite = false;
    private boolean favoriteFirst = false;
    private boolean useV2 = false;

    public static ChannelRequest load() {
        return new ChannelRequest();
    }

    public ChannelRequest favorite(boolean favorite) {
        this.isFavorite = favorite;
        return this;
    }

    public ChannelRequest favoriteFirst(boolean favoriteFirst) {
        this.favoriteFirst = favoriteFirst;
        return this;
    }

    /**
     * The caller's list is used as is.
     */
    public static ChannelRequest update(List<Channel> updateChannelList) {
        ChannelRequest request = new ChannelRequest();
        request.updateChannelList = updateChannelList;
        return request;
    }

    public static ChannelRequest update(Channel updateChannelList) {
        ChannelRequest request = new ChannelRequest();
        request.updateChannelList = new ArrayList<>();
        request.updateChannelList.add(updateChannelList);
        return request;
    }

    public ChannelRequest catchUpRequired(boolean isMustHaveCatchUp) {
        this.isCatchUpRequired = isMustHaveCatchUp;
        return this;
    }

    public ChannelRequest loadCurrentProgram() {
        // A window at the current time with a limit of one show per channel.
        showInterval = DateService.createInterval(INDICATOR_CURRENT_TIME, INDICATOR_CURRENT_TIME);
        showLimit = 1;
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ChannelRequest useV2(boolean use) {
        this.useV2 = use;
        return this;
    }

    public ChannelRequest loadNextPrograms(int limit) {
        // A window that starts now and lasts DateService.Hour * 5, capped at limit shows per
        // channel.
        showInterval = DateService.createInterval(INDICATOR_CURRENT_TIME, DateService.Hour * 5);
        showLimit = limit;
        return this;
    }

    public ChannelRequest loadOldPrograms() {
        // Passes three hours, even though the parameter is called daysTime.
        return loadPreviousPrograms(DateService.Hour * 3);
    }

    public ChannelRequest loadPreviousPrograms(long daysTime) {
        // The start is -daysTime, so it resolves to now minus daysTime, and a duration of daysTime
        // ends the window at now. For example, Hour * 3 covers the last three hours. Any earlier
        // limit is cleared.
        showInterval = DateService.createInterval(INDICATOR_CURRENT_TIME - daysTime, daysTime);
        showLimit = null;
        return this;
    }

    public ChannelRequest loadPrograms(DateService.Interval showInterval) {
        // A start above zero is used as an absolute time. Zero or below is relative to now.
        this.showInterval = showInterval;
        showLimit = null;
        return this;
    }

    public ChannelRequest showLimit(@Nullable Integer limit) {
        showLimit = limit;
        return this;
    }

    @Override
    @NonNull
    public Single<List<Channel>> getRequest() {
        // Channels must be known before schedules can be requested by their ids.
        return channelRequest().flatMap(loadProgramFunction());
    }

    public Single<List<Channel>> channelRequest() {
        // A caller-supplied list bypasses the asset query, so isFavorite and favoriteFirst have no
        // effect here.
        if (updateChannelList != null) return Single.just(updateChannelList);
        // Channel assets are requested ordered by lcn. Any result that is not a Channel instance
        // is dropped.
        return AssetRequest.load().useV2(useV2).limit(null).type("channel").
                expand("resources(url)").favorite(isFavorite).favoriteFirst(favoriteFirst).orderBy("lcn").getRequest().map(new Function<List<BaseVideoAsset>, List<Channel>>() {
            @Override
            public List<Channel> apply(@NonNull List<BaseVideoAsset> baseVideoAssets) throws Exception {
                List<Channel> channelList = new ArrayList<>();
                for (BaseVideoAsset baseVideoAsset : baseVideoAssets) {
                    if (baseVideoAsset instanceof Channel) channelList.add((Channel)baseVideoAsset);
                }
                return channelList;
            }
        });
    }

    @NonNull
    public Function<List<Channel>, SingleSource<List<Channel>>> loadProgramFunction() {
        return new Function<List<Channel>, SingleSource<List<Channel>>>() {
            @Override
            public SingleSource<List<Channel>> apply(@NonNull List<Channel> channelList) throws Exception {
                // With no interval, each channel keeps its existing scheduleList.
                if (showInterval == null) {
                    return Single.just(channelList);
                }
                // Builds a comma-joined id list; channels 5 and 9 give "5,9". An empty channel
                // list gives an empty string.
                String channelIdList = "";
                for (Channel channel : channelList) {
                    channelIdList += (channelIdList.length() == 0 ? "" : ",") + channel.id;
                }
                // Works on a copy, so showInterval keeps its relative start and a later
                // subscription resolves it against the time of that subscription.
                DateService.Interval workInterval = new DateService.Interval(showInterval.start, showInterval.duration);
                // A start of 0 becomes now. A negative start becomes now plus the offset, so -3h
                // gives three hours ago. A positive start is kept as it is.
                if (workInterval.start == INDICATOR_CURRENT_TIME)
                    workInterval =
                            new DateService.Interval(DateService.currentTime() , showInterval.duration);
                else if (workInterval.start < INDICATOR_CURRENT_TIME)
                    workInterval =
                            new DateService.Interval(DateService.currentTime() + workInterval.start, showInterval.duration);

                // Divides by DateService.Second and drops any fraction. The V2 branch multiplies
                // by 1000 again to build Date values for the ISO 8601 UTC text.
                long start_from = workInterval.start / DateService.Second;
                long start_to = (workInterval.start + workInterval.duration) / DateService.Second;

                // V2 matches schedules whose end_time lies strictly between the two bounds,
                // filters by live.id and expands program. The other branch sends channel_id with
                // numeric start_from and start_to. Both mapping steps receive channelList, whose
                // channels updateScheduleListFunction later fills.
                return
                        (useV2 ?
                                Single.just(
                                        RequestSource.simple(
                                                "live.id[in]", channelIdList,
                                                "end_time[gt]", RequestUtility.m_ISO8601Utc.format(new Date(1000 * start_from)).toString(),
                                                "end_time[lt]", RequestUtility.m_ISO8601Utc.format(new Date(1000 * start_to)).toString(),
                                                "$expand", "program"
                                        )
                                ) :
                                Single.just(
                                        RequestSource.simple(
                                                "channel_id", channelIdList,
                                                "start_from", start_from,
                                                "start_to", start_to
                                        )
                                )).
                        map(useV2 ? scheduleRequestFunctionV2 : scheduleRequestFunction).
                        map(useV2 ? Schedule.mapFunctionV2(channelList) : Schedule.mapFunction(channelList)).
                        map(useV2 ? filterShowFunctionV2() : filterShowFunction()).
                        map(updateScheduleListFunction(channelList));
            }
        };
    }

    @NonNull
    private Function<List<Schedule>, List<Schedule>> filterShowFunction() {
        return new Function<List<Schedule>, List<Schedule>>() {
            @Override
            public List<Schedule> apply(@NonNull List<Schedule> scheduleList) throws Exception {
                // Remove out of catch-up showing and above limit
                if (isCatchUpRequired) {
                    // Keeps only non-null entries that have catch-up. Without this flag, null
                    // entries pass through unchanged.
                    List<Schedule> scheduleCatchupList = new ArrayList<>();
                    for (Schedule schedule : scheduleList) {
                        if ((schedule != null) && schedule.isCatchupAvailable) scheduleCatchupList.add(schedule);
                    }
                    scheduleList = scheduleCatchupList;
                }
                // Keeps at most showLimit items per channel, in order. Example: 7 items of one
                // channel with limit 5 drops two. A limit of 0 empties the list.
                if (showLimit != null) {
                    List<Schedule> limitedList = new ArrayList<>();
                    // Counts are keyed by the channel object, so schedules group according to
                    // Channel's equals and hashCode.
                    Map<Object, Integer> channelCounts = new HashMap<>();
                    for (Schedule schedule : scheduleList) {
                        Integer count = channelCounts.get(schedule.channel);
                        int current = count == null ? 0 : count;
                        if (current < showLimit) {
                            limitedList.add(schedule);
                            channelCounts.put(schedule.channel, current + 1);
                        }
                    }
                    scheduleList = limitedList;
                }
                return scheduleList;
            }
        };
    }

    @NonNull
    private Function<List<Schedule>, List<Schedule>> filterShowFunctionV2() {
        // Only the catch-up filter applies here, so showLimit is ignored with useV2, including the
        // limit of one set by loadCurrentProgram.
        return new Function<List<Schedule>, List<Schedule>>() {
            @Override
            public List<Schedule> apply(@NonNull List<Schedule> scheduleList) throws Exception {
                // Remove out of catch-up showing
                if (isCatchUpRequired) {
                    List<Schedule> scheduleCatchupList = new ArrayList<>();
                    for (Schedule schedule : scheduleList) {
                        if ((schedule != null) && schedule.isCatchupAvailable) scheduleCatchupList.add(schedule);
                    }
                    scheduleList = scheduleCatchupList;
                }

                return scheduleList;
            }
        };
    }

    private Function<List<Schedule>, List<Channel>> updateScheduleListFunction(@NonNull final List<Channel> channelList) {
        // Every channel's list is reset before filling, so old schedules never remain and a
        // channel with no shows ends with an empty list rather than null.
        return new Function<List<Schedule>, List<Channel>>() {
            @Override
            public List<Channel> apply(@NonNull List<Schedule> scheduleList) throws Exception {
                // Link channelList and scheduleList
                for (Channel channel : channelList) {
                    if (channel.scheduleList == null)
                        channel.scheduleList = new ArrayList<>();
                    else
                        channel.scheduleList.clear();
                }
                for (Schedule schedule : scheduleList) {
                    // Keeps the order received. Each schedule's channel must have a non-null
                    // scheduleList, which the loop above guarantees for channels in channelList.
                    schedule.channel.scheduleList.add(schedule);
                }
                return channelList;
            }
        };
    }
}
