/*
 * Panel item that holds an episode asset and passes it, along with border toggles, to an
 * EpisodeCoverView created with the item.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context

import ru.dalviza.sotalcloud.api.Asset

/**
 * Episode cover item
 * Contains image view which shows video content image
 */

class EpisodeCover(context: Context) : PanelItem<EpisodeCoverView>(context, EpisodeCoverView(context)) {

    private var episode: Asset? = null

    /**
     * Lets the episode be supplied at once instead of through a later setEpisode call.
     */
    constructor(context: Context, episode: Asset) : this(context) {
        setEpisode(episode)
    }

    fun setEpisode(episode: Asset) {
        this.episode = episode
        view.setEpisode(episode)
    }

    override fun onTap() {

    }

    fun setBorderVisibility(isVisible: Boolean) {
        view.setBorderVisibility(isVisible)
    }

}
