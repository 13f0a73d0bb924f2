/*
 * Wraps either an org.json object or array, or neither for an empty wrapper, behind one type.
 * Lenient getters return a default or an empty wrapper on any failure, and strict getters throw.
 * Typed getters check which of the two containers is present before delegating to org.json. put
 * and add store Dates as epoch milliseconds, which getDate reads back. equals and hashCode treat
 * every empty or missing container as the same value.
 */
package ru.dalviza.sotalcloud.Utility.Data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {
    @Nullable private JSONObject source;
    @Nullable private JSONArray sourceList;

    /**
     * Leading whitespace is ignored. Text starting with "[" becomes an array wrapper and anything
     * else is parsed as an object. Invalid text throws from org.json.
     */
    public static JSON parse(String jsonText) throws Exception {
        jsonText = jsonText.trim();
        if (jsonText.startsWith("["))
            return new JSON(new JSONArray(jsonText));

        return new JSON(new JSONObject(jsonText));
    }

    public static JSON dictionary() {
        return new JSON(new JSONObject());
    }

    public static JSON array() {
        return new JSON(new JSONArray());
    }

    /**
     * An empty wrapper has length 0.
     */
    public int length() {
        if (source != null)
            return source.length();
        if (sourceList != null)
            return sourceList.length();

        return 0;
    }

    /**
     * Reads the value as a string and reparses it, which works for nested objects and arrays. Any
     * failure returns an empty wrapper, including a missing key, a wrapper that is not an object
     * (the NullPointerException is caught), or a scalar such as 5, whose text "5" is not a valid
     * object.
     */
    @NonNull
    public JSON getJSON(String key) {
        try {
            return JSON.parse(source.getString(key));
        } catch (Exception e) {
            return new JSON();
        }
    }

    /**
     * Unlike getJSON, this wraps the nested array itself rather than a reparsed copy, so later
     * edits through the wrapper affect the parent; returns null on any failure.
     */
    @Nullable
    private JSON getJSONArray(String key) {
        if (source == null)
            return null;

        try {
            return new JSON(source.getJSONArray(key));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private JSON getJSONObject(String key) {
        if (source == null)
            return null;

        try {
            return new JSON(source.getJSONObject(key));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Index form of getJSON, with the same reparse and empty-wrapper fallback.
     */
    @NonNull
    public JSON getJSON(int index) {
        try {
            return JSON.parse(sourceList.getString(index));
        } catch (Exception e) {
            return new JSON();
        }
    }

    @Nullable
    private JSON getJSONArray(int index) {
        if (sourceList == null)
            return null;

        try {
            return new JSON(sourceList.getJSONArray(index));
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private JSON getJSONObject(int index) {
        if (sourceList == null)
            return null;

        try {
            return new JSON(sourceList.getJSONObject(index));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a snapshot list of keys, or an empty list for an array or empty wrapper.
     */
    public Iterable<String> keyList() {
        if (source == null)
            return new ArrayList<>();

        ArrayList<String> keyList = new ArrayList<>();
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext())
            keyList.add(iterator.next());

        return keyList;
    }

    /**
     * Throws both when the wrapper is not an object and, through org.json, when the key is
     * missing.
     */
    public Object get(String keyPath) throws Exception {
        if (source == null)
            throw new Exception("No value for " + keyPath);

        return source.get(keyPath);
    }

    public Object get(String keyPath, Object defValue) {
        if (source == null)
            return defValue;

        try {
            return source.get(keyPath);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * org.json converts numeric values and numeric strings, so "42" reads as 42; anything else
     * falls back to defValue.
     */
    public int getInt(String keyPath, int defValue) {
        if (source == null)
            return defValue;

        try {
            return source.getInt(keyPath);
        } catch (Exception e) {
            return defValue;
        }
    }

    public int getInt(int index, int defValue) {
        if (sourceList == null)
            return defValue;

        try {
            return sourceList.getInt(index);
        } catch (Exception e) {
            return defValue;
        }
    }

    public int getInt(String keyPath) throws Exception {
        if (source == null)
            throw new Exception("No value for " + keyPath);

        return source.getInt(keyPath);
    }

    public int getInt(int index) throws Exception {
        if (sourceList == null)
            throw new Exception("No value by index " + index);

        return sourceList.getInt(index);
    }

    /**
     * Boxed variant, so the default may be null to signal absence.
     */
    public Integer getInteger(String keyPath, Integer defValue) {
        if (source == null)
            return defValue;

        try {
            return source.getInt(keyPath);
        } catch (Exception e) {
            return defValue;
        }
    }

    public Integer getInteger(int index, Integer defValue) {
        if (sourceList == null)
            return defValue;

        try {
            return sourceList.getInt(index);
        } catch (Exception e) {
            return defValue;
        }
    }

    public long getLong(String keyPath) throws Exception {
        if (source == null)
            throw new Exception("No value for " + keyPath);

        return source.getLong(keyPath);
    }

    public long getLong(String keyPath, long defValue) {
        if (source == null)
            return defValue;

        try {
            return source.getLong(keyPath);
        } catch (Exception e) {
            return defValue;
        }
    }

    public boolean getBoolean(String keyPath, boolean defValue) {
        if (source == null)
            return defValue;

        try {
            return source.getBoolean(keyPath);
        } catch (Exception e) {
            return defValue;
        }
    }

    public String getString(String keyPath, String defValue) {
        if (source == null)
            return defValue;

        try {
            return source.getString(keyPath);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Checks presence up front so a missing key gives this message; org.json renders non-string
     * values as text.
     */
    public String getString(String keyPath) throws Exception {
        if (source == null || !source.has(keyPath))
            throw new Exception("No value for " + keyPath);

        return source.getString(keyPath);
    }

    /**
     * anotherPath is read only when keyPath is absent; if neither exists, org.json throws for
     * anotherPath.
     */
    public String getStringOrAnotherString(String keyPath, String anotherPath) throws Exception {
        if (source == null)
            throw new Exception("No value for " + keyPath);

        if (!source.has(keyPath))
            return source.getString(anotherPath);

        return source.getString(keyPath);
    }

    public String getString(int index) throws Exception {
        if (sourceList == null)
            throw new Exception("No value by index " + index);

        return sourceList.getString(index);
    }

    /**
     * A missing key returns defValue, while a present but non-numeric value reads as 0 and gives
     * the epoch date.
     */
    public Date getDate(String key, Date defValue) {
        if (source == null || !source.has(key))
            return defValue;

        long time = getLong(key, 0);
        return new Date(time);
    }

    /**
     * A key holding an explicit JSON null counts as absent.
     */
    public boolean has(String key) {
        if (source == null)
            return false;

        return source.has(key) && !source.isNull(key);
    }

    /**
     * Ignored on array wrappers. Failures from org.json, such as a NaN number, are printed and
     * swallowed.
     */
    public void put(String key, Object value) {
        if (source == null)
            return;

        try {
            if (value instanceof Date)
                source.put(key, ((Date)value).getTime());
            else
                source.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Array counterpart of put, with the same Date conversion; ignored on object wrappers.
     */
    public void add(Object value) {
        if (sourceList == null)
            return;

        try {
            if (value instanceof Date)
                sourceList.put(((Date)value).getTime());
            else
                sourceList.put(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty wrapper with both containers null; the lenient getters return their fallbacks.
     */
    private JSON() { }

    public JSON(@NonNull JSONObject source) {
        this.source = source;
    }

    private JSON(@NonNull JSONArray source) {
        sourceList = source;
    }

    /**
     * Against another wrapper, both containers are compared, with empty and null treated as equal,
     * so JSON.dictionary() equals JSON.array(). A bare JSONObject or JSONArray is compared with
     * the matching container.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof JSON)
            return equalJSON(((JSON)o).source) && equalJSON(((JSON)o).sourceList);
        if (o instanceof JSONObject)
            return equalJSON((JSONObject)o);
        if (o instanceof JSONArray)
            return equalJSON((JSONArray)o);

        return false;
    }

    /**
     * Two empty or missing objects are equal; otherwise sizes must match and every value must be
     * equal under its own equals.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean equalJSON(JSONObject o) {
        if ((source == null || source.length() == 0) && (o == null || o.length() == 0))
            return true;

        // only one side is missing while the other has content
        if (source == null || o == null)
            return false;

        if (source.length() != o.length())
            return false;

        // With equal sizes, checking this side's keys is enough; a key missing from o makes o.get
        // throw, which returns false.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            try {
                if (!source.get(key).equals(o.get(key)))
                    return false;
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Element-by-element counterpart for arrays, where order matters.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean equalJSON(JSONArray o) {
        if ((sourceList == null || sourceList.length() == 0) && (o == null || o.length() == 0))
            return true;

        // only one side is missing while the other has content
        if (sourceList == null || o == null)
            return false;

        if (sourceList.length() != o.length())
            return false;

        for (int i = 0; i < sourceList.length(); i++) {
            try {
                if (!sourceList.get(i).equals(o.get(i)))
                    return false;
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * For the object {a:1}, the hash is "a".hashCode() ^ 1 = 97 ^ 1 = 96.
     */
    @Override
    public int hashCode() {
        // Entry order does not affect the hash, and every empty wrapper hashes to 0, as in equals.
        int hash = 0;
        if (source != null) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                hash += key.hashCode() ^ Objects.hashCode(source.opt(key));
            }
        }
        if (sourceList != null) {
            // Array elements are folded in order with a multiplier of 31, so reordering them
            // changes the hash.
            for (int i = 0; i < sourceList.length(); i++)
                hash = 31 * hash + Objects.hashCode(sourceList.opt(i));
        }

        return hash;
    }

    /**
     * An empty wrapper prints as "", which parse cannot read back.
     */
    @Override
    public String toString() {
        if (source != null)
            return source.toString();
        if (sourceList != null)
            return sourceList.toString();

        return "";
    }
}
