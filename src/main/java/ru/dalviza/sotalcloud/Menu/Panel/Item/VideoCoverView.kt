/*
 * Presents a movie or series asset as a cover with poster, favorite mark, title and year, styled
 * from the movie style group. coverSize and favoriteIconMargins are overrides of the base class
 * that supply the cover size and favorite icon placement. updateStyle sizes labels, spacers and
 * the progress bar, and getMarginInset gives the item's spacing.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.widget.TextView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ProgressBarView
import ru.dalviza.sotalcloud.api.Asset

class VideoCoverView : BaseCoverView {

    private var titleLabel : TextView = findViewById(R.id.title_label)
    private var descriptionLabel : TextView = findViewById(R.id.description_label)

    constructor(context: Context) : super(context,  R.layout.panel_movie_item)

    /**
     * Runs the layout constructor first, so the label fields exist before setVideo writes to them.
     */
    constructor(context: Context, video: Asset) : this(context) {
        setVideo(video)
    }

    fun setVideo(video: Asset) {
        setFavorite(video.favorite)
        val posterUrl = video.getPoster()
        // A missing poster skips setPoster, leaving the current cover untouched.
        if (posterUrl != null) {
            setPoster(posterUrl)
        }
        titleLabel.text = video.name
        // The subtitle shows only the year, converted with toString.
        val subtitle = video.year.toString()
        descriptionLabel.text = subtitle
    }

    override fun coverSize(): Size {
        return style.movie.imageSize()
    }

    override fun favoriteIconMargins(): Rect {
        // Rect order is left, top, right, bottom, so only the top and right margins are set.
        return Rect(0, style.movie.favoriteTopMargin(), style.movie.favoriteRightMargin(), 0)
    }

    // Update style
    override fun updateStyle() {
        super.updateStyle()
        style.movie.updateTitleLabel(context, titleLabel)
        ViewService.changeViewSize(titleLabel, style.movie.imageSize().width, null)
        style.movie.updateSubtitleLabel(context, descriptionLabel)
        ViewService.changeViewSize(descriptionLabel, style.movie.imageSize().width, null)
        ViewService.changeViewSize(findViewById(R.id.top_space), null, style.movie.titleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.midle_space), null, style.movie.subtitleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.bottom_space), null, style.movie.subtitleBottomMargin())
        restrainTitleLabel(R.id.title_label, R.id.description_label, style.movie.imageSize().width)

        val progressBar = findViewById<ProgressBarView>(R.id.progress_bar)
        progressBar.setProgressColor(style.movie.progressBarColor())
        progressBar.setBackgroundColor(style.movie.progressBarBackgroundColor())
        // The progress bar takes the image width and the style's bar height.
        ViewService.changeViewSize(progressBar, style.movie.imageSize().width, style.movie.progressBarHeight())
        ViewService.changeViewMargins(progressBar, Rect(0,0,0,style.movie.progressBarBottomMargin()))
        style.movie.updateProgressLabel(context, progressBar.label)
    }

    // Margin inset
    override fun getMarginInset(): Inset {
        return Inset(0, 0, style.movie.rightMargin(), style.movie.bottomMargin())
    }
}
