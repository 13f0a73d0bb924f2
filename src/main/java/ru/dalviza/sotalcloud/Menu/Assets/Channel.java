/*
 * Parses the shared video fields, then replaces lcn with "er_lcn", using a null default.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Channel extends BaseVideoAsset {

    Channel(JSON json) throws Exception {
        super(json);
        this.lcn = json.getInteger("er_lcn", null);
    }
}
