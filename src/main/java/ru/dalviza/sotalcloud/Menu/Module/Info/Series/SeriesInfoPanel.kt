/*
 * Builds the info screen for a series. prepare reloads the series with resource URLs on an IO
 * thread, fetches all of its episodes and attaches them to their seasons, then runs setup on the
 * main thread and completes the Completable. setup fills in the details, trailers, cast, tags,
 * cover, control panel and episode browser. Picking an episode in the browser swaps the cover
 * video and pushes a Player module. setup must run before selectionList or remote key handling,
 * because the lateinit fields are only assigned there.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import io.reactivex.Completable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DecimalFormat
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Info.CastElement
import ru.dalviza.sotalcloud.Menu.Module.Info.ItemInfoControlPanel
import ru.dalviza.sotalcloud.Menu.Module.Info.ItemInfoView
import ru.dalviza.sotalcloud.Menu.Module.Info.TagElement
import ru.dalviza.sotalcloud.Menu.Module.Info.TagSeparator
import ru.dalviza.sotalcloud.Menu.Module.Info.TrailerPreview
import ru.dalviza.sotalcloud.Menu.Module.Info.VideoPlayerCover
import ru.dalviza.sotalcloud.Menu.Module.Player.EpisodePlayerSource
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Person
import ru.dalviza.sotalcloud.api.Resource

/**
 * series is a var because prepare replaces it with the expanded asset fetched from the api.
 */
class SeriesInfoPanel(context: Context, var series: Asset) : Panel<ItemInfoView>(context, ItemInfoView(context)) {
    /**
     * Stays false until the first episode selection, so the first pick keeps the series' own
     * details, and each later pick shows the episode's title, description and rating.
     */
    private var needToUpdateInfo = false

    /**
     * Ends up holding the last trailer preview created, and is null when the series has no
     * trailers.
     */
    private var trailerElem: TrailerPreview? = null
    private lateinit var app: SotalcloudApplication
    /**
     * Reading cover, controls or episodeBrowser before setup has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cover: VideoPlayerCover
    private lateinit var controls: ItemInfoControlPanel

    private lateinit var episodeBrowser: EpisodeBrowser

    init {
        app = context.applicationContext as SotalcloudApplication
    }

    override fun prepare() = Completable.create { emitter ->
        GlobalScope.launch(Dispatchers.Main + CoroutineExceptionHandler { _, e -> emitter.tryOnError(e) }) {
            series = withContext(Dispatchers.IO) {
                app.api.getAsset(series.id,
                        expand = Asset.Expansion(
                                resources = Resource.Expansion(url = true)
                        ))
            }
            // LinkedHashMap keeps the seasons in the order given by seriesSeasons.
            val seasonsLookup = LinkedHashMap<Int, Asset>()
            val episodesLookup = LinkedHashMap<Int, MutableList<Asset>>()

            for (season in series.seriesSeasons.orEmpty()) {
                // Each season gets a fresh empty list, so a season with no loaded episodes ends
                // with an empty list rather than null.
                season.seasonEpisodes = mutableListOf()
                seasonsLookup[season.id] = season
                episodesLookup[season.id] = mutableListOf()
            }

            val episodes = withContext(Dispatchers.IO) {
                app.api.getAssetList(AssetRequest(
                        type = Filter.eq("episode"),
                        seriesId = Filter.eq(series.id),
                        expand = Asset.Expansion(
                                resources = Resource.Expansion(url = true)
                        )
                ))
            }

            // Group the loaded episodes under their seasons
            for (episode in episodes) {
                // Episodes whose season id is not one of the series' seasons are dropped. With
                // seasons 3 and 5, an episode with season id 7 gets null here and is skipped.
                episodesLookup[episode.episodeSeasonId]?.add(episode)
            }

            for (season in seasonsLookup.values) {
                season.seasonEpisodes = episodesLookup[season.id]
            }

            // This runs on the Main dispatcher, so the view work in setup happens on the UI
            // thread.
            setup()
            emitter.onComplete()
        }
    }

    internal fun setup() {
        setupDetails(series)
        setupTrailers(series.getTrailers(), series.getPoster())
        setupCast(series.persons ?: emptyList())
        setupTags(series)
        cover = VideoPlayerCover(context, series)

        // The listener reads episodeBrowser only when clicked, so it may be assigned later in
        // setup. Nothing plays while no episode is selected.
        cover.setOnPlayListener {
            episodeBrowser.selectedEpisode?.let { play(it) }
        }

        addChild(cover)
        view.addCover(cover.view)

        val controlPanel: ViewGroup = view.controlPanel
        controls = ItemInfoControlPanel(context, controlPanel, series)
        addChild(controls)

        episodeBrowser = EpisodeBrowser(context, series)
        addChild(episodeBrowser)
        view.episodeBrowserContainer().addView(episodeBrowser.view)

        episodeBrowser.setOnEpisodeSelectedListener {
            onEpisodeSelected(it)
        }

        view.setType(LocaleService.shared.getCurrentLocale(context).value("menu_series"))
    }

    private fun setupDetails(asset: Asset) {
        view.titleLabel.text = asset.name
        view.descriptionLabel.text = asset.description
        view.showRating(makeRatingLabel(asset))
    }

    private fun setupTrailers(trailers: List<Resource>, poster: Resource?) {
        for (res in trailers) {
            val elem = TrailerPreview(context)
            view.addTrailer(elem.view)
            addChild(elem)
            elem.view.setOnClickListener {
            }
            trailerElem = elem
        }
    }

    private fun setupCast(persons: List<Person>) {
        for (elem in CastElement.parse(context, persons)) {
            view.addCast(elem.view)
            addChild(elem)
        }
    }

    /**
     * With year 2010 and genres A and B, the tags are "2010", a separator, A, B. With a null or
     * zero year, only the genres appear and no separator is added.
     */
    private fun setupTags(movie: Asset) {
        val year = movie.year ?: 0
        val genres = movie.genres ?: emptyList()

        if (year > 0) {
            val elem = TagElement(context)
            elem.setText("" + year)
            view.addTag(elem.view)
            addChild(elem)
        }

        if (year > 0 && genres.isNotEmpty()) {
            val separator = TagSeparator(context)
            view.addTag(separator.view)
            addChild(separator)
        }

        for (genre in genres) {
            val elem = TagElement(context, genre)
            view.addTag(elem.view)
            addChild(elem)
        }
    }

