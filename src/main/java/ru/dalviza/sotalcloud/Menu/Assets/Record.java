/*
 * Models a recording: a video asset tied to a channel, a time interval, a record device and an
 * embedded program, all built from one JSON object. mapListFunction unwraps the schedule array
 * from a response. The constructor then parses each element with its matching Channel, and
 * getChannelID lets a caller read channel_id first to find that channel. State maps the raw
 * integer state code to an enum and throws on unknown codes, so construction fails for them.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.Nullable;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Record extends BaseVideoAsset {
    
    @NonNull public final DateService.Interval time;
    public final int recordDeviceID;
    public final int channelNumber;
    public final boolean isRecursive;
    public final State state;
    @NonNull public final Channel channel;
    @NonNull public final Program program;
    
    static public int getChannelID(JSON json) throws Exception {
        
        return (json.getInt("channel_id"));
    }

    static public Function<JSON, JSON> mapListFunction() {

        return new Function<JSON, JSON>() {
            @Override
            public JSON apply(@NonNull JSON json) throws Exception {

                return json.getJSON("schedule");
            }
        };
    }

    public Record(JSON json, @NonNull Channel channel) throws Exception {
        super(json);
        
        // start_time and duration are multiplied by DateService.Second, so the raw values are
        // treated as seconds and scaled to DateService's unit. For example, a duration of 3600
        // becomes 3600 * Second.
        this.time = DateService.createInterval(json.getLong("start_time") * DateService.Second,
                                               json.getLong("duration") * DateService.Second);
        
        this.recordDeviceID = json.getInt("device_id");
        this.channelNumber = json.getInt("lcn");
        this.isRecursive = json.getBoolean("recur", false);
        this.state = State.get(json.getInt("state"));
        this.channel = channel;
        // The embedded program comes from epg_program. Any exception from Program's constructor
        // propagates, so the whole Record fails with it.
        this.program = new Program(json.getJSON("epg_program"));
    }

    @Override @Nullable
    public String topBarTitle() { return program.topBarTitle(); }

    /**
     * Two records match if they share an id, or if they have the same channel and an equal
     * interval. A Schedule matches when both its program and its range equal this record's program
     * and time. Any other object falls back to the inherited equals.
     */
    public boolean isEquals(Object object) {

        if (object instanceof Record) {
            Record record = (Record) object;

            return (this.id == record.id) || (this.channel.equals(record.channel) && this.time.equals(record.time));
        }
        else if (object instanceof Schedule) {
            Schedule schedule = (Schedule) object;

            return program.equals(schedule.program) && this.time.equals(schedule.range);
        }

        return super.equals(object);
    }

    public enum State {
        Pending(0),
        Scheduled(1),
        Recording(2),
        Finished(3),
        Failed(4),
        Cancelled(5) ;

        @NonNull
        static public State get(int rawValue) throws Exception {

            // Linear search over the six states. A raw value outside 0..5 reaches the throw below.
            for (State state : State.values()) {

                if (state.rawValue() == rawValue) {

                    return state;
                }
            }

            throw new Exception("Unknown record state");
        }

        State(int value) {
            this.value = value;
        }
        
        public int rawValue() { return value; }
        private final int value;
    }
}
