/*
 * A ScrollPanel variant that pads its item container with the block style's horizontal margins and
 * the stripe style's vertical margins. After every remote key, it scrolls the view to the current
 * leaf selection.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.view.KeyEvent

import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService

open class ManualScrollPanel(context: Context, dataProducer: (app: SotalcloudApplication) -> List<Any>, producer: (list: List<Any>) -> List<PanelItem<*>>) : ScrollPanel(context, dataProducer, producer) {
    override fun updateViewStyle() {
        // This runs after the parent's styling, so the padding set here is applied last.
        super.updateViewStyle()
        view.itemContainer().setPadding(Inset(
                style.block.leftMargin(),
                style.stripe.topMargin(),
                style.block.rightMargin(),
                style.stripe.bottomMargin())
        )
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        val result = super.handleRemoteKey(key, keyCode, event)
        // The scroll happens whether or not the key was handled. Nothing scrolls when there is no
        // leaf selection.
        getLeafSelection()?.let { view.scrollToView(it.view) }
        return result
    }
}
