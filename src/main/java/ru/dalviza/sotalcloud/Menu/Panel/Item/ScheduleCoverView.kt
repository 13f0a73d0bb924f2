/*
 * Shows a channel's poster, its first three scheduled programs and a read-only progress bar for
 * the first of them. updateScheduleLabels fills the labels, picks between the list and the empty
 * message, and hands the first program to updateProgramProgress. updateStyle applies the myTV
 * style group and sets the container width from panelWidth, which depends on the device type.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Program

class ScheduleCoverView : BaseSelectionView {
    private val imageView : NetImageView
    internal var programProgressSeekBar: SeekBar

    constructor(context: Context) : super(context, R.layout.panel_schedule_item) {
        imageView = findViewById(R.id.icon_view)
        programProgressSeekBar = findViewById(R.id.programProgressSeekBar)
        // Disabled and not clickable, so the seek bar only displays progress and cannot be
        // dragged.
        programProgressSeekBar.isClickable = false
        programProgressSeekBar.isEnabled = false
        style.customizeMiniEpgItemProgressSeekBar(programProgressSeekBar)
    }

    private val panelWidth: Int get() {
        // Device width minus the block side margins; tablets and TVs get a third, e.g. 1920 - 40 -
        // 40 = 1840, then 1840 / 3 = 613 by integer division.
        var width = Device.getWidth() -
                style.block.leftMargin() -
                style.block.rightMargin()
        when (Device.getType()) {
            Device.Type.Tablet -> width /= 3
            Device.Type.TV -> width /= 3
            else -> {}
        }
        return width
    }

    fun updateScheduleLabels(channel: Asset) {
        val posterUrl = channel.getPoster()
        // Without a poster the image view is left as it was.
        if (posterUrl != null) imageView.setResource(posterUrl)
        val labelIds = intArrayOf(R.id.schedule1_label, R.id.schedule2_label, R.id.schedule3_label)
        for (n in labelIds.indices) {
            val label = findViewById<TextView>(labelIds[n])
            // A null schedule, or too few entries, clears the label; with two programs the third
            // label is emptied.
            if (channel.schedule != null && channel.schedule.size > n) {
                val program = channel.schedule[n]
                var title = DateService.getTimeValue(context, program.start.time)
                title += " - "
                title += program.name
                label.text = title
                if (n == 0) {
                    programProgressSeekBar.visibility = View.VISIBLE
                    updateProgramProgress(program)
                }
            } else {
                label.text = null
            }
        }
        val hasSchedule = channel.schedule != null && channel.schedule.size > 0
        // INVISIBLE rather than GONE keeps the hidden view's space, so the item keeps its size in
        // both states.
        findViewById<View>(R.id.empty_label).visibility = if (hasSchedule) View.INVISIBLE else View.VISIBLE
        findViewById<View>(R.id.schedule_list).visibility = if (hasSchedule) View.VISIBLE else View.INVISIBLE
    }

    private fun updateProgramProgress(program: Program) {
        val current = System.currentTimeMillis()
        val offset = current - program.start.time
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        sdf.format(program.start)
        sdf.format(current)
        // Max is the program length and progress the time elapsed since its start, both in
        // milliseconds: 10:00 to 11:00 viewed at 10:15 gives 900,000 of 3,600,000, a quarter.
        // ProgressBar clamps progress to 0..max, so a program not yet started shows empty and one
        // already over shows full.
        programProgressSeekBar.max = (program.end.time - program.start.time).toInt()
        programProgressSeekBar.progress = offset.toInt()
    }

    // Update style
    override fun updateStyle() {
        super.updateStyle()
        ViewService.changeViewSize(imageView, style.myTV.imageSize())
        ViewService.changeViewMargins(imageView, Rect(0,0, style.myTV.listingItemInnerMargin(),0))
        val label1 = findViewById<TextView>(R.id.schedule1_label)
        style.myTV.updateListingLabel(context, label1)
        // Only the first schedule line is bold, set after the shared label styling for it.
        label1.setTypeface(label1.typeface, Typeface.BOLD)
        val label2 = findViewById<TextView>(R.id.schedule2_label)
        style.myTV.updateListingLabel(context, label2)
        val label3 = findViewById<TextView>(R.id.schedule3_label)
        style.myTV.updateListingLabel(context, label3)
        val empty = findViewById<TextView>(R.id.empty_label)
        style.myTV.updateListingLabel(context, empty)
        val wid = panelWidth
        ViewService.changeViewSize(findViewById(R.id.container), wid, null)
    }

    override fun getMarginInset(): Inset {
        return Inset(0, 0, 0, style.myTV.listingItemBottomMargin())
    }

}
