/*
 * Turns raw data objects into panel items, using a builder chosen from the context and item type,
 * so it can be passed around as a plain function.
 */
package ru.dalviza.sotalcloud.Menu.Fabric

import android.content.Context

import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem

internal class PanelItemProducer(
    private val context: Context,
    private val itemType: String?
) : (List<Any>) -> List<PanelItem<*>> {
    override fun invoke(data: List<Any>): List<PanelItem<*>> {
        val builder = PanelFabric.createItemBuilder(context, itemType)

        val itemList: MutableList<PanelItem<*>> = mutableListOf()

        for (item in data) {
            // A null result skips the item, so the output may be shorter than the input.
            builder.create(item)
                ?.let { itemList.add(it) }
        }

        return itemList
    }
}
