/*
 * A video asset for a broadcast program. mapFunction builds it from an outer object by descending
 * into schedule_item and then program. The public no-argument constructor gives an empty
 * placeholder with a zero id and empty strings.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import io.reactivex.functions.Function;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Program extends BaseVideoAsset {

    public boolean isSeries = false;

    static public final Function<JSON, Program> mapFunction = new Function<JSON, Program>() {
        @Override
        public Program apply(@NonNull JSON outerJSON) throws Exception {
            JSON json = outerJSON.getJSON("schedule_item").getJSON("program");
            return new Program(json);
        }
    };

    public Program() {
        super(0, "", "", 0, 0);
    }

    Program(JSON json) throws Exception {
        super(json);
        // is_series defaults to false when absent. Persons are parsed leniently, so bad entries
        // are skipped rather than failing the program.
        isSeries = json.getBoolean("is_series", false);
        this.personList = Person.parseList(json.getJSON("persons"));
    }
}
