package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.content.Context
import android.graphics.Rect
import android.util.SparseArray
import android.view.KeyEvent

import io.reactivex.Completable

import java.util.ArrayList
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.MassiveContentPanel
import ru.dalviza.sotalcloud.Menu.Panel.Base.SelectPanel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.DVRTask
import ru.dalviza.sotalcloud.api.EmptyExpansion
import ru.dalviza.sotalcloud.api.Filter
import ru.dalviza.sotalcloud.api.Genre
import ru.dalviza.sotalcloud.api.Program
import ru.dalviza.sotalcloud.api.ProgramRequest

/**
 * Панель отображения программы телепередач.
 * Помимо отображения получает телепрограмму по-требованию.
 * Одновременно хранит в памяти информацию только о текущем интервале времени, отображаемом на экране
 **/
abstract class EPGPanel protected constructor(context: Context)
    : MassiveContentPanel<EPGPanelView, EPGItem>(context, EPGPanelView(context)) {
    /*
     * Access to application singletons
     */
    private val app = context.applicationContext as SotalcloudApplication

    /*
     * List of available channels
     */
    private var channels : List<Asset> = ArrayList()

    /*
     * View of shows to be displayed depending on row of channels and horizontal offset
     */
    private val itemList = SparseArray<List<EPGItem>>()

    /*
     * Currently visible time interval
     */
    private var timeInterval : DateService.Interval? = null

    /*
     * Time point of the current selection
     */
    private var selectionTime : Long = 0
    
    private var currentRow : Int = 0

    
    /*
     * Row selection panel child
     */
    private val rowSelection = SelectPanel(context)

    init {
        addChild(rowSelection)
        view.addView(rowSelection.view)
    }

    
    /*
     * Program currently selected
     */
    private var selection : Program? = null
    
    /*
     * Row of channels currently selected
     */
    private var selectRowIndex : Int? = null

    
    /** Sets channel list to be displayed
     * @param channels Channels to display
     */
    fun setChannelList(channels : List<Asset>) {
        // Rows are cleared first, so they are released while their indices still refer to the old
        // channel list.
        clearContent()
        this.channels = channels
        view.setRowCount(channels.size)
        updateContent()
    }
    
    /** Sets time interval to be displayed
     * @param timeInterval Visible time interval
     */
    fun setTimeInterval(timeInterval: DateService.Interval) {
        // Rows are cleared first, so programs from the old interval are not left on screen.
        clearContent()
        this.timeInterval = timeInterval
        view.setTimeInterval(timeInterval)
        updateContent()
    }

    override fun setStyle(style: StyleService) {
        // Set up UI
        super.setStyle(style)
        updateRowSelection()
        rowHeight = style.epg.rowHeight()
    }
    

    /** Displays specified channel row
     * @param index Row index
     * @return Completable finished once the row is displayed
     */
    override fun showRow(index : Int) : Completable {
        // Get time interval
        val timeInterval = this.timeInterval
        // When no interval has been set yet, nothing is built and the row completes immediately.
        if (timeInterval == null) return Completable.complete()
        
        // Indices outside the channel list complete without building anything.
        if (index < 0 || index >= channels.size) return Completable.complete()

        // The work runs on the main thread because it adds views. The Completable finishes only
        // after the row has been fetched and its items attached.
        return Completable.create { emitter ->
            GlobalScope.launch(Dispatchers.Main) {
                val channel = channels[index]


                // Create program UI from received data
                try {
                    fetchRowData(channel, timeInterval)
                } catch (e: Exception) {
                    emitter.onError(e)
                    return@launch
                }
                // Items are built in the same order as channel.schedule. selectNearestItem and
                // changeSelection depend on this, since they use a schedule position as an index
                // into this list.
                var itemList = ArrayList<EPGItem>()
                for (program in channel.schedule) {
                    val item = getView()
                    item.setProgram(program)
                    itemList.add(item)
                }

                // Show program
                this@EPGPanel.itemList.put(index, itemList)
                for (item in itemList) {
                    view.addViewToRow(item.view, index)
                    addChild(item)
                }

                selectRowIndex?.let {
                    if (it == index) {

                    }
                }
                emitter.onComplete()
            }
        }
    }

    /** Requests program data for channel
     * @param channel Channel whose schedule is needed
     * @param interval Interval to be filled with data
     */
    private suspend fun fetchRowData(channel : Asset, interval : DateService.Interval) {
        // Check whether row is filled already
        if (channelContainsShow(channel, interval)) return
        
        
        // Request row schedule
        val programList = withContext(Dispatchers.IO)  {
            // Both bounds are strict, so the request covers the open range from interval.start to
            // interval.start plus duration.
            app.api.getProgramList(
                ProgramRequest(
                    channelId = Filter.eq(channel.id),
                    start = Filter.gt(Date(interval.start)),
                    end = Filter.lt(Date(interval.start + interval.duration)),
                    expand = Program.Expansion(
                        genres = Genre.Expansion(),
                        live = Asset.Expansion(),
                        dvr = DVRTask.Expansion()
                    )
                )
            )
        }


        
        // The schedule is replaced rather than appended to, so it holds only the programs of the
        // last fetched interval. If an overlapping program already exists, no fetch happens and
        // the old list stays.
        channel.schedule.clear()
        channel.schedule.addAll(programList)
    }
    
    /** Checks whether show in channel contains interval
     * @param channel Channel to examine
     * @param interval Interval to check
     */
    private fun channelContainsShow(channel : Asset, interval : DateService.Interval) : Boolean {
        for (program in channel.schedule) {
            val start = program.start.time
            val end = program.end.time
            // Two ranges overlap when each starts before the other ends. For example, an interval
            // from 1000 to 4600 overlaps a program from 0 to 1500. Programs that only touch an
            // edge do not count.
            if (end > interval.start && start < interval.start+interval.duration) {
                return true
            }
        }
        return false
    }
    
    
    /** Free row view resources
     * @param index Row index
     */
    override fun freeRow(index: Int) {
        // Negative indices and rows that were never built or are already freed are ignored, so
        // freeing a row twice does nothing.
        if (index < 0 || itemList.get(index) == null) return
        
        val items =  itemList.get(index)
        itemList.remove(index)
        items?.let {
            for (item in items) {
                // Focus is dropped if it points at an item that is about to be returned to the
                // pool.
                if (item == getTvSelection()) {
                    changeTVSelection(null)
                }
                view.removeViewFromRow(item.view, index)
                freeView(item)
            }
        }
    }
    
    /** Creates new Item UI
     * @return New blank Item
     */
    override fun generateView() : EPGItem {
        return EPGItem(context)
    }


    /*============================*
     = REMOTE CONTROL EVENTS     =
     *===========================*/

    /** Enables Epg listener
     **/
    override fun enableTVSelection() {
        super.enableTVSelection()

        // A row selected earlier is kept when selection is enabled again, and row 0 is used only
        // when none is selected.
        if (selectRowIndex == null) {
            selectRow(0)
            view.setSelection(false)
        }
    }

    /** Disables Epg listener
     **/
    override fun disableTVSelection() {
        super.disableTVSelection()
        view.setSelection(false)
    }

    /** Handles remote control key events
     * @param key Pressed key code
     * @param keyCode KeyEvent code
     * @param event Key press description
     * @return True if event was handled, false otherwise
     */
    override fun handleRemoteKey(key : RemoteDeviceService.Key, keyCode : Int, event : KeyEvent) : Boolean {
        if (super.handleRemoteKey(key, keyCode, event)) return true

        when (key) {
            RemoteDeviceService.Key.Center -> {
                // Select first row in tv selection mode
                selectRowIndex?.let {
                    // When a row is already selected, Center is left to the caller.
                    return@handleRemoteKey false
                }
                // With no channels there is no row to select.
                if (channels.size <= 0) return@handleRemoteKey false
                selectRow(0)
                return true
            }
            
            RemoteDeviceService.Key.Up -> {
                // Make sure we have row selected
                val index = selectRowIndex ?: return@handleRemoteKey false
                // On the first row, Up is not handled, so the key can be passed on.
                if (index <= 0) return@handleRemoteKey false

                // Move selection to previous row
                selectRow(index-1)
                return true
            }
            
            RemoteDeviceService.Key.Down -> {
                // Make sure we have row selected
                val index = selectRowIndex ?: return@handleRemoteKey false
                // On the last row, Down is not handled, so the key can be passed on.
                if (index >= channels.size - 1) return@handleRemoteKey false

                // Move selection to next row
                selectRow(index+1)
                return true
            }

            // When the selection cannot move, execution falls through to the return false below.
            RemoteDeviceService.Key.Left -> {
                // Change selection to previous item
                if (changeSelection(-1)) return true
            }

            RemoteDeviceService.Key.Right -> {
                // Change selection to next item
                if (changeSelection(1)) return true
            }

            else -> {}
        }
        return false
    }

    /** Select specific row
     * @param row Row index
     */
    private fun selectRow(row : Int) {
        // Select row
        selectRowIndex = row
        view.setSelection(false)

        // Remember correct selection time
        selection?.let {
            // The midpoint of the selected program becomes the reference time. For example, a
            // program from 1000 to 4600 gives 2800.
            val start = it.start.time
            val duration = it.end.time - start
            selectionTime = start + duration / 2
        } ?: run {
            timeInterval?.let {
                // Without a selected program, the reference time is a fraction of the visible
                // interval. For example, a start of 0, a duration of 7200000 and a center of 0.5
                // give 3600000.
                selectionTime = it.start + (it.duration * getHorizontalCenter()).toLong() }
                ?: run { selectionTime = 0 }
        }

        // The selection is cleared so that updateRowSelection picks the program in the new row
        // nearest to selectionTime.
        selection = null

        // Enable row selection
        updateRowSelection()

        // Make sure selected row in visible
        scrollToRow()
    }

    /**
     * Deselects row
     */
    private fun deselectRow() {
        // Disable row selection
        selectRowIndex = null
        selection = null

        // Disable show selection
        changeTVSelection(null)
        view.setSelection(true)
    }

    /** Moves selection left/right
     * @param direction Offset direction
     * @return True if selection changed, false otherwise
     */
    private fun changeSelection(direction : Int) : Boolean {
        // Check conditions
        val current = getTvSelection()
        // Moving sideways needs a selected row, a selected program and a focused item.
        val row = selectRowIndex ?: return false
        selection ?: return false
        current ?: return false
        
        // Select next row program
        val nextProgram = channels[row].schedule.getOrNull(channels[row].schedule.indexOf(selection)+direction) ?: return false
        
        // Recalculate selection time
        val start = nextProgram.start.time
        val duration = nextProgram.end.time - start
        selection = nextProgram;
        selectionTime = start + duration / 2

        // Check conditions
        if (row < 0 || itemList.get(row) == null) return false
        
        // Select new EPGItem
        val items = itemList.get(row) ?: return false
        // The item's position is shifted by the same step as the program's position, which relies
        // on both lists being in the same order.
        val itemIndex = items.indexOf(current)+direction
        // At either end of the row, nothing moves and the key is reported as not handled.
        if (itemIndex < 0 || items.size <= itemIndex) return false
        val item = items[itemIndex]

        // Select item and scroll to it
        changeTVSelection(item)
        scrollToSchedule(nextProgram, item)
        return true
    }

    /** Scrolls view to display selected row vertically
     */
    private fun scrollToRow() {
        val index = selectRowIndex ?: return
        // For example, row 3 with a row height of 100 scrolls to show the range 300 to 400.
        val offset = index * style.epg.rowHeight()
        showVerticalRange(offset, offset+style.epg.rowHeight())
    }

    /** Scrolls view to display schedule in horizontal bounds
     * @param schedule Program to be displayed
     * @param view View to be displayed
     */
    private fun scrollToSchedule(schedule : Program, view : EPGItem?) {
        // Get scroll position
        val interval = timeInterval ?: return
        val start = schedule.start.time
        val duration = schedule.end.time - start

        // Show horizontal range
        val screenWidth = Device.getWidth()
        // Both edges get the same half-screen offset, so the range spans exactly the program's
        // duration.
        showHorizontalRange(
            screenWidth/2 + style.epg.timeWidth(start - interval.start),
            screenWidth/2 + style.epg.timeWidth((start + duration) - interval.start)
        )
    }

    /** Updates current row selection
     **/
    private fun updateRowSelection() {
        selectRowIndex?.let {
            // An existing program selection is kept as it is.
            if (selection != null) return@let
            // When no program item can be focused, for example with an empty schedule or an
            // unbuilt row, the whole-row selector is focused instead.
            if (selectNearestItem()) return@let;
            
            changeTVSelection(rowSelection)
            rowSelection.view.width = view.width
            rowSelection.view.height = style.epg.rowHeight()
            ViewService.changeViewSize(rowSelection.view, view.width, style.epg.rowHeight() )
            // The top margin places the row selector over the selected row. For example, row 2
            // with a row height of 100 gives 200.
            ViewService.changeViewMargins(rowSelection.view, Rect(0,selectRowIndex!! * style.epg.rowHeight(),0,0))
        }
    }

    /** Selects item that is the nearest to last selection in current row.
     * @return True in case item was selected or false otherwise
     */
    private fun selectNearestItem() : Boolean {
        val row = selectRowIndex ?: return false
        if (row < 0 || row >= channels.size) return false
        if (channels[row].schedule == null || channels[row].schedule.isEmpty()) return false
        
        // Find schedule nearest to selection time
        var minSchedule : Program? = null
        var minDistance : Long = 0
        var minIndex = 0
        for ((index, schedule) in channels[row].schedule.withIndex()) {
            val start = schedule.start.time
            val duration = schedule.end.time - start

            // Calculate distance
            val distance = Math.abs(start + duration/2 - selectionTime)
            if (minSchedule == null || distance < minDistance) {
                minDistance = distance
                minSchedule = schedule
                minIndex = index
            }
        }

        // Check if we found schedule
        if (minSchedule == null) return false
        selection = minSchedule

        // Check if schedule's UI exists
        if (row < 0 || itemList.get(row) == null) return false
        val items = itemList.get(row) ?: return false

        // Check if item sibling exists
        if (minIndex < 0 || items.size <= minIndex) return false

        // Select item and scroll to it
        val item = items[minIndex]
        changeTVSelection(item)
        scrollToSchedule(minSchedule, item)
        return true
    }

    /** Relative horizontal position within the visible interval used to pick the selection time */
    abstract fun getHorizontalCenter() : Float

    /** Scrolls vertically to display specific range of rows */
    internal abstract fun showVerticalRange(from : Int, to : Int)

    /** Scrolls horizontally to display specific range of events */
    internal abstract fun showHorizontalRange(from : Int, to : Int)
}
