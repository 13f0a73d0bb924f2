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

    /**
     * Unlike the banner list, one operator that fails to parse fails the whole list.
     */
    public static @NonNull List<Operator> parseInfoList(JSON X) throws Exception {
        List<Operator> R = new ArrayList<>();
        for(int i = 0;i < X.length();++i) {
            JSON ITM = X.getJSON(i);
            Operator CTY = new Operator(ITM);
            R.add(CTY);
        }
        return R;
    }

    public Operator(JSON X) throws Exception {
        title = X.getString("title", "");

        // Settings come from the platform whose ext_id is "android", and the last one wins if
        // several match. With none, the fields below are read from an empty dictionary.
        JSON PLF = JSON.dictionary();
        JSON PLRS = X.getJSON("platforms");
        for(int i = 0;i < PLRS.length();++i) {
            JSON PTM = PLRS.getJSON(i);
            String extID = PTM.getString("ext_id", "");
            if("android".equalsIgnoreCase(extID)) {
                PLF = PTM;
            }
        }

        icon = PLF.getString("logo_url", "");
        // client_id has no default, unlike logo_url.
        clientID = PLF.getString("client_id");

        extID = X.getString("ext_id");
    }
}
