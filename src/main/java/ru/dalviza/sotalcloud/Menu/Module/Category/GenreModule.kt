/*
 * Builds a genre screen from a banner, a row of genre buttons and an asset panel, all added as
 * children in init. prepare first prepares the children, then loads on the main thread the
 * category named by categoryExtID with its genres expanded, on an IO thread. If no category is
 * found it loads the full genre list instead, and the result goes to the button panel. A genre
 * picked in the button panel comes back through changeGenre, which updates the asset panel and,
 * once updateTitle has supplied a title service, the top bar title.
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

class GenreModule(context: Context, private val categoryExtID: String?, private val genreExtID: String): Module<GenreModuleView>(context, GenreModuleView(context)) {
    val app: SotalcloudApplication
    private val genreButtonPanel: GenreButtonPanel
    private val genreAssetPanel: GenreAssetPanel
    /**
     * Set only by changeGenre, so updateTitle can show the current genre name when the title
     * service arrives after a selection.
     */
    private var activeGenre: Genre? = null
    /**
     * Stays null when categoryExtID is null or no category matches; the asset panel then receives
     * a null category.
     */
    private var category: Category? = null
    /**
     * Kept from updateTitle so later genre changes can retitle; until then changeGenre leaves the
     * title alone.
     */
    private var titleService: TopBarTitle? = null

    init {
        app = context.applicationContext as SotalcloudApplication

        // Runs before the panels are built, so the banner is the first child added.
        createBanner()

        // The anonymous subclass routes the button panel's genre selection back to this module's
        // changeGenre.
        genreButtonPanel = object : GenreButtonPanel(context, view.genreButtonContainer, view.genreScrollView) {
            override fun changeGenre(genre: Genre) {
                this@GenreModule.changeGenre(genre)
            }
        }

        addChild(genreButtonPanel)

        genreAssetPanel = GenreAssetPanel(context, view.assetContainer, Device.isTV(context))

        addChild(genreAssetPanel)
    }

    private fun createBanner() {
        // Any failure while building the banner is logged and swallowed, and the module carries on
        // without one.
        try {
            val bannerListInfo = DataManager.createTag("Banner")
            val parameters = bannerListInfo.parameterList
            // For example, categoryExtID "films" and genreExtID "7" give "Genre:films:7", and a
            // null categoryExtID gives "Genre:null:7" through the string template.
            parameters["bannerType"] = "Genre:${categoryExtID}:${genreExtID}"
            val panelFabric = PanelFabric(context)
            val banner = panelFabric.create(bannerListInfo, null)

            addChild(banner)

            view.bannerContainer.addView(banner.view)
        } catch(ex: Exception) {
            AppLog.error(ex)
        }
    }

    override fun setStyle(style: StyleService) {
        // Overrides cgrid_margin_top with 18 before the style reaches the base class and the
        // children.
        super.setStyle(style.change("cgrid_margin_top", 18))
    }

    override fun updateTitle(title: TopBarTitle) {
        titleService = title

        activeGenre?.let {
            title.setTitle(it.name)
        }
    }

    override fun updateChildrenState() {

    }

    override fun prepare(): Completable {
        // The children, the banner among them, are prepared first. The Completable completes only
        // after doPrepare has run to the end on the main thread, so callers see the genre buttons
        // already filled.
        return super.prepare().andThen(Completable.create { emitter ->
            GlobalScope.launch(Dispatchers.Main) {
                // An exception from doPrepare is reported through onError, and the return keeps
                // onComplete from also being called.
                try {
                    doPrepare()
                } catch(ex: Exception) {
                    emitter.onError(ex)
                    return@launch
                }

                emitter.onComplete()
            }
        })
    }

    suspend private fun doPrepare() {
        // The request runs on the IO dispatcher, and execution resumes on the main thread with its
        // result.
        val categoryOrNull = withContext(Dispatchers.IO) {
            requestCategory(categoryExtID)
        }

        val genreList: List<Genre>?

        if(categoryOrNull != null) {
            category = categoryOrNull

            // A category whose genres field is null ends up as an empty button list below.
            genreList = categoryOrNull.genres
        } else {
            // No category found: fall back to the full genre list
            genreList = withContext(Dispatchers.IO) {
                // A GenreRequest built with default arguments is used to fetch the genre list when
                // no category was found.
                GenreRequest()
                        .let {
                            app.api.getGenreList(it)
                        }
            }

        }

        genreButtonPanel.setGenres(genreList ?: listOf())
    }

    /**
     * Asks for categories whose extId equals the given id, with genres expanded, and keeps only
     * the first match; a null id or an empty result gives null.
     */
    private fun requestCategory(categoryExtId: String?): Category? {
        if(categoryExtId != null) {
            val categoryList = app.api.getCategoryList(
                    CategoryRequest(extId = Filter.Factory.eq(categoryExtId),
                            expand = Category.Expansion(
                                    genres = Genre.Expansion()
                            )
                    )
            )

            if (categoryList.isNotEmpty()) {
                return categoryList[0]
            }
        }

        return null
    }

    private fun changeGenre(genre: Genre) {
        activeGenre = genre

        genreAssetPanel.setGenre(category, genre)

        titleService?.setTitle(genre.name)
    }

    /**
     * Returns a new list on each call, with the button panel first and the asset panel second.
     */
    override fun selectionList(): MutableList<VisualElement<*>>? {
        val list = mutableListOf<VisualElement<*>>()

        list.add(genreButtonPanel)
        list.add(genreAssetPanel)

        return list
    }

    override fun handleRemoteKey(key: Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base class gets the first chance at the key; Up and Down reach selectPrevious and
        // selectNext only if it declines them, and every other key returns false.
        if(super.handleRemoteKey(key, keyCode, event)) {
            return true
        }

        when(key) {
            Key.Up -> {
                return selectPrevious()
            }
            Key.Down -> {
                return selectNext()
            }
            else -> {}
        }

        return false
    }

}
