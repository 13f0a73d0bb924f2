/*
 * Binds a recording task to a panel cover: setInfo writes the title, a date, start time and
 * duration line, a fixed mode caption and the thumbnail, while updateStyle sizes the logo,
 * preview, labels, spacers and progress bar from the program and record style groups. The view
 * fields are looked up in property initializers, which run after the superclass constructor has
 * been given the panel_record_item layout. isLayoutMarker is read only in getMarginInset, so it
 * has to be set before that inset is read.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.Utility.View.ProgressBarView
import ru.dalviza.sotalcloud.api.DVRTask
import ru.dalviza.sotalcloud.api.Resource

class RecordCoverView: BaseCoverView {

    private val titleLabel: TextView = findViewById(R.id.title_label)
    private val descriptionLabel: TextView = findViewById(R.id.description_label)
    private val modeLabel: TextView = findViewById(R.id.type_label)
    private val logoView = findViewById<NetImageView>(R.id.channel_logo)
    private val coverView = findViewById<NetImageView>(R.id.program_preview)
    private val recordModeIcon = findViewById<ColorImageView>(R.id.record_icon)

    constructor(context: Context) : super(context, R.layout.panel_record_item)

    var isLayoutMarker = false

    fun setInfo(record: DVRTask) {
        titleLabel.text = record.name
        val start = record.start
        val end = record.end
        // Duration in milliseconds, e.g. a 19:00 to 20:30 recording gives 5,400,000; the same
        // value feeds the date interval and the duration text.
        val duration = end.time - start.time
        val date = DateService.getDateValue(context,
                DateService.Interval(start.time, duration)) +
                " / " +
                DateService.getTimeValue(context, start.time)
        // The description reads as date, start time and duration joined by " / ".
        descriptionLabel.text = date + " / " + DateService.getDurationValue(context, duration)
        // The mode caption is always the "record_once" text, whatever the task holds.
        modeLabel.text = LocaleService.getText(context, "record_once")
        updatePoster(record.thumbnail)
    }

    private fun updatePoster(poster: Resource?) {
        // GONE removes the preview from layout entirely; a later non-null thumbnail makes it
        // visible again.
        if (poster == null) {
            coverView.visibility = View.GONE
        } else {
            coverView.visibility = View.VISIBLE
            coverView.setResource(poster)
        }
    }

    override fun updateStyle() {
        // Base styling runs first, so the program and record settings below are applied after
        // whatever it sets.
        super.updateStyle()
        updateProgramStyle()
        updateRecordStyle()
    }

    private fun updateProgramStyle() {
        ViewService.changeViewSize(logoView, style.program.channelLogoSize())
        ViewService.changeViewMargins(logoView, Rect(
                style.program.channelLogoLeftMargin(),
                style.program.channelLogoTopMargin(),0,0))
        ViewService.changeViewSize(coverView, style.program.imageSize())
        style.program.updateTitleLabel(context, titleLabel)
        // Title and description widths follow the preview image width; the height argument is
        // null.
        ViewService.changeViewSize(titleLabel, style.program.imageSize().width, null)
        style.program.updateSubtitleLabel(context, descriptionLabel)
        ViewService.changeViewSize(descriptionLabel, style.program.imageSize().width, null)
        // These spacer views produce the vertical gaps through their heights, taken from the
        // record style group.
        ViewService.changeViewSize(findViewById(R.id.title_space), null, style.record.titleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.description_space), null, style.record.subtitleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.mode_space), null, style.record.recordModeTopMargin())
        ViewService.changeViewSize(findViewById(R.id.bottom_space), null, style.record.subtitleBottomMargin())
        restrainTitleLabel(R.id.title_label, R.id.record_mode_container, style.program.imageSize().width)
        val progressBar = findViewById<ProgressBarView>(R.id.progress_bar)
        progressBar.setProgressColor(style.program.progressBarColor())
        progressBar.setBackgroundColor(style.program.progressBarBackgroundColor())
        ViewService.changeViewSize(progressBar, style.program.imageSize().width, style.program.progressBarHeight())
        ViewService.changeViewMargins(progressBar, Rect(0,0,0, style.program.progressBarBottomMargin()))
        style.program.updateProgressLabel(context, progressBar.label)
    }

    private fun updateRecordStyle() {
        // The record mode margin value is passed in the Rect's right field.
        ViewService.changeViewMargins(recordModeIcon, Rect(0,0, style.record.recordModeLeftMargin(),0))
        style.record.updateRecordModeLabel(context, modeLabel)
    }

    override fun getMarginInset(): Inset {
        // Takes the larger of the program right margin and twice the marker left margin, e.g. 16
        // and 10 give max(16, 20) = 20.
        val l = Math.max(style.program.rightMargin(), style.record.markerLeftMargin() * 2)
        // With isLayoutMarker set, this value is twice the marker top padding instead of the
        // program bottom margin.
        val b = if (isLayoutMarker) style.record.markerTopPadding() * 2 else style.program.bottomMargin()
        return Inset(0, b, l, 0)
    }
}
