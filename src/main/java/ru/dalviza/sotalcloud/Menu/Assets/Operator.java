/*
 * Operator entry parsed from a JSON object. For each operator, the constructor picks the platform
 * entry whose ext_id is "android" and reads the icon and client id from it. When no entry matches,
 * an empty dictionary is used, so the icon falls back to "" while client_id is read with no
 * fallback. parseInfoList lets the first failing operator abort the whole list.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Operator {
    public @NonNull
    final String title;
    public @NonNull final String extID;
    public @NonNull final String icon;
    public @NonNull final String clientID;

    public static @NonNull List<Operator> parseInfoList(JSON input) throws Exception {
        List<Operator> list = new ArrayList<>();
        for(int i = 0;i < input.length();++i) {
            JSON item = input.getJSON(i);
            Operator operator = new Operator(item);
            list.add(operator);
        }
        return list;
    }

    public Operator(JSON input) throws Exception {
        title = input.getString("title", "");

        JSON platform = JSON.dictionary();
        JSON platformList = input.getJSON("platforms");
        // Every platform is scanned, so when several are "android" the last one wins. The ext_id
        // comparison ignores case.
        for(int i = 0;i < platformList.length();++i) {
            JSON platformJson = platformList.getJSON(i);
            String extID = platformJson.getString("ext_id", "");
            if("android".equalsIgnoreCase(extID)) {
                platform = platformJson;
            }
        }

        icon = platform.getString("logo_url", "");
        // Unlike logo_url, this read has no default.
        clientID = platform.getString("client_id");

        extID = input.getString("ext_id");
    }
}
