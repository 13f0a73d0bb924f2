/*
 * Selection view from the panel_operator layout that shows a tenant's name and loads its logo into
 * a NetImageView when logoURL is not null; margins scale with the device.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Item

import android.content.Context
import android.view.View
import android.widget.TextView

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Tenant

class OperatorCoverView(context: Context) : BaseSelectionView(context, R.layout.panel_operator) {

    fun setTenant(tenant: Tenant) {
        val name_label = findViewById<View>(R.id.name_label) as TextView
        name_label.text = tenant.name
        tenant.logoURL?.let {
            val logo_view = findViewById<View>(R.id.image_view) as NetImageView
            logo_view.setLink(it)
        }
    }

    override fun getMarginInset(): Inset {
        // Ten times the device scale, rounded; e.g. a scale of 1.5 gives 15 on three sides, with
        // the last side zero.
        val value = Math.round(10 * Device.getScale())
        return Inset(value, value, value, 0)
    }
}
