/*
 * Parses a response's devices array into RecordDevice objects that carry only an integer id.
 * mapFunction chains getInfoList and parseList for use as an RxJava mapping step. Unlike
 * Person.parseList, parseList does not catch per element, so one bad device throws and fails the
 * whole mapping.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class RecordDevice extends BaseAsset {
    
    public final int id;

    static public @NonNull Function<JSON, List<RecordDevice>> mapFunction() {

        return new Function<JSON, List<RecordDevice>>() {
            @Override
            public List<RecordDevice> apply(@NonNull JSON json) throws Exception {

                return RecordDevice.parseList(RecordDevice.getInfoList(json));
            }
        };
    }

    @NonNull
    static protected JSON getInfoList(JSON json) throws Exception { return json.getJSON("devices"); }

    @NonNull
    public static List<RecordDevice> parseList(JSON json) throws Exception {
        
        ArrayList<RecordDevice> data = new ArrayList<>(json.length());
        
        for (int i = 0; i < json.length(); i++) {
            JSON deviceJSON = json.getJSON(i);
            data.add(new RecordDevice(deviceJSON));
        }
        
        return data;
    }
    
    public RecordDevice(@NonNull JSON json) throws Exception {
        
        // The id is required here, because no default is given for a missing key.
        this.id = json.getInt("id");
    }
}
