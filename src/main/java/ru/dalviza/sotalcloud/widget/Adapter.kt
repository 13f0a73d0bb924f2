/*
 * Feeds a RecyclerView from an append-only list of arbitrary items and hands view creation and
 * binding to presenters chosen per item by a PresenterSelector. onCreateViewHolder indexes back
 * into getPresenters(), so that list must keep a stable order and hold every presenter
 * selectPresenter can return.
 */
package ru.dalviza.sotalcloud.widget

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class Adapter(private val selector: PresenterSelector) : RecyclerView.Adapter<ViewHolder>() {
    private val items: MutableList<Any> = mutableListOf()

    /**
     * Wraps a single presenter in a selector that returns it for every item, so all items share
     * view type 0.
     */
    constructor(presenter: Presenter): this(object : PresenterSelector {
        override fun selectPresenter(item: Any?): Presenter = presenter
        override fun getPresenters(): List<Presenter> = listOf(presenter)
    })

    override fun getItemCount() = items.size

    // The view type is the index of the item's presenter in the selector's list
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return selector.selectPresenter(item)
            .let { selector.getPresenters().indexOf(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return selector.getPresenters()[viewType].onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        selector.selectPresenter(item).onBindViewHolder(holder, item)
    }

    fun add(item: Any) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }
}
