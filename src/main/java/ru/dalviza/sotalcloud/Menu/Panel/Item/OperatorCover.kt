/*
 * Tenant panel item: init fills its OperatorCoverView with the tenant, and a tap passes that
 * tenant to onChooseListener, a no-op until replaced.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context

import ru.dalviza.sotalcloud.api.Tenant

class OperatorCover(context: Context, private val tenant: Tenant) : PanelItem<OperatorCoverView>(context, OperatorCoverView(context)) {

    var onChooseListener: (Tenant) -> Unit = {}

    init {
        view.setTenant(tenant)
    }

    override fun onTap() {
        onChooseListener(tenant)
    }

}
