/*
 * Hosts a ListView of channels backed by ParentalControlAdapter and forwards selection commands to
 * it. A tap on a row and activeSelection both report the chosen index and asset through the single
 * listener. The list is not focusable, so selection moves only through the forwarded adapter
 * methods.
 */
package ru.dalviza.sotalcloud.Menu.Module.Settings

import android.content.Context
import android.widget.ListView

import ru.dalviza.sotalcloud.Menu.Base.BaseView
import ru.dalviza.sotalcloud.api.Asset

class ParentalControlModuleView(context: Context) : BaseView(context) {
    private val channelListView = ListView(context)
    val adapter = ParentalControlAdapter(context, style)
    /**
     * The default does nothing, so picks made before setChannelSelectedListener is called are
     * dropped.
     */
    private var channelSelectedListener: (index: Int, channel: Asset) -> Unit = { _, _ -> }

    init {
        channelListView.isFocusable = false
        channelListView.adapter = adapter
        this.addView(channelListView)
        channelListView.setOnItemClickListener { _, _, index, _ ->
            val channel = adapter.getItem(index) as Asset
            channelSelectedListener(index, channel)
        }
    }

    /**
     * Takes exactly the list's measured size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        channelListView.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(channelListView.measuredWidth, channelListView.measuredHeight)
    }

    /**
     * Replaces the adapter's list and redraws. The selection index is left unchanged.
     */
    fun setChannelList(channelList: List<Asset>) {
        adapter.channelList = channelList
        adapter.notifyDataSetChanged()
    }

    fun setChannelSelectedListener(listener: (index: Int, channel: Asset) -> Unit) {
        channelSelectedListener = listener
    }

    fun selectNext(): Boolean = adapter.selectNext()
    fun selectPrevious(): Boolean = adapter.selectPrevious()
    fun hideSelection() { adapter.hideSelection() }
    fun showSelection() { adapter.showSelection() }
    fun activeSelection() {
        // On an empty list getItem returns null and this non-null cast throws.
        val channel = adapter.getItem(adapter.selectionIndex) as Asset
        channelSelectedListener(adapter.selectionIndex, channel)
    }
}
