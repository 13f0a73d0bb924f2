/*
 * Inflates the episode browser layout, exposes its episode row and season bar to EpisodeBrowser,
 * and keeps the season summary label and the margins in step with the style.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series

import android.content.Context
import android.graphics.Rect
import android.widget.TextView
import android.view.ViewGroup
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.api.Asset

class EpisodeBrowserView(context: Context) : BaseLayoutView(context, R.layout.panel_episode_browser) {

    val episodeContainer = findViewById<EpisodeContainerView>(R.id.episode_container)
    val navigationBar = findViewById<ViewGroup>(R.id.season_navigator_bar)

    private val infoLabel = findViewById<TextView>(R.id.season_info_label)

    /**
     * All three views share the block's left and right margins; only the season bar also gets
     * vertical spacing from the series style.
     */
    override fun updateStyle() {
        super.updateStyle()
        episodeContainer.setStyle(style)
        ViewService.changeViewMargins(navigationBar,
            Rect(
                style.block.leftMargin(),
                style.series.seasonBarTopMargin(),
                style.block.rightMargin(),
                style.series.seasonBarBottomMargin()
            )
        )
        ViewService.changeViewMargins(infoLabel,
            Rect(
                style.block.leftMargin(),
                0,
                style.block.rightMargin(),
                0
            )
        )
        ViewService.changeViewMargins(episodeContainer,
            Rect(
                style.block.leftMargin(),
                0,
                style.block.rightMargin(),
                0
            )
        )
    }

    /**
     * Joins the localized season text, the season index, the first episode's year and the episode
     * count with slashes. For season 2 with 10 episodes it reads the SEASON_ text, 2, the year,
     * 10, then the _EPISODES text. The year is read from episodes[0], so an empty season falls
     * back to the shorter form without it.
     */
    internal fun updateSeasonTitle(season: Asset) {
        val episodes = season.seasonEpisodes ?: emptyList()
        if (episodes.isNotEmpty()) {
            infoLabel.text = LocaleService.getText(context, "SEASON_") + season.seasonIndex + " / " + episodes[0].year + " / " + episodes.size + LocaleService.getText(context, "_EPISODES")
        } else {
            infoLabel.text = LocaleService.getText(context, "SEASON_") + season.seasonIndex + " / " + episodes.size + LocaleService.getText(context, "_EPISODES")
        }
    }

}
