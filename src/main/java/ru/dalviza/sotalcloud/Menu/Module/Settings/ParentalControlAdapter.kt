/*
 * Builds cells for the parental-control channel list, showing each asset's poster and name and a
 * block icon when the asset is blocked. It keeps a selection index for remote-control navigation,
 * moved one step at a time by selectNext and selectPrevious. The highlight background is drawn
 * only on that row, and only while showSelection is in effect. Every selection change calls
 * notifyDataSetChanged so the ListView rebinds the visible cells.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Asset

class ParentalControlAdapter(context: Context, private val style: StyleService) : BaseAdapter() {
    var channelList: List<Asset> = listOf()
    private val layoutInflater = LayoutInflater.from(context)
    private var isShowSelection: Boolean = false
    /**
     * Not reset when channelList is replaced, so it keeps pointing at the same position in the new
     * list.
     */
    var selectionIndex: Int = 0
        private set

    override fun getView(index: Int, convertView: View?, viewGroup: ViewGroup): View {
        // Recycled cells are reused, which is why the block icon and the selection background are
        // set on every bind.
        val view = convertView ?: layoutInflater.inflate(R.layout.parental_control_channel_cell, viewGroup, false)
        // getOrNull tolerates an index past the list end; such a cell keeps its previous content.
        val asset = channelList.getOrNull(index)

        if(asset != null) {
            val channelIcon = view.findViewById<NetImageView>(R.id.channel_icon)
            asset.getPoster()?.let { channelIcon.setResource(it) }
            val channelTitle = view.findViewById<TextView>(R.id.channel_title)
            channelTitle.text = asset.name

            val blockIcon = view.findViewById<ColorImageView>(R.id.block_icon)
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not a channel is blocked.
            if (asset.blocked) {
                blockIcon.visibility = View.VISIBLE
            } else {
                blockIcon.visibility = View.INVISIBLE
            }
        }

        // Applied even when the asset is missing, and null clears any highlight left on a recycled
        // cell.
        val selectionBackground: Drawable? = if (isShowSelection && index == selectionIndex) { RemoteDeviceService.selectionBackground(style) } else { null }
        view.findViewById<View>(R.id.selection_view).background = selectionBackground

        return view
    }

    override fun getItem(index: Int): Any? {
        return channelList.getOrNull(index)
    }

    override fun getItemId(index: Int): Long {
        // A missing asset or id yields 0.
        return channelList.getOrNull(index)?.id?.toLong() ?: 0
    }

    override fun getCount(): Int {
        return channelList.size
    }

    fun selectNext(): Boolean {
        // Stops at the last row, for example count 5 with the index at 4 returns false with
        // nothing changed. With an empty list the bound is -1, so it also returns false.
        if (selectionIndex >= count - 1) return false
        selectionIndex += 1
        showSelection()
        return true
    }

    fun selectPrevious(): Boolean {
        // Stops at the first row. A true result means the index moved and the highlight is now
        // shown.
        if (selectionIndex <= 0) return false
        selectionIndex -= 1
        showSelection()
        return true
    }

    fun hideSelection() {
        isShowSelection = false
        notifyDataSetChanged()
    }

    fun showSelection() {
        isShowSelection = true
        notifyDataSetChanged()
    }
}
