/*
 * Marks a channel asset as the thing to play; it holds only the asset.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import ru.dalviza.sotalcloud.api.Asset

class ChannelPlayerSource(val channel: Asset): PlayerSource {

}
