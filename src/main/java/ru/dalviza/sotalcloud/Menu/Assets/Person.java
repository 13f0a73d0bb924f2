/*
 * Holds one person entry (id, names and role) read from a JSON object, and turns a JSON array of
 * such objects into a list. parseList walks the array by index and hands each element to parse.
 * parse wraps the private constructor, logs any exception and returns null. Null results are
 * dropped, so one malformed entry does not abort the whole list.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Person {

	/**
	 * The JSON constructor never assigns this field, so it stays empty unless it is set directly
	 * or by Gson binding.
	 */
	@SerializedName("ext_id") @NonNull
	public String ext_id = "";
	
	@SerializedName("id")
	public final int id;
	
	@SerializedName("first_name") @NonNull
	public final String firstName;

	@SerializedName("last_name") @NonNull
	public final String secondName;

	@SerializedName("role") @NonNull
	public final String role;

    @NonNull
    public static List<Person> parseList(JSON input) {

		List<Person> list = new ArrayList<>(input.length());
		for (int i = 0; i < input.length(); i++) {
			JSON json = input.getJSON(i);
			try {
				Person person = Person.parse(json);
				if (person != null)
					list.add(person);
			}
			catch (Exception e) {
				AppLog.error(e);
			}
		}
		
		return list;
	}

    @Nullable
	static public Person parse(JSON json) {
        
    	try {
            return new Person(json);
        } catch (Exception e) {
            AppLog.error(e);
            return null;
        }
	}
    
    private Person(JSON json) throws Exception {
    
    	// A missing id falls back to 0. The string reads below are given no default.
    	id = json.getInt("id", 0);
    	firstName = json.getString("first_name");
    	secondName = json.getString("second_name");
    	role = json.getString("role");
    }
}
