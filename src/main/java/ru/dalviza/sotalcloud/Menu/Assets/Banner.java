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

    /**
     * Items that fail to parse are logged and skipped, so the list can be shorter than the input
     * array.
     */
    public static @NonNull List<Banner> parseList(JSON X) {
        List<Banner> R = new ArrayList<>(X.length());
        for(int i = 0;i < X.length();++i) {
            try {
                JSON ITM = X.getJSON(i);
                R.add(new Banner(ITM));
            }
            catch(Exception e) {
                AppLog.error(e);
            }
        }
        return R;
    }

    public Banner(JSON X) throws Exception {
        this.id = X.getInt("id");
        this.link = X.getString("url");
        this.name = X.getString("name");
        // Only the first entry of pictures is used as the picture link.
        this.pictureLink = X.getJSON("pictures").getJSON(0).getString("url");
    }
}
