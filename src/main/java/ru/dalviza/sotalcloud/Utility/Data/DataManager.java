/*
 * Helpers for app data: loading raw resource text, parsing property lists, and storing string
 * pairs in one private SharedPreferences file. The XML parser walks a compiled resource with a
 * stack of open tags and builds an XMLTag tree of names, attributes and children. Text content is
 * ignored. The tree's top-level children are returned. XMLTag can deep-copy itself and copy its
 * attributes to other tags, minus any excluded names.
 */
package ru.dalviza.sotalcloud.Utility.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import xmlwise.Plist;

public class DataManager {
    /**
     * Mutable node of the parsed tree; attribute values are kept as strings.
     */
    public static class XMLTag {
        @NonNull public final String name;
        @NonNull public final Map<String, String> parameterList = new HashMap<>();
        @NonNull public final List<XMLTag> children = new ArrayList<>();

        XMLTag(@NonNull String name) {
            this.name = name;
        }

        /**
         * Deep copy: attribute maps and every descendant are new objects, so editing the copy
         * never changes the source tree.
         */
        public XMLTag copy() {
            XMLTag newTag = new XMLTag(name);
            for (String key : parameterList.keySet())
                newTag.parameterList.put(key, parameterList.get(key));

            for (XMLTag child : children)
                newTag.children.add(child.copy());

            return newTag;
        }

        /**
         * Copies every attribute not in the excluded names, overwriting any existing value in the
         * target with the same key.
         */
        public void copyParametersTo(XMLTag tag, String... excluded) {
            for (String key : parameterList.keySet()) {
                if (Arrays.listContains(excluded, key))
                    continue;

                String value = parameterList.get(key);
                tag.parameterList.put(key, value);
            }
        }

        /**
         * Same as the single-tag form, with each copied attribute written to every tag in the
         * list.
         */
        public void copyParametersTo(List<XMLTag> tags, String... excluded) {
            for (String key : parameterList.keySet()) {
                if (Arrays.listContains(excluded, key))
                    continue;

                String value = parameterList.get(key);
                for (XMLTag tag : tags)
                    tag.parameterList.put(key, value);
            }
        }
    }

    public static XMLTag createTag(String name) {
        return new XMLTag(name);
    }

    /**
     * Reads the whole resource as text.
     */
    public static String loadRaw(Context context, int id) throws Exception {
        InputStream inputStream = context.getResources().openRawResource(id);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line terminators, so the lines are joined with no separators between
        // them.
        while ((line = bufferedReader.readLine()) != null)
            sb.append(line);

        bufferedReader.close();
        return sb.toString();
    }

    /**
     * The cast throws ClassCastException when the plist root is not a dictionary.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parsePlist(String xml) throws Exception {
        return (Map<String, Object>)Plist.fromXml(xml);
    }

    /**
     * Merges nested dictionaries into one flat map: {a:1, b:{c:2}} becomes {a:1, c:2}. The key of
     * a nested dictionary is dropped, a later duplicate key overwrites an earlier one, and arrays
     * are kept as single values.
     */
    @SuppressWarnings("unchecked")
    public static void flattenPlist(Map<String, Object> plist, Map<String, Object> result) {
        for (String key : plist.keySet()) {
            Object object = plist.get(key);
            if (object instanceof Map)
                flattenPlist((Map<String, Object>)object, result);
            else {
                result.put(key, object);
            }
        }
    }

    /**
     * Builds the tag tree in one pass. START_TAG attaches the new tag to the tag on top of the
     * stack and pushes it; END_TAG pops it. Other events, such as text, are skipped. The root
     * element itself is not returned, only its children.
     */
    public static List<XMLTag> parse(Context context, int id) throws Exception {
        List<XMLTag> tagStack = new ArrayList<>();
        XMLTag rootTag = null;

        XmlResourceParser parser = context.getResources().getXml(id);
        try {
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    XMLTag newTag = createTag(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        newTag.parameterList.put(parser.getAttributeName(i), parser.getAttributeValue(i));

                    // With an empty stack, the tag is the document root.
                    if (tagStack.size() == 0)
                        rootTag = newTag;
                    else
                        tagStack.get(tagStack.size() - 1).children.add(newTag);

                    tagStack.add(newTag);
                    break;
                case XmlPullParser.END_TAG:
                    // The size check keeps a stray end tag from popping an empty list.
                    if (tagStack.size() > 0)
                        tagStack.remove(tagStack.size() - 1);

                    break;
            }

            // The event type is read again at the top of the loop, so advancing here moves the
            // walk forward; the parser is closed in finally even if parsing throws.
            parser.next();
        }
        } finally {
            parser.close();
        }
        // A document with no elements leaves rootTag null and is reported as an error.
        if (rootTag == null)
            throw new Exception("Empty xml file");

        return rootTag.children;
    }

    /**
     * One preferences file shared by saveData, clearData and loadData.
     */
    static String SharedPreferencesName = "Datacom.wifilive.tv";

    /**
     * Arguments are key/value pairs: ("a", "1", "b") stores a = "1", and the unpaired trailing "b"
     * is ignored.
     */
    public static void saveData(@NonNull Context context, @NonNull String... data){
        SharedPreferences.Editor pref = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE).edit();

        for (int i = 0; i + 1 < data.length; i += 2)
            pref.putString(data[i], data[i + 1]);

        // apply commits the edits in memory at once and writes to disk in the background.
        pref.apply();
    }

    public static void clearData(@NonNull Context context, @NonNull String... names) {
        SharedPreferences.Editor pref = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE).edit();

        for (String name : names)
            pref.remove(name);

        pref.apply();
    }

    /**
     * Returns null when the key was never saved or has been cleared.
     */
    @Nullable
    public static String loadData(Context context, String name) {
        SharedPreferences pref = context.getSharedPreferences(SharedPreferencesName, Context.MODE_PRIVATE);
        return pref.getString(name, null);
    }
}
