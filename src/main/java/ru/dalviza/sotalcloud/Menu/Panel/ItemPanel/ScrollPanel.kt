/*
 * Fills a horizontal scroll panel by appending each item's view to the view's item container in
 * list order. Every reported scroll refreshes the children's state.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.View.CustomHorizontalScrollView

open class ScrollPanel(
    context: Context,
    dataProducer: (SotalcloudApplication) -> List<Any>,
    itemProducer: (List<Any>) -> List<PanelItem<*>>
) : ItemListPanel<ScrollPanelView>(context, ScrollPanelView(context), dataProducer, itemProducer) {

    init {
        view.setDelegate(object : CustomHorizontalScrollView.Delegate {
            override fun didScroll(positionOnScreen: Int) {
                updateChildrenState()
            }
        })
    }

    /**
     * updateItemContainer only appends, so the container has to be emptied before it is filled
     * again.
     */
    override fun clearContainer() {
        view.itemContainer().removeAllViews()
    }

    override fun updateItemContainer() {
        for (i in 0..<itemList.size) {
            val item: PanelItem<*> = itemList[i]
            view.itemContainer().addView(item.view)
        }
    }

}
