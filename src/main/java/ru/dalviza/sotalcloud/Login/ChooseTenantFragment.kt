/*
 * Shows the given tenants in a list and reports which one the user picked to the onCompleted
 * callback. Tapping a row stores that tenant in chosen and pops the back stack. The close icon
 * pops the back stack without storing anything. The choice is delivered only from onDestroy, so
 * the callback runs once, when the fragment is destroyed.
 */
package ru.dalviza.sotalcloud.Login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.api.Tenant

/**
 * Because every parameter has a default, the class can be built with no arguments; it then shows
 * an empty list and its callback does nothing.
 */
class ChooseTenantFragment(
    private val tenants: List<Tenant> = emptyList(),
    private val onCompleted: (Tenant?) -> Unit = {}): Fragment() {

    // Stays null until a row is tapped.
    private var chosen: Tenant? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.login_choose_tenant, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.tenant_list)
        list.adapter = Adapter(activity!!, tenants)
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            chosen = tenants[i]
            // The callback is not called here; it fires later from onDestroy with the stored
            // choice.
            fragmentManager?.popBackStack()
        }

        val close = view.findViewById<ImageView>(R.id.close)
        close.setOnClickListener { fragmentManager?.popBackStack() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the picked tenant, or null if the screen was closed without a choice
        onCompleted.invoke(chosen)
    }

    private class Adapter(private val context: Context,
                          private val tenants: List<Tenant>): BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val t = tenants[position]
            // A new row is inflated on every call; convertView is never reused.
            val v = LayoutInflater.from(context).inflate(R.layout.login_choose_tenant_item,
                parent, false)
            v.findViewById<TextView>(R.id.title).text = t.name
            return v
        }
        override fun getItem(position: Int): Any {
            return tenants[position]
        }
        override fun getItemId(position: Int): Long {
            // The row id is the tenant id widened to Long.
            return tenants[position].id.toLong()
        }
        override fun getCount(): Int {
            return tenants.size
        }
    }
}
