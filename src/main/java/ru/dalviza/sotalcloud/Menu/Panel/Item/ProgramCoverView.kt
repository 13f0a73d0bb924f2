/*
 * Shows one panel item for either a channel or a scheduled program: a title, a description line, a
 * preview image, a small channel-logo overlay and a time progress bar. Data goes in through
 * setChannel or setProgram. The inherited updateStyle is extended by updateScheduleStyle, which
 * sizes, spaces and colours every subview from style.program. Both image views are added to the
 * base class's imageViewList, and the cover border starts hidden.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Date.DateService
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.Utility.View.ProgressBarView
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Program

class ProgramCoverView(context: Context): BaseCoverView(context, R.layout.panel_program_item) {

    private val titleLabel = findViewById<TextView>(R.id.title_label)
    private val descriptionLabel = findViewById<TextView>(R.id.description_label)
    private val logoView = findViewById<NetImageView>(R.id.channel_logo)
    private val coverView = findViewById<NetImageView>(R.id.program_preview)
    private val progressBar = findViewById<ProgressBarView>(R.id.progress_bar)

    init {
        // Both NetImageViews are added to the inherited imageViewList, so the base class can reach
        // them alongside its own views.
        imageViewList.add(logoView)
        imageViewList.add(coverView)

        setBorderVisibility(false)
    }

    fun setChannel(channel: Asset) {
        titleLabel.text = channel.name
        descriptionLabel.text = channel.description

        // In channel mode the cover already shows the channel poster, so the logo overlay is
        // hidden.
        logoView.visibility = View.GONE

        // If the channel has no poster, coverView is not touched and keeps whatever resource it
        // already had.
        channel.getPoster()?.let {
            coverView.setResource(it)
        }
    }

    fun setProgram(program: Program) {
        titleLabel.text = program.name

        val startTime = program.start.time
        // Duration is the difference of the two `time` values. For example, start 10:00 and end
        // 11:30 give 90 minutes' worth.
        val duration = program.end.time - startTime

        // Builds text in the form "date / time / duration", and each part is formatted by
        // DateService for the current context.
        val dateString = DateService.getDateValue(context, startTime) + " / " +
                DateService.getTimeValue(context, startTime) + " / " +
                DateService.getDurationValue(context, duration)

        descriptionLabel.text = dateString

        // The bar gets the program's start and length, not its end.
        progressBar.setTimeRange(DateService.Interval(startTime, duration))

        // The logo overlay is shown only when a thumbnail exists: the cover gets the thumbnail and
        // the logo gets the channel poster. With no thumbnail, the logo is hidden and the cover is
        // left unchanged.
        program.thumbnail?.let {
            logoView.visibility = View.VISIBLE
            program.channel?.getPoster()?.let{
                logoView.setResource(it)
            }

            coverView.setResource(it)
        } ?: kotlin.run {
            logoView.visibility = View.GONE
        }
    }

    override fun updateStyle() {
        super.updateStyle()

        updateScheduleStyle()
    }

     private fun updateScheduleStyle() {
        ViewService.changeViewSize(logoView, style.program.channelLogoSize())
        ViewService.changeViewMargins(logoView, Rect(style.program.channelLogoLeftMargin(), style.program.channelLogoTopMargin(), 0,0))

        ViewService.changeViewSize(coverView, style.program.imageSize())
        ViewService.changeViewSize(findViewById<View>(R.id.cover_border), style.program.imageSize())
        findViewById<View>(R.id.cover_border).background = style.program.borderBackground()

        style.program.updateTitleLabel(context, titleLabel)
        // Both labels are fixed to the image width, so the text column lines up with the preview.
        // Their height is passed as null.
        ViewService.changeViewSize(titleLabel, style.program.imageSize().width ,null)

        style.program.updateSubtitleLabel(context, descriptionLabel)
        ViewService.changeViewSize(descriptionLabel, style.program.imageSize().width,null)

        // Spacer views take only a height, which sets the vertical gaps above the title, between
        // the labels and below the subtitle.
        ViewService.changeViewSize(findViewById<View>(R.id.top_space), null, style.program.titleTopMargin())
        ViewService.changeViewSize(findViewById<View>(R.id.midle_space), null, style.program.subtitleTopMargin())
        ViewService.changeViewSize(findViewById<View>(R.id.bottom_space), null, style.program.subtitleBottomMargin())

        restrainTitleLabel(R.id.title_label, R.id.description_label, style.program.imageSize().width)

        progressBar.setProgressColor(style.program.progressBarColor())
        progressBar.setBackgroundColor(style.program.progressBarBackgroundColor())
        ViewService.changeViewSize(progressBar, style.program.imageSize().width, style.program.progressBarHeight())
        ViewService.changeViewMargins(progressBar, Rect(0,0,0, style.program.progressBarBottomMargin()))

        val label = progressBar.label
        style.program.updateProgressLabel(context, label)
    }

    fun setBorderVisibility(isVisible: Boolean) {
        // INVISIBLE rather than GONE keeps the border's layout space, so toggling it does not
        // shift the other views.
        findViewById<View>(R.id.cover_border).visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun favoriteIconMargins(): Rect = Rect(0, style.program.favoriteTopMargin(), style.program.favoriteRightMargin(), 0)

    /**
     * Only the right and bottom insets are set; left and top stay zero.
     */
    override fun getMarginInset(): Inset = Inset(0, 0, style.program.rightMargin(), style.program.bottomMargin())
}
