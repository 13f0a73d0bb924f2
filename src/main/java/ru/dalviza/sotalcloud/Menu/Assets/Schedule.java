/*
 * Represents one program slot on a channel's schedule: a time range, the program, catch-up
 * availability and the owning Channel. Two response shapes are supported. mapFunction walks a
 * channels array, each entry with a nested schedule array. mapFunctionV2 reads a flat data array
 * through Gson into ScheduleItemV2 and parses its ISO-8601 UTC start and end strings. Both paths
 * resolve the channel id against the supplied list through findChannel. A slot whose channel is
 * not in that list therefore throws and fails the whole mapping.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.functions.Function;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Schedule extends BaseVideoAsset {
    
    /**
     * The Z is quoted, so it is matched as a literal character. The time is read in UTC.
     * Access is synchronized on the formatter, since SimpleDateFormat is not thread-safe.
     */
    static DateFormat m_ISO8601Utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        m_ISO8601Utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    @NonNull
    public final DateService.Interval range;
    @NonNull
    public final Program program;
    public final boolean isCatchupAvailable;
    @NonNull
    public final Channel channel;

    static public @NonNull Function<JSON, List<Schedule>> mapFunction(@NonNull final List<Channel> channelList) {

        return new Function<JSON, List<Schedule>>() {
            @Override
            public List<Schedule> apply(@NonNull JSON json) throws Exception {

                JSON outerJSON = json.getJSON("channels");

                List<Schedule> list = new ArrayList<>(outerJSON.length());

                for (int i = 0; i < outerJSON.length(); i++) {

                    JSON channelJSON = outerJSON.getJSON(i);

                    // A missing channel id becomes 0. That value must then match a channel whose
                    // id is 0, or findChannel throws.
                    int channelID = channelJSON.getInt("id", 0);

                    JSON scheduleListJSON = channelJSON.getJSON("schedule");

                    for (int j = 0; j < scheduleListJSON.length(); j++) {

                        JSON scheduleJSON = scheduleListJSON.getJSON(j);

                        Schedule schedule = new Schedule(scheduleJSON, channelID, channelList);
                        list.add(schedule);
                    }
                }

                return list;
            }
        };
    }

    @NonNull
    public static Function<JSON, List<Schedule>> mapFunctionV2(@NonNull List<Channel> channelList) {

        return new Function<JSON, List<Schedule>>() {
            @Override
            public List<Schedule> apply(@NonNull JSON json) throws Exception {
                JSON inputJSON = json.getJSON("data");

                List<Schedule> list = new ArrayList<>(inputJSON.length());

                for (int i = 0; i < inputJSON.length(); i++) {

                    JSON nextJSON = inputJSON.getJSON(i);

                    // The channel comes from live_id read on the raw JSON element.
                    // ScheduleItemV2's own live_id field is not used for this.
                    int channelID = nextJSON.getInt("live_id", 0);

                    // The element is turned back into a string so Gson can bind it to
                    // ScheduleItemV2 by field name, for example start_time and end_time.
                    ScheduleItemV2 scheduleItemV2 = gson.fromJson(nextJSON.toString(), ScheduleItemV2.class);


                    Schedule schedule = new Schedule(scheduleItemV2, channelID, channelList);
                    list.add(schedule);
                }

                return list;
            }
        };
    }
    
    /**
     * Reads the channel from channel_id, which has no default here, and delegates to the
     * three-argument JSON constructor.
     */
    private Schedule(JSON json, @NonNull List<Channel> inputChannelList) throws Exception {

        this(json, (json.getInt("channel_id")), inputChannelList );
    }

    private Schedule(ScheduleItemV2 inputScheduleItemV2, int channelID, @NonNull List<Channel> inputChannelList) throws Exception {

        // The duration passed to the base class is end minus start in milliseconds, parsed from
        // the same strings that parseInterval parses again below. For example, 10:00:00Z to
        // 10:30:00Z gives 1800000.
        super(inputScheduleItemV2.id, inputScheduleItemV2.name, inputScheduleItemV2.description, 0, getDuration(inputScheduleItemV2.start_time, inputScheduleItemV2.end_time));

        this.range = parseInterval(inputScheduleItemV2.start_time, inputScheduleItemV2.end_time);
        this.program = inputScheduleItemV2.program;
        this.isCatchupAvailable = false;

        this.channel = this.findChannel(channelID, inputChannelList);

        // V2 slots share the channel's resources object instead of having their own.
        this.resources = this.channel.resources;

    }

    /**
     * On a ParseException the stack trace is printed and any bound not yet parsed stays 0, but an
     * interval is still returned. For example, a parsed start with an unparsed end gives a
     * duration equal to minus the start.
     */
    private static DateService.Interval parseInterval(String inputStartTime, String inputEndTime) {

        long inputStart = 0;
        long inputEnd = 0;

        try {
            synchronized (m_ISO8601Utc) {
                inputStart = m_ISO8601Utc.parse(inputStartTime).getTime();
                inputEnd = m_ISO8601Utc.parse(inputEndTime).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long duration = getDuration(inputStart, inputEnd);

        return new DateService.Interval(inputStart, duration);
    }

    /**
     * A static helper is needed because the duration must be known in the super call, before any
     * instance state exists. It repeats the parsing done in parseInterval.
     */
    private static long getDuration(String inputStartTime, String inputEndTime) {

        long inputStart = 0;
        long inputEnd = 0;

        try {
            synchronized (m_ISO8601Utc) {
                inputStart = m_ISO8601Utc.parse(inputStartTime).getTime();
                inputEnd = m_ISO8601Utc.parse(inputEndTime).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return getDuration(inputStart, inputEnd);
    }

    // Контруктор объекта программы телеканала из списка функции "широкого" представления телеканала
    private Schedule(JSON json, int channelID, @NonNull List<Channel> inputChannelList) throws Exception {
        super(json);
        
        // Here the range comes from DateService.parseInterval on the JSON object itself, not from
        // ISO strings.
        this.range = DateService.parseInterval(json);
        this.program = new Program(json.getJSON("program"));
        // Only this constructor reads catch-up availability. Slots from mapFunctionV2 always
        // report false.
        this.isCatchupAvailable = json.getBoolean("is_catchup_available", false);
        
        this.channel = this.findChannel(channelID, inputChannelList);
    }
    
    /**
     * Linear search by id. When no channel matches it throws with an empty message, and each
     * constructor lets that propagate.
     */
    @NonNull
    private Channel findChannel(int channelID, @NonNull List<Channel> inputChannelList) throws Exception {
        
        for (Channel c : inputChannelList) {
            
            if (c.id == channelID) {
                return c;
            }
        }
        
        throw new Exception("");
    }


    @Override @Nullable
    public String itemTitle() { return title; }

    @Override @Nullable
    public String topBarTitle() { return program.topBarTitle(); }

    /**
     * A plain difference in the same unit as the inputs, milliseconds for Date.getTime values. It
     * does not check that end follows start.
     */
    private static long getDuration(long start, long end) {

        return end - start;
    }

    /**
     * Gson binding target for one V2 schedule entry. The string defaults stay in place when a key
     * is absent. program is bound directly by Gson rather than through Program's JSON constructor.
     */
    public static class ScheduleItemV2 {

        public int id;
        public int live_id;
        public String start_time = "";
        public String end_time = "";
        public String name = "";
        public String description = "";
        public Program program;

    }
}
