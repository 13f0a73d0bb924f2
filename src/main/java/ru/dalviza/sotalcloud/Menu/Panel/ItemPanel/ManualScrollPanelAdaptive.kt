/*
 * A panel that fills its view from a caller-supplied data loader and lets remote Left and Right
 * keys move a selected item index across the view's item panes. prepare runs the loader off the
 * main thread, passes the result to the view on the main thread and signals the returned
 * Completable; reload runs it again and sends any error to the delegate. The arrow keys are
 * handled only while the panel holds TV selection, and any other key goes to the base Panel.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.view.KeyEvent

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService

class ManualScrollPanelAdaptive(context: Context, itemType: String, private val dataProducer:(app: SotalcloudApplication) -> List<Any>, onClickItemListener: OnClickItemListener? = null) : Panel<ManualScrollPanelAdaptiveView>(context, ManualScrollPanelAdaptiveView(context, itemType, onClickItemListener)) {

    private val app = context.applicationContext as SotalcloudApplication

    var dataList:List<Any> = emptyList()
        private set
    /**
     * -1 means nothing is selected yet; enableTVSelection turns it into 0 the first time the panel
     * is entered.
     */
    var selectedItemNum = -1

    // Loads the data on the IO dispatcher, then hands it to the view on the main thread
    override fun prepare(): Completable = Completable.create { emitter ->
        GlobalScope.launch(Dispatchers.Main) {
            try {
                dataList = withContext(Dispatchers.IO) {
                    dataProducer.invoke(app)
                }
            } catch (e: Exception) {
                emitter.onError(e)
                // Returning here skips setData and onComplete, so a failed load leaves the view
                // with its old data and ends the Completable with the error only.
                return@launch
            }
            view.setData(dataList)
            emitter.onComplete()
        }
    }

    /** A module reload (after a record is deleted) loads the list again. */
    override fun reload() {
        // The success callback is empty; the refreshed data reaches the view inside prepare
        // itself.
        prepare().subscribe({}, { delegate.showError(it) })
    }

    override fun setDelegate(delegate: ModuleDelegate?) {
        // A null delegate is replaced by the null object, so the delegate used in reload is never
        // null.
        if (delegate != null) {
            this.delegate = delegate
            view.setModuleDelegate(delegate)
        } else {
            this.delegate = ModuleDelegate.nullObject
            view.setModuleDelegate(ModuleDelegate.nullObject)
        }
    }

    private var isSelected = false


    override fun updateViewStyle() {
        super.updateViewStyle()

    }

    override fun getLeafSelection(): VisualElement<*>? {
        return null
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        isSelected = true

        // Later entries keep the earlier index and do not reselect item 0.
        if (selectedItemNum == -1) {
            selectedItemNum = 0
            updateSelectionInView(selectedItemNum)
        }
    }

    override fun disableTVSelection() {
        super.disableTVSelection()
        isSelected = false
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keycode: Int, event: KeyEvent): Boolean {
        if (isSelected) {
            if (key == RemoteDeviceService.Key.Left) {
                // The index moves only if the view has a pane at the new number, so Left at 0
                // leaves it at 0, yet the key is still consumed.
                if (updateSelectionInView(selectedItemNum-1)) {
                    selectedItemNum -= 1
                    // Scrolls to the pane before the new selection: selecting 3 scrolls to 2.
                    view.scrollToPosition(selectedItemNum - 1)
                }

                return true
            } else if (key == RemoteDeviceService.Key.Right) {
                if (updateSelectionInView(selectedItemNum+1)) {
                    selectedItemNum += 1
                    // Scroll ahead of the selection only once past the first items
                    if (selectedItemNum > 2) {
                        // Moving from 3 to 4 scrolls to 5.
                        view.scrollToPosition(selectedItemNum + 1)
                    }
                }
                return true
            }
        }

        // Reached when the panel is not selected or for keys other than Left and Right.
        val handle = super.handleRemoteKey(key, keycode, event)
        getLeafSelection()?.let {
            view.scrollToView(it.view)
        }

        return handle
    }

    fun updateSelectionInView(selectedNum: Int):Boolean {
        // Returns false when the view has no pane at that number, leaving the current selection
        // untouched.
        val item = view.getItemPaneByNum(selectedNum)
        item?.let {
            changeTVSelection(it)
            it.enableTVSelection()
            return true
        }
        return false
    }

    /**
     * Reads and writes go straight to the view's own value.
     */
    var indexOfBorderVisible: Int
        get() = view.indexOfBorderVisible
        set(position) {view.indexOfBorderVisible = position}

    interface OnClickItemListener {
        fun onItemClickedIndex(assetClickedPosition: Int)
    }
}
