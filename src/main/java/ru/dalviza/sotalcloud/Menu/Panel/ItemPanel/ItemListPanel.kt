/*
 * A base for panels whose items come from two producers. dataProducer runs on the IO dispatcher
 * with the application, itemProducer turns its raw list into PanelItems on the main thread, and
 * setItemList hands the result to the subclass's container hooks. prepare performs the first load
 * as a Completable. reload blocks the screen and reports failures through the delegate. A
 * main-looper handler can repeat reload periodically once planUpdateByTime sets a delay: onShow
 * restarts that timer and onStop cancels it. Remote Left and Right keys move the selection among
 * the items.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View

import io.reactivex.Completable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.Menu.Panel.Panel
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService

abstract class ItemListPanel<ViewType : View>(context: Context, view: ViewType, internal val dataProducer: (app: SotalcloudApplication) -> List<Any>,
                                              internal val itemProducer: (list: List<Any>) -> (List<PanelItem<*>>)) :
        Panel<ViewType>(context, view) {

    public var itemList: List<PanelItem<*>> = emptyList()
        private set

    open fun setItemList(itemList: List<PanelItem<*>>) {
        // The order matters: old views are cleared while the previous list is still set, then the
        // container is rebuilt from the new list, and only then are the items registered as
        // children.
        clearContainer()

        this.itemList = itemList
        updateItemContainer()
        setChildren(itemList)
    }

    /**
     * An index outside 0 until itemList.size throws IndexOutOfBoundsException. The elements
     * themselves are non-null.
     */
    fun getItem(pos: Int): PanelItem<*>? = itemList[pos]

    override fun prepare(): Completable {
        return Completable.create { emitter ->
            GlobalScope.launch(Dispatchers.Main) {
                // If dataProducer throws, the error goes to the emitter and setItemList is
                // skipped, so the previous items stay.
                val list = try {
                    withContext(Dispatchers.IO) {
                        dataProducer(app)
                    }
                } catch (e: Exception) {
                    emitter.onError(e)
                    return@launch
                }
                setItemList(itemProducer(list))
                emitter.onComplete()
            }
        }
    }




    /**
     * The panel is selectable when at least one item is. An empty list gives false.
     */
    override fun canBeSelected() = itemList.any { it.canBeSelected() }

    override fun selectionList(): List<ru.dalviza.sotalcloud.Menu.Base.VisualElement<*>>? {
        return this.itemList
    }




    private val updateHandler = Handler(Looper.getMainLooper())
    // Reloads only while active; otherwise keeps rescheduling itself
    private val updateRunnable = Runnable {
        if (state == VisualElement.State.Active) {
            reload()
        } else if (updateDelay != 0L) {
            planUpdateByTime(updateDelay)
        }
    }

    /**
     * Zero means no periodic updates. The value changes only through planUpdateByTime.
     */
    internal var updateDelay: Long = 0
        private set

    internal var app: SotalcloudApplication = context.applicationContext as SotalcloudApplication




    override fun onShow() {
        super.onShow()
        // Resumes the periodic schedule with the last delay when the panel is shown again.
        if (updateDelay > 0) planUpdateByTime(updateDelay)
    }

    override fun onStop() {
        super.onStop()
        // Only the pending run is cancelled. updateDelay is kept, so the next onShow restarts the
        // timer.
        updateHandler.removeCallbacks(updateRunnable)
    }

    fun planUpdateByTime(delay: Long) {
        updateDelay = delay
        // Removing the pending run first keeps at most one queued, so repeated calls reset the
        // timer instead of stacking runs.
        updateHandler.removeCallbacks(updateRunnable)
        updateHandler.postDelayed(updateRunnable, delay)
    }

    override fun reload() {
        // The catch block does not return, so unblockScreen is reached after both success and
        // failure.
        delegate.blockScreen()
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val list = withContext(Dispatchers.IO) {
                    dataProducer(app)
                }
                setItemList(itemProducer(list))
            } catch (e: Exception) {
                delegate.showError(e)
            }
            delegate.unblockScreen()
            // The next run is scheduled only after this load finishes. For example, a 30000 ms
            // delay and a 2 s load give about 32 s between load starts.
            if (updateDelay > 0) {
                planUpdateByTime(updateDelay)
            }
        }
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The parent handles the key first. Only keys it leaves unhandled can move the selection.
        if (super.handleRemoteKey(key, keyCode, event)) return true
        when (key) {
            RemoteDeviceService.Key.Right -> return selectNext()
            RemoteDeviceService.Key.Left -> return selectPrevious()
            else -> {}
        }
        return false
    }

    protected abstract fun clearContainer()
    protected abstract fun updateItemContainer()
}