    /**
     * Every selection both changes the cover video and opens the player at once.
     */
    private fun onEpisodeSelected(episode: Asset) {
        cover.changeVideo(episode)
        if (needToUpdateInfo) {
            setupDetails(episode)
        }
        needToUpdateInfo = true

        play(episode)
    }

    fun play(episode: Asset) {
        delegate.addModule(
                ModuleType.Player,
                ModuleDelegate.StackType.Stack,
                EpisodePlayerSource(series, episode)
        )
    }

    /**
     * The list order is the order that Up and Down move through. The trailer is included only when
     * one exists.
     */
    override fun selectionList(): List<VisualElement<*>>? {
        val elements: MutableList<VisualElement<*>> = ArrayList()
        elements.add(cover)
        if (trailerElem != null) {
            elements.add(trailerElem!!)
        }
        elements.add(controls)
        elements.add(episodeBrowser)
        return elements
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base panel gets the first chance at each key. Keys other than Up and Down that it
        // declines return false.
        if (super.handleRemoteKey(key, keyCode, event)) return true
        val handled = when (key) {
            RemoteDeviceService.Key.Up -> selectPrevious()
            RemoteDeviceService.Key.Down -> selectNext()
            else -> false
        }
        return handled
    }

    /**
     * With imdb 8.0, kinopoisk 7.46 and ageLimit 16, this gives "IMDB: 8  KINOPOISK: 7.5  <age
     * label>: 16+". Zero values are left out, so it returns an empty string when all three are
     * zero.
     */
    private fun makeRatingLabel(asset: Asset): String {
        val stats: MutableList<Pair<String, String>> = ArrayList()
        if (asset.imdb > 0) stats.add(Pair("IMDB", formatRatingValue(asset.imdb)))
        if (asset.kinopoisk > 0) stats.add(Pair("KINOPOISK", formatRatingValue(asset.kinopoisk)))
        if (asset.ageLimit > 0) {
            val label = LocaleService.shared.getCurrentLocale(context).value("age_rating")
            stats.add(Pair(label, asset.ageLimit.toString() + "+"))
        }
        return stats.joinToString(separator = "  ") { it.first + ": " + it.second }
    }

    private fun formatRatingValue(v: Double): String {
        // "#.#" keeps at most one decimal and drops a trailing zero. The default-locale symbols
        // decide the decimal separator.
        return DecimalFormat("#.#").format(v)
    }
}
