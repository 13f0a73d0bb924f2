/*
 * Lays out an episode card with title, description, poster, channel logo and progress bar, all
 * styled from the program style. setEpisode fills the texts and poster, while updateStyle sizes
 * each part to the program image width and then fixes the title's line count, which depends on the
 * title label already being styled.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.Utility.View.ProgressBarView
import ru.dalviza.sotalcloud.api.Asset

class EpisodeCoverView(context: Context) : BaseCoverView(context, R.layout.panel_program_item) {

    private val titleLabel: TextView = findViewById(R.id.title_label)
    private val descriptionLabel: TextView = findViewById(R.id.description_label)
    private val logoView: NetImageView = findViewById(R.id.channel_logo)
    private val coverView: NetImageView = findViewById(R.id.program_preview)
    private val progressBar: ProgressBarView = findViewById(R.id.progress_bar)

    init {

        imageViewList.add(logoView)
        imageViewList.add(coverView)
        setBorderVisibility(false)

    }

    fun setEpisode(episode: Asset) {

        titleLabel.text = episode.name
        descriptionLabel.text = episode.description
        // The channel logo is always hidden for episodes, although updateStyle still sizes and
        // positions it.
        logoView.visibility = View.GONE
        // A missing poster leaves whatever image the view already showed.
        episode.getPoster()?.let {
            coverView.setResource(it)
        }

    }

    override fun updateStyle() {
        super.updateStyle()

        ViewService.changeViewSize(logoView, style.program.channelLogoSize())
        ViewService.changeViewMargins(
            logoView, Rect(
                style.program.channelLogoLeftMargin(),
                style.program.channelLogoTopMargin(), 0, 0
            )
        )

        ViewService.changeViewSize(coverView, style.program.imageSize())
        ViewService.changeViewSize(findViewById(R.id.cover_border), style.program.imageSize())

        val border = findViewById<View>(R.id.cover_border)
        border.background = style.program.borderBackground()

        style.program.updateTitleLabel(context, titleLabel)
        // Labels get the image width so text lines up under the cover.
        ViewService.changeViewSize(titleLabel, style.program.imageSize().width, null)
        style.program.updateSubtitleLabel(context, descriptionLabel)
        ViewService.changeViewSize(descriptionLabel, style.program.imageSize().width, null)

        // The three spacer views set the gaps above the title, between title and description, and
        // below the description.
        ViewService.changeViewSize(findViewById(R.id.top_space), null, style.program.titleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.midle_space), null, style.program.subtitleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.bottom_space), null, style.program.subtitleBottomMargin())

        // Runs after updateTitleLabel so measurement uses the final font and size; the description
        // label is the view whose margin absorbs the height difference.
        restrainTitleLabel(R.id.title_label, R.id.description_label, style.program.imageSize().width)

        progressBar.setProgressColor(style.program.progressBarColor())
        progressBar.setBackgroundColor(style.program.progressBarBackgroundColor())
        ViewService.changeViewSize(progressBar, style.program.imageSize().width, style.program.progressBarHeight())
        ViewService.changeViewMargins(progressBar, Rect(0, 0, 0, style.program.progressBarBottomMargin()))

        style.program.updateProgressLabel(context, progressBar.label)

    }

    fun setBorderVisibility(isVisible: Boolean) {
        // Looks the border up on each call; INVISIBLE keeps its space in layout.
        findViewById<View>(R.id.cover_border).visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun favoriteIconMargins(): Rect {
        return Rect(0, style.program.favoriteTopMargin(), style.program.favoriteRightMargin(), 0)
    }

    /**
     * Uses the program right and bottom margins for the last two of the four inset values.
     */
    override fun getMarginInset(): Inset = Inset(0, 0, style.program.rightMargin(), style.program.bottomMargin())

}
