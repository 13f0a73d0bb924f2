/*
 * Wraps a SearchPanelView in a Panel, runs asset searches through the application's API, and ties
 * the field's focus and soft keyboard to TV selection. search() reads the typed text and returns
 * the cached list when the text matches the last one searched. Otherwise it fetches movies, series
 * and channels matching the text on the IO dispatcher, then caches both the list and the text.
 */
package ru.dalviza.sotalcloud.Menu.Module.Search

import android.content.Context
import android.view.inputmethod.InputMethodManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Filter

class SearchPanel(context: Context) : Panel<SearchPanelView>(context, SearchPanelView(context)) {
    private var app = (context.applicationContext as SotalcloudApplication)

    private var lastSearchValue: String = ""
    private var searchResult: List<Asset> = mutableListOf()

    suspend fun search(): List<Asset> {
        val searchValue = view.searchValue()
        if (searchValue == lastSearchValue) {
            return searchResult
        }

        // The whole request and network call runs on Dispatchers.IO, so callers may invoke search
        // from the main thread inside a coroutine.
        searchResult = withContext(Dispatchers.IO) {
            val filters = Filter.Factory.either(listOf(
                    "movie", "series", "channel"
            ))
            val request = AssetRequest(
                    id = null,
                    type = filters, genreId = null, match = searchValue,
                    expand = Asset.previewExpansion, favorite = null
            )
            app.api.getAssetList(request)
        }

        // Stored only after getAssetList returns, so if the call throws, both caches keep their
        // old values and the next call with the same text fetches again.
        lastSearchValue = searchValue

        return searchResult
    }

    fun setSearchAction(action: Runnable) {
        view.searchButton().setOnClickListener({
            // Clicks on an empty field are ignored, so the action never runs with blank text.
            if (view.searchValue().isNotEmpty()) {
                action.run()
            }
        })
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        // When the panel gains TV selection, the search field takes focus and the soft keyboard is
        // requested.
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.setFocus(inputMethodManager)
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        // Focus is dropped from the field before the keyboard is hidden, so typing stops when
        // selection leaves the panel.
        view.clearFocus()
        delegate.hideKeyboard()
    }
}
