/*
 * Remembers and restores the episode of a series the user last reached, storing the text "Episode
 * <id>" under the key "Series <id>" through DataManager. loadEpisode reads that id back, scans
 * every season's episode list for a match, and falls back to the first episode when nothing is
 * stored or the stored id no longer matches any episode.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.dalviza.sotalcloud.Menu.Assets.SeriesEpisode;
import ru.dalviza.sotalcloud.Menu.Assets.SeriesPackage;
import ru.dalviza.sotalcloud.Utility.Data.DataManager;

public class SeriesRequest {

    @NonNull
    private final SeriesPackage series;

    public static SeriesRequest create(@NonNull SeriesPackage series) {
        return new SeriesRequest(series);
    }

    private SeriesRequest(@NonNull SeriesPackage series) {
        this.series = series;
    }

    private void saveEpisode(@NonNull Context context, @NonNull SeriesEpisode episode) {
        DataManager.saveData(context, "Series " + series.id, "Episode " + episode.id);
    }

    @Nullable
    private SeriesEpisode loadEpisode(Context context) {
        Integer episodeId = loadEpisodeId(context);
        if (episodeId == null) {
            return firstEpisode();
        }
        for (SeriesPackage.Season season : series.seasonList) {
            for (SeriesEpisode episode : season.episodeList) {
                if (episode.id == episodeId)
                    return episode;
            }
        }
        return firstEpisode();
    }

    @Nullable
    private Integer loadEpisodeId(Context context) {
        // Reads back the value saveEpisode wrote for this series; a null result means no episode
        // has been saved for it yet.
        String data = DataManager.loadData(context, "Series " + series.id);
        if (data == null) return null;
        // Strips the prefix that saveEpisode adds, so "Episode 12" becomes 12; any other leftover
        // text makes parseInt throw NumberFormatException.
        return Integer.parseInt(data.replace("Episode ", ""));
    }

    @Nullable
    private SeriesEpisode firstEpisode() {
        for (SeriesPackage.Season s : series.seasonList) {
            for (SeriesEpisode e : s.episodeList) {
                return e;
            }
        }
        return null;
    }
}
