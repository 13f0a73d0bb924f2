/*
 * Holds a banner's id, link, name and first picture link. parseList builds the list one entry at a
 * time and logs and skips any entry whose constructor throws, so one malformed banner does not
 * lose the others.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.dalviza.sotalcloud.Utility.AppLog;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Banner extends BaseAsset {
    public final int id;
    @NonNull
    public final String name;
    @NonNull
    public final String link;
    @NonNull
    public final String pictureLink;

    public static @NonNull List<Banner> parseList(JSON input) {
        // The capacity is sized to the input, but the result can be shorter because failed entries
        // are dropped.
        List<Banner> list = new ArrayList<>(input.length());
        for(int i = 0;i < input.length();++i) {
            try {
                JSON item = input.getJSON(i);
                list.add(new Banner(item));
            }
            catch(Exception e) {
                AppLog.error(e);
            }
        }
        return list;
    }

    public Banner(JSON input) throws Exception {
        this.id = input.getInt("id");
        this.link = input.getString("url");
        this.name = input.getString("name");
        // Only element 0 of "pictures" is read. If that lookup throws, parseList logs the error
        // and leaves the banner out.
        this.pictureLink = input.getJSON("pictures").getJSON(0).getString("url");
    }
}
