/*
 * Shows a paged grid of movie and series assets for one genre, optionally narrowed to a category,
 * loaded through the application's API. setGenre cancels any running load, blocks the screen,
 * clears the adapter and fetches the first page; scrolling to within 25 items of the end calls
 * loadMore, which appends the next page. Both loads share the one loader Job, so no two loads run
 * side by side. Remote keys move a Selection (x, y) over the grid, which is mapped to an adapter
 * index by orientation before the cell is selected and scrolled into view; Center opens an info
 * module for a movie or series.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.View.ViewContainer
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.AssetRequest
import ru.dalviza.sotalcloud.api.Category
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Genre
import ru.dalviza.sotalcloud.api.Resource
import ru.dalviza.sotalcloud.api.Sorter

class GenreAssetPanel(context: Context, view: ViewContainer, leanback: Boolean) :
    VisualElement<ViewContainer>(context, view) {
    private lateinit var app: SotalcloudApplication
    private lateinit var grid: androidx.recyclerview.widget.RecyclerView
    internal lateinit var gridContent: GenreAssetPanelAdapter

    internal var category: Category? = null
    internal var genre: Genre? = null

    internal var selection = Selection(0, 0)
    private lateinit var gridLayoutManager: androidx.recyclerview.widget.GridLayoutManager

    class VerticalLayoutManager(ctx: Context, private var itemWidth: Int) :
        androidx.recyclerview.widget.GridLayoutManager(ctx, 1, RecyclerView.VERTICAL, false) {
        override fun onLayoutChildren(
            recycler: androidx.recyclerview.widget.RecyclerView.Recycler?,
            state: androidx.recyclerview.widget.RecyclerView.State?
        ) {
            // Columns come from the measured row width over one item's width, rounded. For
            // example, a width of 1080 with items 300 wide gives 3.6, so 4 columns; spanCount is
            // only reassigned when this number changes.
            var columns = Math.round(width.toFloat() / itemWidth.toFloat())
            if (spanCount != columns) {
                spanCount = columns
                Log.d("GenreAssetPanel", "set spanCount to $spanCount")
            }
            super.onLayoutChildren(recycler, state)
        }
    }

    /**
     * Two rows that scroll sideways; the extra layout space of 960 pixels keeps items beyond the
     * visible edge laid out ahead of scrolling.
     */
    class HorizontalLayoutManager(ctx: Context) :
        androidx.recyclerview.widget.GridLayoutManager(ctx, 2, RecyclerView.HORIZONTAL, false) {
        override fun getExtraLayoutSpace(state: androidx.recyclerview.widget.RecyclerView.State?): Int {
            return 480 * 2
        }
    }


    init {
        app = context.applicationContext as SotalcloudApplication

        grid = androidx.recyclerview.widget.RecyclerView(context)
        grid.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        grid.isNestedScrollingEnabled = false
        // Keeps up to 100 detached item views cached, so scrolling back does not rebind them.
        grid.setItemViewCacheSize(4 * 25)
        view.addView(grid)

        // initilize grid
        gridContent = GenreAssetPanelAdapter { view -> onClicked(view) }
        grid.adapter = gridContent

        // The leanback flag picks the layout: two horizontal rows, or a vertical grid whose column
        // count follows the item width.
        if (leanback) {
            gridLayoutManager = HorizontalLayoutManager(context)
        } else {
            // measure image item width to set correct column count
            val sampleHolder = gridContent.onCreateViewHolder(FrameLayout(context), 0)
            sampleHolder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST)
            )
            val itemWidth = sampleHolder.itemView.measuredWidth
            gridLayoutManager = VerticalLayoutManager(context, itemWidth)
        }
        grid.layoutManager = gridLayoutManager
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {}
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                // A callback with zero movement on both axes does not count as a scroll.
                if (dx != 0 || dy != 0) {
                    onScrolled()
                }
            }
        })
    }

    /**
     * Starts as a job with an empty body, so the field always holds a Job that setGenre and
     * loadMore can check and cancel.
     */
    private var loader: Job = GlobalScope.launch {}

    companion object {
        const val pageSize = 50
    }

    /**
     * The screen is blocked before the first page is requested and unblocked once that page is
     * handled; the selection and adapter are reset first so stale items never mix with the new
     * genre.
     */
    fun setGenre(category: Category?, genre: Genre) {
        this.category = category
        this.genre = genre
        if (loader.isActive) {
            loader.cancel()
        }
        loader = GlobalScope.launch(Dispatchers.Main) {
            delegate.blockScreen()
            try {
                selection = Selection(0, 0)
                gridContent.clear()
                // The request is synchronous, so it runs on the IO dispatcher while appending
                // happens back on Main.
                val data: List<Asset> = withContext(Dispatchers.IO) {
                    requestPage(category, genre, 0, pageSize)
                }
                gridContent.append(data)
                Log.d("LeanbackAssetPanel", "loaded initial data n:${data.size}")
            } catch (e: Exception) {
                Log.e("LeanbackAssetPanel", "initial data not loaded", e)
            } finally {
                // A load cancelled by the next setGenre leaves the block to that load.
                if (isActive) delegate.unblockScreen()
            }
        }
    }

    private fun onClicked(view: View) {
        // The clicked view is resolved to its adapter position; when the adapter has no asset
        // there, nothing happens.
        val position = grid.getChildAdapterPosition(view)
        val asset = gridContent.get(position) ?: return
        // Only the types movie and series open a module, pushed onto the stack with the asset; any
        // other type is ignored.
        when (asset.type) {
            "movie" -> delegate.addModule(ModuleType.MovieInfo, ModuleDelegate.StackType.Stack, asset)
            "series" -> delegate.addModule(ModuleType.SeriesInfo, ModuleDelegate.StackType.Stack, asset)
        }
    }

    private fun onScrolled() {
        val lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition()
        val itemCount = gridLayoutManager.itemCount
        // The count of items after the last visible one; with 50 items loaded and item 30 the last
        // visible, rest is 20, under 25, so the next page is requested.
        val rest = itemCount - lastVisibleItemPosition
        if (rest < 25) {
            loadMore()
        }
    }

    private fun loadMore(): Boolean {
        // Allows only one load at a time, and none before setGenre has set the genre.
        if (!loader.isActive && genre != null) {
            loader = GlobalScope.launch(Dispatchers.Main) {
                try {
                    val data: List<Asset> = withContext(Dispatchers.IO) {
                        // The offset is the number of items already in the adapter, so after a
                        // first page of 50 this asks for items 50 through 99.
                        requestPage(category, genre!!, gridContent.itemCount, pageSize)
                    }
                    gridContent.append(data)
                } catch (e: Exception) {
                    Log.e("LeanbackAssetPanel", "next page not loaded", e)
                }
            }
            // True means a new load was started, false means one was already running or no genre
            // was set.
            return true
        }
        return false
    }

    /**
     * Builds one page request: type either movie or series, genre equal to the given id, category
     * equal to its id only when a category is given, sorted by year with the sorter flag false.
     */
    internal fun requestPage(category: Category?, genre: Genre, offset: Int, limit: Int): List<Asset> {
        return app.api.getAssetList(
            AssetRequest(
                type = Filter.Factory.either(listOf("movie", "series")),
                categoryId = category?.let { Filter.Factory.eq(it.id) },
                genreId = Filter.Factory.eq(genre.id),
                limit = limit,
                offset = offset,
                expand = Asset.Expansion(
                    null,
                    Genre.Expansion(), Resource.Expansion(true),
                    null,
                    null,
                    false
                ),
                order = listOf(Sorter("year", false))
            )
        )
    }

    /**
     * Fetches a single asset by id, with only the last expansion flag set.
     */
    private fun requestItem(asset_id: Int): Asset {
        return app.api.getAsset(
            asset_id, Asset.Expansion(
                null,
                null,
                null,
                null,
                null,
                true
            )
        )
    }

    /**
     * Moves return a new Selection and never check bounds, so left from column 0 gives x of -1;
     * select decides whether a move is valid.
     */
    class Selection(var x: Int, var y: Int) {
        fun up(): Selection {
            return Selection(x, y - 1)
        }

        fun down(): Selection {
            return Selection(x, y + 1)
        }

        fun left(): Selection {
            return Selection(x - 1, y)
        }

        fun right(): Selection {
            return Selection(x + 1, y)
        }
    }

    private fun getSpanCount(): Int {
        return gridLayoutManager.spanCount
    }

    private fun getSelectionIndex(sel: Selection): Int {
        return when (gridLayoutManager.orientation) {
            // Row-major in a vertical grid: with 4 columns, (1, 2) is index 1 + 2 * 4 = 9.
            androidx.recyclerview.widget.GridLayoutManager.VERTICAL -> sel.x + sel.y * getSpanCount()

            // Column-major in the two-row horizontal grid: (3, 1) is index 3 * 2 + 1 = 7.
            androidx.recyclerview.widget.GridLayoutManager.HORIZONTAL -> sel.x * getSpanCount() + sel.y

            else -> 0
        }
    }

    private fun select(pos: Selection): Boolean {
        // A negative coordinate, or a coordinate along the span axis of spanCount or more, is
        // refused without touching the adapter.
        val spanPos = if (gridLayoutManager.orientation == androidx.recyclerview.widget.GridLayoutManager.VERTICAL) pos.x else pos.y
        if (pos.x < 0 || pos.y < 0 || spanPos >= getSpanCount()) {
            return false
        }
        // When the adapter refuses the index, the stored selection stays as it was.
        if (!gridContent.select(getSelectionIndex(pos))) {
            return false
        }
        selection = pos
        scrollTo(selection)
        return true
    }

    private fun scrollTo(pos: Selection) {
        // Only acts when the target item currently has a bound view holder; otherwise no scroll
        // happens.
        val holder = grid.findViewHolderForAdapterPosition(getSelectionIndex(pos))
        if (holder != null) {
            val view = holder.itemView
            val viewPos = intArrayOf(0, 0)
            view.getLocationOnScreen(viewPos)
            val containerPos = intArrayOf(0, 0)
            val screenRect = Rect()
            grid.getLocationOnScreen(containerPos)
            grid.getWindowVisibleDisplayFrame(screenRect)
            var offsetX = 0
            var offsetY = 0
            // Edges are checked in the order left, top, right, bottom, and only the first edge the
            // view crosses produces an offset.
            if (viewPos[0] < containerPos[0]) {
                offsetX = -(containerPos[0] - viewPos[0])
            } else if (viewPos[1] < containerPos[1]) {
                offsetY = -(containerPos[1] - viewPos[1])
            } else if (viewPos[0] + view.width > containerPos[0] + screenRect.right) {
                // For example, with the grid at x 0, a visible frame right edge of 1920, and a
                // view at 1800 that is 300 wide, the grid scrolls right by 180.
                offsetX = viewPos[0] - containerPos[0] + view.width - screenRect.right
            } else if (viewPos[1] + view.height > containerPos[1] + screenRect.bottom) {
                offsetY = viewPos[1] - containerPos[1] + view.height - screenRect.bottom
            }
            if (offsetX != 0 || offsetY != 0) {
                // Posting runs the smooth scroll on a later turn of the main loop instead of
                // inside the current key or selection handling.
                grid.post { grid.smoothScrollBy(offsetX, offsetY) }
            }
        }
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        // Reselects the stored position, so focus returns to the cell chosen before selection was
        // turned off.
        select(selection)
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        // Only the adapter highlight is cleared; the stored selection is kept for the next
        // enableTVSelection.
        gridContent.deselect()
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key?, keyCode: Int, event: KeyEvent?): Boolean {
        // The base class gets the key first; only keys it leaves unhandled reach the grid.
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }
        when (key) {
            RemoteDeviceService.Key.Center -> {
                val holder = grid.findViewHolderForAdapterPosition(getSelectionIndex(selection))
                if (holder != null) {
                    onClicked(holder.itemView)
                }
                // Center is reported as handled even when the selected item has no view holder and
                // nothing opens.
                return true
            }

            RemoteDeviceService.Key.Left -> {
                // Each arrow returns the result of select, so a move past the grid edge or onto an
                // index the adapter refuses reports the key as not handled.
                return select(selection.left())
            }

            RemoteDeviceService.Key.Right -> {
                return select(selection.right())
            }

            RemoteDeviceService.Key.Down -> {
                return select(selection.down())
            }

            RemoteDeviceService.Key.Up -> {
                return select(selection.up())
            }

            else -> return false
        }
    }
}
