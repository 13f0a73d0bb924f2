/*
 * Movie cover view built from the panel_movie_item layout, with every size, margin and colour
 * taken from style.movie. setMovie fills the title and description labels from an asset, the
 * overridden hooks give the base cover its margins, cover size and favorite icon offsets, and
 * updateStyle restyles and resizes the child views.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.TextView

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Data.Size
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ProgressBarView
import ru.dalviza.sotalcloud.api.Asset

class MovieCoverView(context: Context) : BaseCoverView(context, R.layout.panel_movie_item) {

    fun setMovie(movie: Asset) {
        val titleLabel: TextView = findViewById(R.id.title_label)
        titleLabel.text = movie.name
        val descriptionLabel: TextView = findViewById(R.id.description_label)
        descriptionLabel.text = movie.description
    }

    /**
     * Takes style.movie's right and bottom margins and leaves the other two sides at zero.
     */
    override fun getMarginInset(): Inset {
        return Inset(0, 0, style.movie.rightMargin(), style.movie.bottomMargin())
    }

    override fun coverSize(): Size {
        return style.movie.imageSize()
    }

    /**
     * Android Rect order is left, top, right, bottom, so only the top and right offsets of the
     * favorite icon are set.
     */
    override fun favoriteIconMargins(): Rect {
        return Rect(0, style.movie.favoriteTopMargin(), style.movie.favoriteRightMargin(), 0)
    }

    /**
     * The base styling runs first; both labels then get the cover image width so the text lines up
     * with the picture.
     */
    override fun updateStyle() {
        super.updateStyle()
        val titleLabel = findViewById<View>(R.id.title_label) as TextView
        style.movie.updateTitleLabel(context, titleLabel)
        ViewService.changeViewSize(titleLabel, style.movie.imageSize().width, null)
        val descriptionLabel = findViewById<View>(R.id.description_label) as TextView
        style.movie.updateSubtitleLabel(context, descriptionLabel)
        ViewService.changeViewSize(descriptionLabel, style.movie.imageSize().width, null)
        // The three spacer views get only a height, setting the gaps above the title, between the
        // labels and below the description.
        ViewService.changeViewSize(findViewById(R.id.top_space), null, style.movie.titleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.midle_space), null, style.movie.subtitleTopMargin())
        ViewService.changeViewSize(findViewById(R.id.bottom_space), null, style.movie.subtitleBottomMargin())
        // Runs after both labels are styled and sized, using the same image width.
        restrainTitleLabel(R.id.title_label, R.id.description_label, style.movie.imageSize().width)
        val progressBar = findViewById<View>(R.id.progress_bar) as ProgressBarView
        progressBar.setProgressColor(style.movie.progressBarColor())
        progressBar.setBackgroundColor(style.movie.progressBarBackgroundColor())
        ViewService.changeViewSize(progressBar, style.movie.imageSize().width, style.movie.progressBarHeight())
        // Only the progress bar's bottom margin is set, from style.
        ViewService.changeViewMargins(progressBar, Rect(0, 0, 0, style.movie.progressBarBottomMargin()))
        style.movie.updateProgressLabel(context, progressBar.label)
    }
}
