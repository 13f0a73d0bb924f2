/*
 * Shows a series as a row of season buttons above a row of episode covers, and reports the episode
 * the user picks. Seasons without episodes are dropped first, so button positions match indexes
 * into seasons. Construction preselects the first episode, builds the buttons and opens season 0.
 * After that, buttons and remote keys switch seasons, while episode picks pass from
 * EpisodeContainer through this panel's listener.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info.Series

import android.content.Context
import android.view.KeyEvent
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Asset

open class EpisodeBrowser(
    context: Context,
    private val series: Asset
) : Panel<EpisodeBrowserView>(
    context,
    EpisodeBrowserView(context)
) {

    private val browserPanel: SeriesBrowserPanel = SeriesBrowserPanel(context, view.navigationBar)
    private val episodeContainer: EpisodeContainer = EpisodeContainer(context, view.episodeContainer)
    private val seasons = (series.seriesSeasons ?: emptyList()).filter {
        (it.seasonEpisodes?.size ?: 0) > 0
    }

    /**
     * Stays null until it is set after construction, so the first-episode preselection in init
     * reaches no outside listener.
     */
    private var onEpisodeSelectedListener: ((Asset) -> Unit)? = null

    val selectedEpisode: Asset?
        get() = episodeContainer.selectedEpisode

    init {
        addChild(browserPanel)
        episodeContainer.setOnEpisodeSelectedListener {
            onEpisodeSelectedListener?.invoke(it)
        }
        addChild(episodeContainer)
        seasons.getOrNull(0)?.seasonEpisodes?.getOrNull(0)?.let {
            // Set before selectSeason(0) so that addItem finds it and draws the first cover with
            // its border.
            episodeContainer.selectedEpisode = it
        }
        createNavigationBar()
        // Runs after createNavigationBar so that selectItem(0) has buttons to mark; with no
        // seasons, nothing is shown or marked.
        selectSeason(0)
    }

    // Setup
    private fun createNavigationBar() {
        for (season in seasons) {
            val navigationButton = SeasonNavigationButton(context)
            navigationButton.setSeasonIndex(season.seasonIndex)
            navigationButton.setSeasonSize(season.seasonEpisodes?.size ?: 0)
            browserPanel.addItem(navigationButton)
            navigationButton.view.setOnClickListener {
                browserPanel.selectItem(navigationButton)
                // Only the episode row is rebuilt and selectedEpisode is kept, so its cover is
                // bordered only if it belongs to this season.
                selectSeason(season)
            }
        }
    }

    private fun selectSeason(index: Int) {
        if (seasons.size > index) {
            selectSeason(seasons[index])
        }
        browserPanel.selectItem(index)
    }

    private fun selectSeason(season: Asset) {
        view.updateSeasonTitle(season)
        episodeContainer.setSeason(season)
    }

    fun setOnEpisodeSelectedListener(listener: (Asset) -> Unit) {
        this.onEpisodeSelectedListener = listener
    }

    override fun selectionList(): List<VisualElement<*>> {
        return arrayListOf(browserPanel, episodeContainer)
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        if (super.handleRemoteKey(key, keyCode, event)) return true
        when (key) {
            RemoteDeviceService.Key.Up -> return selectPrevious()
            RemoteDeviceService.Key.Down -> return selectNext()
            else -> return false
        }
    }
}
