/*
 * Combines a genre filter and a single-day date filter for the guide and reports the results to
 * one Delegate. The channels passed to setChannels are narrowed by the chosen genre and sent to
 * changeFilteredChannelList. The chosen date is cut back to midnight and sent to
 * changeTimeInterval as a one-day interval. setDelegate sends both notifications again, so a
 * delegate attached later still receives the current state. Left and Right move between the genre
 * spinner and the date panel, and Center on the genre spinner opens the genre chooser.
 */
package ru.dalviza.sotalcloud.Menu.Module.EPG

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.widget.DatePicker

import java.util.Calendar

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Base.SpinnerPanel
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Date.DateBuilder
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Genre

class EPGFilter(context: Context) : VisualElement<EPGFilterView>(context, EPGFilterView(context)) {
    interface Delegate {
        fun changeFilteredChannelList(channels: List<Asset>)
        fun changeTimeInterval(timeInterval: DateService.Interval)
    }

    private var channels: List<Asset> = emptyList()
    private var filterDelegate: Delegate? = null
    private var genre: Genre? = null
    private var dateDialog: Dialog? = null
    private val genreSpinner: SpinnerPanel
    private val datePanel: EPGFilterDatePanel
    /**
     * Start of the currently chosen day; setDate replaces it and updateDelegateTimeInterval reads
     * it.
     */
    private var dateBuilder: DateBuilder

    /**
     Initialize
     */
    init {
        this.genreSpinner = SpinnerPanel(context, view.genreFilterLabel, view.genreFilterForeground)
        this.datePanel = EPGFilterDatePanel(context, view.dateFilter, view.dateFilterForeground)
        this.dateBuilder = DateBuilder()
        addChild(genreSpinner)
        addChild(datePanel)

        // Clicking the date area opens the picker dialog.
        view.setDateFilterAction(Runnable { this.showDatePicker() })

        // Starts on today. No delegate is set yet at this point, so no interval is sent until
        // setDelegate is called.
        val dateBuilder = DateBuilder.create()
        setDate(dateBuilder)
    }

    /**
     Show date picker dialog
     */
    private fun showDatePicker() {
        // Today's values only seed the dialog when it is first built, because later calls reuse
        // the cached dialog instead of creating a new one.
        val defaultDate = Calendar.getInstance()
        val year = defaultDate.get(Calendar.YEAR)
        val month = defaultDate.get(Calendar.MONTH)
        val day = defaultDate.get(Calendar.DAY_OF_MONTH)

        if (dateDialog == null) {
            // The month is handed to setMonth exactly as the dialog reports it, and the chosen day
            // goes through setDate to be cut back to midnight.
            val dialog: Dialog = DatePickerDialog(context, R.style.DatePickerDialogTheme,
                DatePickerDialog.OnDateSetListener { view: DatePicker?, year: Int, month: Int, date: Int ->
                    val dateBuilder = DateBuilder.create()
                        .setYear(year)
                        .setMonth(month)
                        .setMonthDay(date)
                    setDate(dateBuilder)
                },
                year, month, day
            )
            this.dateDialog = dialog
        }

        val dialog = dateDialog!!
        dialog.show()
    }

    /**
     Set filter delegate
     @param delegate Delegate
     */
    fun setDelegate(delegate: Delegate?) {
        this.filterDelegate = delegate
        // Sends the filtered list and the interval right away, so a newly attached delegate does
        // not have to wait for the next change.
        updateDelegateFilteredChannelList()
        updateDelegateTimeInterval()
    }

    /**
     Set channels
     @param channels Channel list
     */
    fun setChannels(channels: List<Asset>) {
        this.channels = channels
        // The handler stores the chosen genre, where null means all channels, and filters again.
        view.updateGenreFilter(channels, object : EPGFilterView.GenreFilterHandler {
            override fun changeGenreFilter(genre: Genre?) {
                this@EPGFilter.genre = genre
                updateDelegateFilteredChannelList()
            }
        })
        // Filters again at once with the genre kept from before, so the delegate sees the new
        // channels even if no genre event follows.
        updateDelegateFilteredChannelList()
    }

    /**
     Update delegate filtered channel list
     */
    private fun updateDelegateFilteredChannelList() {
        // With no genre set, the full list is passed through unchanged. Otherwise only the
        // channels for which containsGenre is true are kept, in their original order. For example,
        // 5 channels of which 2 match give a list of 2.
        var channelList: List<Asset> = channels
        val genre1 = genre

        if (genre1 != null) {
            val filteredList = ArrayList<Asset>()

            for (channel in channels) {
                if (channel.containsGenre(genre1)) {
                    filteredList.add(channel)
                }
            }
            channelList = filteredList
        }

        filterDelegate?.changeFilteredChannelList(channelList)
    }

    /**
     Set date
     @param dateBuilder Date builder
     */
    private fun setDate(dateBuilder: DateBuilder) {
        // Moves the time to the start of the day, so a date picked at 14:30 becomes 00:00:00.000
        // of that day and the interval covers the whole day.
        val builder = dateBuilder
            .setHour(0)
            .setMinute(0)
            .setSecond(0)
            .setMillisecond(0)
        this.dateBuilder = builder
        view.setDateFilterValue(dateBuilder)
        updateDelegateTimeInterval()
    }

    /**
     Update delegate time interval
     */
    private fun updateDelegateTimeInterval() {
        if (filterDelegate != null) {
            val date = dateBuilder.date
            // The interval is built from the day's start in milliseconds and the length
            // DateService.Day.
            val interval = DateService.createInterval(date.time, DateService.Day)
            filterDelegate!!.changeTimeInterval(interval)
        }
    }

    /**
     * The order of this list sets the Left and Right navigation: the genre spinner comes first and
     * the date panel second. Each call builds a new list.
     */
    override fun selectionList(): List<VisualElement<*>>? {
        val selectionList: MutableList<VisualElement<*>> = ArrayList()
        selectionList.add(genreSpinner)
        selectionList.add(datePanel)

        return selectionList
    }

    internal fun performClick(): Boolean {
        // Clicks the text form of the genre control, whose click listener opens the genre alert
        // list in dialog mode. It always reports the key as handled.
        view.genreFilterLabelTextView.performClick()
        return true
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // Center on the genre spinner is consumed here before the base class sees it, because
        // performClick always returns true.
        if (key == RemoteDeviceService.Key.Center && this.tvSelection === genreSpinner && this.performClick()) {
            return true
        }
        if (super.handleRemoteKey(key, keyCode, event)) {
            return true
        }
        // Horizontal keys that the base class leaves unhandled step between the two controls.
        when (key) {
            RemoteDeviceService.Key.Left -> return selectPrevious()
            RemoteDeviceService.Key.Right -> return selectNext()
            else -> {}
        }

        return false
    }
}
