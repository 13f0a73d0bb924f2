/*
 * A series asset that owns its seasons and loads their episodes asynchronously. The constructor
 * parses persons and the tv_series_seasons array, where each Season keeps the episode ids listed
 * for it, and sorts the seasons by index. loadEpisodesRequest fetches episodes through
 * AssetRequest, either with one V2 request per season or with one request for all collected
 * episode ids. Each Season's updateSeriesInfo then fills and sorts its episodeList. episodeBefore
 * and episodeAfter walk seasons and episodes in that sorted order, so they find nothing until
 * loading has filled the lists.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.completable.CompletableConcatArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.dalviza.sotalcloud.AppDecisionConfig;
import ru.dalviza.sotalcloud.Net.AssetRequest;
import ru.dalviza.sotalcloud.Utility.Data.JSON;

public class SeriesPackage extends BaseVideoAsset {
    
    @SerializedName("series_seasons")
    public List<Season> seasonList;
    
    /**
     * A non-static inner class, so each Season holds a reference to its enclosing SeriesPackage.
     */
    public class Season {
        
        @SerializedName("id")
        public final int id;
        @SerializedName("season_index")
        public final int index;
        @SerializedName("name") @NonNull
        public final String title;
        public List<SeriesEpisode> episodeList = new ArrayList<>();

        /**
         * Holds the ids of episodes not yet matched. updateSeriesInfo removes each id it matches,
         * so a later call on the same season accepts only episodes that are still unmatched.
         */
        private final List<Integer> episodeIDList = new ArrayList<>();
        String season;
        String ext_id;
        String status;
        String update_time;
        String create_time;
        String epg_last_sync_time;

        Season(JSON json) throws Exception {
            
            this.id = json.getInt("id");
            this.index = json.getInt("index");
            this.title = json.getString("title");

            JSON episodesJSON = json.getJSON("episodes");

            for (int i = 0; i < episodesJSON.length(); i++) {

                // Episodes are stored only as integer ids here. The episode objects arrive later
                // through updateSeriesInfo.
                Integer id = episodesJSON.getInt(i);
                this.episodeIDList.add(id);
            }
        }

        /**
         * Replaces episodeList on every call. Under the V2 flag every input episode is taken,
         * because that request already filtered by season id. Otherwise only episodes whose id is
         * listed for this season are kept, so one combined result can be offered to all seasons.
         * For example, ids [11, 12] with input episodes 12, 13, 11 keep 12 and 11, which are then
         * sorted by index.
         */
        public void updateSeriesInfo(List<SeriesEpisode> inputList) {

            this.episodeList = new ArrayList<>();

            for (SeriesEpisode series : inputList) {

                if (AppDecisionConfig.useApiV2InAssetRequest) {

                    this.episodeList.add(series);
                }
                else {

                    int indexID = episodeIDList.indexOf(series.id);

                    if (indexID >= 0) {

                        this.episodeList.add(series);
                        episodeIDList.remove(indexID);
                    }
                }
            }

            // Sorting by episodeIndex makes the list order follow the episode index rather than
            // the response order.
            Collections.sort(this.episodeList, new Comparator<SeriesEpisode>() {
                @Override
                public int compare(SeriesEpisode o1, SeriesEpisode o2) {

                    return o1.episodeIndex.compareTo(o2.episodeIndex);
                }
            });

        }
    }
    
    public SeriesPackage(JSON json) throws Exception {
        super(json);
    
        this.extid = json.getString("extid");
        this.personList = Person.parseList(json.getJSON("persons"));
        
        JSON seasonListJSON = json.getJSON("tv_series_seasons");
        this.seasonList = new ArrayList<>(seasonListJSON.length());
        
        for (int i = 0; i < seasonListJSON.length(); i++) {
            
            Season season = new Season(seasonListJSON.getJSON(i));
            this.seasonList.add(season);
        }
        
        // Seasons are ordered by ascending index, which fixes the order that episodeBefore and
        // episodeAfter traverse.
        Collections.sort(this.seasonList, new Comparator<Season>() {
            @Override
            public int compare(Season o1, Season o2) {
                
                return Integer.valueOf(o1.index).compareTo(o2.index);
            }
        });
    }

    @NonNull
    public Completable loadEpisodesRequestV2() {

        if (seasonList.size() == 0) {

            Completable.complete();
        }

        // One slot per season: the request for season i is stored in slot i.
        CompletableSource observableArray[] = new CompletableSource[seasonList.size()];

        for (int i = 0; i < seasonList.size(); i++) {

            Season season = seasonList.get(i);

            List<Integer> idList = new ArrayList<>();
            idList.add(season.id);

            if (idList.size() == 0) {
                continue;
            }

            // Each request filters by the season's id with no result limit. The response is
            // narrowed through AssetRequest.filterFunction to SeriesEpisode items.
            Single<List<SeriesEpisode>> single = AssetRequest
                    .load()
                    .useV2(true)
                    .idListType("&season.id")
                    .idList(idList)
                    .limit(null)
                    .getThreadRequest()
                    .map(AssetRequest.filterFunction(SeriesEpisode.class));

            Completable observable = single.flatMapCompletable(
                    new Function<List<SeriesEpisode>, CompletableSource>() {
                        @Override
                        public CompletableSource apply(@NonNull List<SeriesEpisode> episodeList) throws Exception {

                            // The loop's season variable is effectively final within each pass, so
                            // each callback updates its own season.
                            season.updateSeriesInfo(episodeList);

                            return Completable.complete();
                        }
                    }).observeOn(AndroidSchedulers.mainThread());

            observableArray[i] = observable;

        }

        // CompletableConcatArray subscribes the sources one after another. Seasons therefore load
        // in sequence, and the first error fails the whole Completable.
        return new CompletableConcatArray(observableArray);

    }


    
    /**
     * Under the V2 flag this delegates to loadEpisodesRequestV2. Otherwise it gathers every
     * season's episode ids into one request, using the season id when a season's id list is null.
     */
    public @NonNull Completable loadEpisodesRequest() {

	    if (AppDecisionConfig.useApiV2InAssetRequest) {

            return this.loadEpisodesRequestV2();
        }

        List<Integer> idList = new ArrayList<>();
        
        for (Season season : this.seasonList) {

            if (season.episodeIDList != null) {

                idList.addAll(season.episodeIDList);
            }
            else {

                idList.add(season.id);
            }
        }
        
        // With no ids there is nothing to fetch, so it completes at once.
        if (idList.size() == 0) {

            return (Completable.complete());
        }
        
        Single<List<SeriesEpisode>> single = AssetRequest
                                                .load()
                                                .idList(idList)
                                                .limit(null)
                                                .getThreadRequest()
                                                .map(AssetRequest.filterFunction(SeriesEpisode.class));
        
        return (
                single.flatMapCompletable(
                        new Function<List<SeriesEpisode>, CompletableSource>() {
                            @Override
                            public CompletableSource apply(@NonNull List<SeriesEpisode> episodeList) throws Exception {

                                // The same combined result is offered to every season, and each
                                // season keeps only its own ids.
                                for (Season season : SeriesPackage.this.seasonList) {

                                    season.updateSeriesInfo(episodeList);
                                }

                                return Completable.complete();
                            }
                        }).observeOn(AndroidSchedulers.mainThread())
              );
    }
    
    /**
     * Returns the episode just before the given one, matched by id, even across a season boundary.
     * The first episode overall, or an episode not found, yields null. For example, with season 1
     * holding [a, b] and season 2 holding [c], the episode before c is b.
     */
    @Nullable
    public SeriesEpisode episodeBefore(@NonNull SeriesEpisode inputEpisode) {
        
        SeriesEpisode last = null;

        for (Season season : this.seasonList) {

            for (SeriesEpisode episode : season.episodeList) {
                
                if (inputEpisode.id == episode.id) {

                    return last;
                }
                
                last = episode;
            }
        }

        return null;
    }

    /**
     * Mirrors episodeBefore: after a match, the next episode visited is returned, even if it is in
     * the next season. The last episode, or one not found, yields null.
     */
    @Nullable
    public SeriesEpisode episodeAfter(@NonNull SeriesEpisode inputEpisode) {
        
        boolean nextEpisode = false;

        for (Season season : this.seasonList) {

            for (SeriesEpisode episode : season.episodeList) {
                
                if (nextEpisode) {

                    return episode;
                }
                
                if (inputEpisode.id == episode.id) {

                    nextEpisode = true;
                }
            }
        }

        return null;
    }
    
}
