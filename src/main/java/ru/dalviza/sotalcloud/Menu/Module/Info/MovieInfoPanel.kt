/*
 * Builds the detail screen for one movie. prepare() refetches the asset with full expansion on an
 * IO thread, then setup() runs on the main thread. setup() fills the ItemInfoView with details,
 * ratings, trailers, cast and tags, and attaches the cover and control panel as child elements.
 * Remote Up and Down keys move focus along the list built by selectionList(). setup() must run
 * before selectionList(), because cover and controls are lateinit and are only assigned there.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.view.KeyEvent
import io.reactivex.Completable
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Module.Player.MoviePlayerSource
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Genre
import ru.dalviza.sotalcloud.api.Person
import ru.dalviza.sotalcloud.api.Resource

/**
 * movie is a var because prepare() replaces it with the fully expanded copy, which play() and
 * setup() then use.
 */
class MovieInfoPanel(context: Context, private var movie: Asset): Panel<ItemInfoView>(context, ItemInfoView(context)) {

    private lateinit var cover: VideoPlayerCover
    /**
     * Each trailer overwrites this field, so it holds only the last trailer added, and only that
     * one appears in the selection list.
     */
    private var trailerElem: TrailerPreview? = null
    private lateinit var controls: ItemInfoControlPanel
    private var app: SotalcloudApplication = context.applicationContext as SotalcloudApplication

    override fun prepare(): Completable {
        return Completable.create { subscriber ->
            GlobalScope.launch(Dispatchers.Main) {
                // On failure the error goes to the subscriber and the coroutine returns, so
                // setup() never runs and movie keeps the asset passed to the constructor.
                // onComplete fires only after setup() has finished.
                movie = try {
                    withContext(Dispatchers.IO) {
                        app.api.getAsset(movie.id, Asset.fullExpansion)
                    }
                } catch (e: Exception) {
                    subscriber.onError(e)
                    return@launch
                }
                setup()
                subscriber.onComplete()

            }
        }
    }

    fun play() {
        // Builds the player source from the current movie, so after prepare() it gets the expanded
        // asset.
        delegate.addModule(ModuleType.Player, ModuleDelegate.StackType.Stack, MoviePlayerSource(movie))
    }

    internal fun setup() {
        setupDetails(movie)
        setupTrailers(movie.getTrailers(), movie.getPoster())
        // A null persons list is treated as empty, which adds no cast elements.
        setupCast(movie.persons ?: listOf())
        setupTags(movie)
        cover = VideoPlayerCover(context, movie)
        cover.setOnPlayListener { play() }
        addChild(cover)
        view.addCover(cover.view)

        controls = ItemInfoControlPanel(context, view.controlPanel, movie)
        addChild(controls)
        view.setType(LocaleService.shared.getCurrentLocale(context).value("menu_movies"))
    }

    private fun setupDetails(asset: Asset) {
        view.titleLabel.text = asset.name
        view.descriptionLabel.text = asset.description
        view.showRating(makeRatingLabel(asset))
    }

    private fun setupTrailers(trailers: List<Resource>, poster: Resource?) {
        for (resource in trailers) {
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

    private fun setupTags(movie: Asset) {
        // setup year and genre view
        val year = movie.year ?: 0
        val genres = movie.genres ?: listOf()

        if (year > 0) {
            val yearElem = TagElement(context)
            yearElem.setText("" + year)
            view.addTag(yearElem.view)
            addChild(yearElem)
        }

        // add separator of year and genres
        if (year > 0 && genres.isNotEmpty()) {
            // For example, year 2010 with no genres shows only "2010", and no year with two genres
            // shows only the two genre tags.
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
     * The order (cover, optional trailer, controls) sets the order that Up and Down step through.
     */
    override fun selectionList(): List<VisualElement<*>>? {
        val list = ArrayList<VisualElement<*>>()
        list.add(cover)
        if (trailerElem != null) {
            list.add(trailerElem!!)
        }
        list.add(controls)
        return list
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base panel gets the first chance at every key, and only keys it leaves unhandled
        // move the selection.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }
        return when(key) {
            RemoteDeviceService.Key.Up -> {
                return selectPrevious()
            }
            RemoteDeviceService.Key.Down -> {
                return selectNext()
            }
            else -> {
                false
            }
        }
    }

    private fun makeRatingLabel(asset: Asset): String {
        val info = mutableListOf<Pair<String, String>>()


        // Values of zero or less are left out. Entries are joined by two spaces, for example
        // "IMDB: 7.5  KINOPOISK: 8". With no entries the label is an empty string.
        if (asset.imdb > 0) {
            info.add(Pair("IMDB", formatRatingValue(asset.imdb)))
        }
        if (asset.kinopoisk > 0) {
            info.add(Pair("KINOPOISK", formatRatingValue(asset.kinopoisk)))
        }
        if (asset.ageLimit > 0) {
            val locale = LocaleService.shared.getCurrentLocale(context)
            info.add(Pair(locale.value("age_rating"), asset.ageLimit.toString() + "+"))
        }
        return info.joinToString("  ") { it.first + ": " + it.second }
    }

    private fun formatRatingValue(v: Double): String {
        // The pattern keeps at most one decimal and drops a zero fraction, so 7.46 gives "7.5" and
        // 8.0 gives "8".
        return DecimalFormat("#.#").format(v)
    }
}
