/*
 * Feeds a RecyclerView with asset covers, each wrapped in a padded FrameLayout, and tracks one
 * optional selected index. Callers add items with append, empty the list with clear, and move the
 * highlight with select and deselect. Each of these sends the matching change notification, so
 * only the affected rows rebind.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import ru.dalviza.sotalcloud.BaseActivity
import ru.dalviza.sotalcloud.Menu.Panel.Item.VideoCoverView
import ru.dalviza.sotalcloud.api.Asset

class GenreAssetPanelAdapter(var onClickListener: (v: View) -> Unit) :
    RecyclerView.Adapter<GenreAssetPanelAdapter.ViewHolder>() {

    class ViewHolder(wrapper: FrameLayout, var cover: VideoCoverView) :
        RecyclerView.ViewHolder(wrapper)

    private val content: MutableList<Asset> = mutableListOf()

    /**
     * Index into content of the highlighted cover, or null when nothing is highlighted.
     */
    var selected: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            GenreAssetPanelAdapter.ViewHolder {

        val style = BaseActivity.baseActivityStyle

        val root = FrameLayout(parent.context)

        root.layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

        root.setPadding(
            style.block.leftMargin(),
            style.stripe.topMargin(),
            style.block.rightMargin(),
            style.stripe.bottomMargin()
        )

        val cover = VideoCoverView(parent.context)
        cover.setStyle(style)
        root.addView(cover)

        return ViewHolder(root, cover)
    }

    override fun getItemCount(): Int {
        return content.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.cover.setVideo(content[position])
        // Binding recomputes the highlight from selected, which is why select and deselect notify
        // the rows they change.
        holder.cover.changeSelection(selected != null && position == selected)
        holder.itemView.setOnClickListener { onClickListener.invoke(it) }
    }

    fun get(position: Int): Asset? {
        if (position >= content.size)
            return null

        return content[position]
    }

    fun clear() {
        val oldSize = content.size
        content.clear()
        // Uses the size taken before clearing; for example, three items are reported as removed
        // from positions 0 through 2.
        notifyItemRangeRemoved(0, oldSize)
    }

    fun append(content: List<Asset>) {
        val oldSize = this.content.size
        this.content.addAll(content)
        // The inserted range starts at the old end: with 3 items and 2 appended, positions 3 and 4
        // are reported.
        notifyItemRangeInserted(oldSize, content.size)
    }

    fun deselect() {
        val lastSelected = selected
        selected = null

        if (lastSelected != null)
            notifyItemChanged(lastSelected)
    }

    /**
     * Returns false and keeps the current selection when index is past the end. Otherwise it
     * rebinds both the previous row and the new row, so only one shows as selected.
     */
    fun select(index: Int): Boolean {
        if (index >= itemCount)
            return false

        val lastSelected = selected
        selected = index

        if (lastSelected != null)
            notifyItemChanged(lastSelected)

        notifyItemChanged(index)

        return true
    }
}
