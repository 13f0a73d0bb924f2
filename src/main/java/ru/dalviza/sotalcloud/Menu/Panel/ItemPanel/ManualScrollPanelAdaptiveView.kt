/*
 * Shows a horizontal RecyclerView whose rows are PanelItems built on each bind by a
 * PanelItemBuilder from raw data objects. The constructor wires the layout manager and adapter,
 * and setData hands a new list to the adapter 200 ms later. indexOfBorderVisible picks which
 * ChannelCover row draws its border. Each bound item view is tagged with a weak reference to its
 * ViewHolder, and getItemPaneByNum follows that tag from an on-screen row back to its PanelItem. A
 * click goes from the item view to the adapter's ItemClickListener, then on to the
 * OnClickItemListener with the position captured when the row was bound.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import ru.dalviza.sotalcloud.BaseActivity
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.PanelFabric
import ru.dalviza.sotalcloud.Menu.Panel.Item.ChannelCover
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItemBuilder
import ru.dalviza.sotalcloud.R

class ManualScrollPanelAdaptiveView : BaseLayoutView {
    /**
     * Setting this rebinds every row, so both the old and the new selected row redraw their
     * border; the default -1 matches no position, so no border shows.
     */
    var indexOfBorderVisible: Int
        get() = adapter.selectedPosition
        set(value) {
            adapter.selectedPosition = value
            adapter.notifyDataSetChanged()
        }

    private val layoutManager: LinearLayoutManager
    private val recyclerView: RecyclerView
    private val adapter: PanelsViewAdapter

    @Throws(Exception::class)
    constructor(
        context: Context,
        itemType: String,
        onClickItemListener: ManualScrollPanelAdaptive.OnClickItemListener?
    ) : super(context, R.layout.panel_scroll_list_adaptive) {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager.isItemPrefetchEnabled = true
        layoutManager.initialPrefetchItemCount = 2
        recyclerView = findViewById(R.id.list)
        recyclerView.layoutManager = layoutManager
        // The base view's style must already be set here; the !! throws if it is null.
        recyclerView.setBackgroundColor(style!!.general.backgroundColor())
        adapter = PanelsViewAdapter(context, itemType)
        // Without a listener the adapter's clickListener stays null and rows are bound with no
        // click handler.
        if (onClickItemListener != null) {
            adapter.setClickListener(object : PanelsViewAdapter.ItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    onClickItemListener.onItemClickedIndex(position)
                }
            })
        }
        recyclerView.adapter = adapter
    }

    fun setData(dataList: List<Any>) {
        // Handler() uses the calling thread's Looper, so this needs a Looper thread. For 200 ms
        // the adapter still shows the old list. Several calls take effect in the order they were
        // posted.
        Handler().postDelayed({
            adapter.setData(dataList)
            adapter.notifyDataSetChanged()
        }, 200)
    }

    fun setModuleDelegate(moduleDelegate: ModuleDelegate) {
        adapter.setDelegate(moduleDelegate)
        // Re-attach the adapter so every row is bound again with the new delegate
        recyclerView.adapter = null
        recyclerView.adapter = adapter
    }

    /**
     * Only rows that are laid out right now can be found, because findViewByPosition returns null
     * for a position that is off screen. The lookup runs from the row, to its first child (the
     * view added by setPanelItem), to that child's tag, to the holder, and then to the holder's
     * item.
     */
    fun getItemPaneByNum(index: Int): PanelItem<*>? {
        if (index < 0) return null
        val linearLayout = layoutManager.findViewByPosition(index) as ViewGroup?
        if (linearLayout != null) if (linearLayout.getChildAt(0) != null) if (linearLayout.getChildAt(0)
                .getTag() != null
        ) {
            // The tag is set in onBindViewHolder; the cast is unchecked.
            val weakReference =
                linearLayout.getChildAt(0).getTag() as WeakReference<PanelsViewAdapter.ViewHolder?>
            val viewHolder = weakReference.get()
            if (viewHolder != null) {
                return viewHolder.myPanelItem
            } else {
                return null
            }
        }
        return null
    }

    /**
     * A negative position is clamped to 0, so -3 scrolls to row 0. The animated scroll is posted,
     * so it runs after the current message finishes.
     */
    internal fun scrollToPosition(position: Int) {
        var position = position
        if (position < 0) position = 0
        val finalPosition = position
        Handler().post { recyclerView.smoothScrollToPosition(finalPosition) }
    }

    /**
     * Same clamping, but the list jumps without animation at once.
     */
    fun scrollToPositionFast(position: Int) {
        var position = position
        if (position < 0) position = 0
        recyclerView.scrollToPosition(position)
    }

    internal fun scrollToView(view: View) {
    }

    class PanelsViewAdapter @Throws(Exception::class) constructor(context: Context, itemType: String) :
        RecyclerView.Adapter<PanelsViewAdapter.ViewHolder>() {
        /**
         * Built once from itemType, and every row is created through this one builder.
         */
        private val builder: PanelItemBuilder?
        private val inflater: LayoutInflater?


        var selectedPosition: Int = -1

        private var data: List<Any> = emptyList()
        private var moduleDelegate: ModuleDelegate? = null
        private var clickListener: ItemClickListener?=null

        init {
            builder = PanelFabric.createItemBuilder(context, itemType)
            this.inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater!!.inflate(R.layout.recyclerview_row, parent, false)
            return ViewHolder(view)
        }

        fun setData(dataList: List<Any>) {
            this.data = dataList
        }

        /**
         * A new PanelItem is built on every bind, even for a recycled holder. If the builder
         * returns null, the holder keeps its earlier view and item.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val itemData = data.get(position)

            val item = builder!!.create(itemData)
            if (item != null) {
                holder.myPanelItem = item

                val listener = clickListener
                if (listener != null) {
                    // This is the bind-time position; notifyDataSetChanged rebinds every row,
                    // which refreshes it.
                    val finalPosition = position
                    item.view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            listener.onItemClick(null, finalPosition)
                        }
                    })
                }
                if (item is ChannelCover) {
                    item.view.setBorderVisibility(selectedPosition == position)
                }
                // getItemPaneByNum reads this tag. The reference is weak, so the view does not
                // keep the holder alive.
                val holderWeakReference: WeakReference<ViewHolder> = WeakReference(holder)
                item.view.setTag(holderWeakReference)

                // Replaces whatever view the recycled row held before with this item's view.
                holder.setPanelItem(item)

                item.setDelegate(moduleDelegate)
                item.setStyle(BaseActivity.baseActivityStyle)
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Only rows bound after this call get the delegate, which is why setModuleDelegate
         * re-attaches the adapter.
         */
        fun setDelegate(moduleDelegate: ModuleDelegate) {
            this.moduleDelegate = moduleDelegate
        }

        /**
         * An index outside 0 until data.size gives null instead of throwing.
         */
        fun getItemData(position: Int): Any? {
            return data.getOrNull(position)
        }


        class ViewHolder : RecyclerView.ViewHolder {
            internal var myPanelItem: PanelItem<*>? = null

            /**
             * The padding is left and right block margins plus top and bottom stripe margins; it
             * is skipped while no style exists.
             */
            constructor(itemView: View) : super(itemView) {
                val style = BaseActivity.baseActivityStyle
                if (style != null) {
                    itemView.setPadding(
                        style.block.leftMargin(),
                        style.stripe.topMargin(),
                        style.block.rightMargin(),
                        style.stripe.bottomMargin()
                    )
                }
            }

            internal fun setPanelItem(panelItem: PanelItem<*>) {
                // The root of recyclerview_row must be a ViewGroup, or this cast throws.
                val linearLayout = itemView as ViewGroup
                linearLayout.removeAllViews()
                linearLayout.addView(panelItem.view)
            }
        }

        internal fun setClickListener(itemClickListener: ItemClickListener) {
            this.clickListener = itemClickListener
        }
        interface ItemClickListener {
            fun onItemClick(view: View?, position: Int)
        }
    }
}
