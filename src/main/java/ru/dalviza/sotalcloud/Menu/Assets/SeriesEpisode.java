/*
 * A single episode of a series: a video asset whose persons, index and title are read from JSON.
 * The index and title come from the nested tv_series_episode object, and that title replaces the
 * one the base class set. The title methods prefix the index when it is present, and subTitle
 * shows the length in minutes.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import ru.dalviza.sotalcloud.Utility.Data.Date.DateService;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class SeriesEpisode extends BaseVideoAsset {
    
    @SerializedName("episode_season_id")
    public Integer episodeSeasonId;
    @SerializedName("episode_index")
    public Integer episodeIndex;
    
    public SeriesEpisode(JSON json) throws Exception {
        super(json);
    
        this.personList = Person.parseList(json.getJSON("persons"));
        
        // A missing index leaves episodeIndex null, and both title methods then show only the
        // title.
        episodeIndex = json.getJSON("tv_series_episode").getInteger("index", null);
        title = json.getJSON("tv_series_episode").getString("title", null);
    }

    @Override @Nullable
    public String itemTitle() { 
        
        if (episodeIndex != null) {
            // For example, index 3 with the title Pilot gives "3. Pilot".
            return (episodeIndex + ". " + title);
        }
        else {
            return (title);
        }
    }

    @Override @Nullable
    public String topBarTitle() {

        if (episodeIndex != null) {

            // For the same episode this gives "E3. Pilot".
            return ("E" + episodeIndex + ". " + title);
        }
        else {

            return (title);
        }
    }

    @Override @Nullable
    public String subTitle() {

        // duration is multiplied by 1000 as a long and then integer-divided by DateService.Minute,
        // so any partial minute is dropped.
        String durationText = this.duration * 1000L / DateService.Minute + " min";

        return (durationText);
    }
}
