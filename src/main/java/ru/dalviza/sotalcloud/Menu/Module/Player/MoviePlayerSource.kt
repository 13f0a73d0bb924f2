/*
 * Marks a player request for a single movie asset.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import ru.dalviza.sotalcloud.api.Asset

class MoviePlayerSource(var asset: Asset) : PlayerSource
