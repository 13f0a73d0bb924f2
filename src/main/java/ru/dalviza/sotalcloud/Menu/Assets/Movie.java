/*
 * Parses the shared video fields, then adds the person list read from "persons".
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class Movie extends BaseVideoAsset {
    public Movie(JSON json) throws Exception {
        super(json);
        this.personList = Person.parseList(json.getJSON("persons"));
    }
}
