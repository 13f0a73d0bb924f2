/*
 * Marks a player request for one episode of a series.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import ru.dalviza.sotalcloud.api.Asset

class EpisodePlayerSource(val series: Asset, val episode: Asset) : PlayerSource
