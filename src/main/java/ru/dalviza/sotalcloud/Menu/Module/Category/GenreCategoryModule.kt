/*
 * Presents a genre picker and the assets of the chosen genre, with a genre-specific banner above
 * them. prepare loads the category named by categoryExtID on an IO thread and gives its genres to
 * the button panel, or gives the full genre list when there is no such category. When the button
 * panel reports a choice, the module records it, rebuilds the banner, points the asset panel at
 * that genre and, once a title service is known, shows the title as category and genre. Up and
 * Down keys that the base class does not consume move selection between the two panels.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category

import android.content.Context
import android.view.KeyEvent

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Fabric.PanelFabric
import ru.dalviza.sotalcloud.Menu.Module.Module
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.Menu.TopBar.TopBarTitle
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.AppLog
import ru.dalviza.sotalcloud.Utility.Data.DataManager
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService.Key
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.api.Category
import ru.dalviza.sotalcloud.api.CategoryRequest
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Genre
import ru.dalviza.sotalcloud.api.GenreRequest

/**
 * categoryExtID may be null, in which case requestCategory makes no request and the full genre
 * list is offered.
 */
class GenreCategoryModule(context: Context, private val categoryExtID: String?): Module<GenreModuleView>(context, GenreModuleView(context)) {

    var app: SotalcloudApplication
    private val genreButtonPanel: GenreButtonPanel
    private val genreAssetPanel: GenreAssetPanel
    private var category: Category? = null
    private var activeGenre: Genre? = null
    private var titleService: TopBarTitle? = null
    private var genreExtID: Genre? = null
    private var banner: Panel<*>? = null

    init {
        app = context.applicationContext as SotalcloudApplication

        val buttonContainer = view.genreButtonContainer
        val scrollView = view.genreScrollView
        // The anonymous subclass routes every genre choice to this module; genreExtID must be set
        // before createBanner, which reads it with !!.
        genreButtonPanel = object : GenreButtonPanel(context, buttonContainer, scrollView) {
            override fun changeGenre(genre: Genre) {
                genreExtID = genre
                createBanner()
                this@GenreCategoryModule.changeGenre(genre)
            }
        }
        addChild(genreButtonPanel)

        val assetContainer = view.assetContainer
        val isTv = Device.isTV(context)
        genreAssetPanel = GenreAssetPanel(context, assetContainer, isTv)
        addChild(genreAssetPanel)
    }


    private fun createBanner() {
        try {
            val tag = DataManager.createTag("Banner")
            // Example: category "c1" and genre extId "g2" give bannerType "Genre:c1:g2"; a null
            // categoryExtID is written into the string as "null".
            tag.parameterList["bannerType"] = "Genre:$categoryExtID:${genreExtID!!.extId}"

            val fabric = PanelFabric(context)
            val banner = fabric.create(tag, null)
            // The previous genre's banner is replaced, so one banner stands.
            this.banner?.let { removeChild(it); view.bannerContainer.removeView(it.view) }
            this.banner = banner
            addChild(banner)
            // A banner made for a genre is no child of the module when it prepares, so it loads its ads here.
            banner.prepare().subscribe({}, { delegate.showError(it) })

            view.bannerContainer.addView(banner.view)
        } catch (ex: Exception) {
            AppLog.error(ex)
        }
    }

    override fun setStyle(style: StyleService) {
        // The base implementation receives a style with cgrid_margin_top changed to 18.
        super.setStyle(style.change("cgrid_margin_top", 18))
    }

    override fun updateTitle(title: TopBarTitle) {
        // The service is kept so that changeGenre can set the title later; if no genre is active
        // yet, the title is not changed here.
        titleService = title
        if (activeGenre != null) {
            // listOfNotNull drops a missing category name, so the title is "Drama" alone or
            // "Movies / Drama" when a category was loaded.
            titleService!!.setTitle(listOfNotNull(category?.name, activeGenre!!.name).joinToString(" / "))
        } }

    override fun prepare(): Completable {
        return Completable.create {emitter ->
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    doPrepare()
                    emitter.onComplete()
                } catch (ex: Exception) {
                    emitter.tryOnError(ex)
                }
            }
        }
    }

    suspend fun doPrepare() {
        val category = withContext(Dispatchers.IO) { requestCategory(categoryExtID) }
        if (category != null) {
            this.category = category
            // A category with null genres gives the panel an empty list.
            genreButtonPanel.setGenres(category.genres ?: emptyList())
        } else {
            // No category found: offer the full genre list instead
            val genres = withContext(Dispatchers.IO) { app.api.getGenreList(GenreRequest()) }
            genreButtonPanel.setGenres(genres)
        }
    }

    private fun requestCategory(categoryExtId: String?): Category? {
        if (categoryExtId == null) {
            return null
        }

        val request = CategoryRequest(
            Filter.eq(categoryExtId), 0, 0, Category.Expansion(true), null
        )
        val list = app.api.getCategoryList(request)
        // Only the first match is used; an empty result counts as no category and leads to the
        // full genre list.
        return if (list.isNotEmpty()) { list[0] } else { null }
    }

    private fun changeGenre(genre: Genre) {
        // category is still null here when the full genre list was used, so the asset panel gets
        // only the genre.
        genreAssetPanel.setGenre(category, genre)
        activeGenre = genre
        if (titleService != null) {
            titleService!!.setTitle(listOfNotNull(category?.name, activeGenre!!.name).joinToString(" / "))
        }
    }

    override fun updateChildrenState() {
        // do nothing
    }

    override fun selectionList(): List<VisualElement<*>>? {
        val list: MutableList<VisualElement<*>> = ArrayList()
        list.add(genreButtonPanel)
        list.add(genreAssetPanel)
        return list
    }

    override fun handleRemoteKey(key: Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base class gets each key first; only keys it leaves unhandled reach the Up and Down
        // handling, and every other key returns false.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }

        return when (key) {
            Key.Up -> return selectPrevious()
            Key.Down -> return selectNext()
            else -> false
        }
    }
}
