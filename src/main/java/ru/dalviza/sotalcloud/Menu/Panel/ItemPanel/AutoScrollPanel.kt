/*
 * Runs a horizontal carousel that moves one item at a time. It steps on its own every 5750 ms, and
 * also on swipes or on Left/Right remote keys. Each step changes currentElement, turns it into a
 * pixel offset in calculatePosition, scrolls the CustomHorizontalScrollView there and moves the TV
 * selection to that item. Stepping wraps within indices 1 to size-2 by snapping without animation
 * before the animated step. The timer starts on resume, restarts on every manual step so the next
 * automatic step waits a full period, and is cancelled on pause.
 */
package ru.dalviza.sotalcloud.Menu.Panel.ItemPanel

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import java.util.Timer
import java.util.TimerTask
import ru.dalviza.sotalcloud.Menu.Base.BaseView
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.View.CustomHorizontalScrollView
import ru.dalviza.sotalcloud.Utility.View.SmartOnTouchListener

class AutoScrollPanel(context: Context, dataProducer: (SotalcloudApplication) -> List<Any>, itemProducer: (List<Any>) -> List<PanelItem<*>>): ScrollPanel(context, dataProducer, itemProducer) {
    private val scrollView: CustomHorizontalScrollView
    private var timer: Timer? = null
    /**
     * Index of the item shown and selected; it starts at 1 and is not reset when the item list
     * changes.
     */
    private var currentElement = 1
    /**
     * True only while the panel holds TV selection; it gates the Left/Right handling in
     * handleRemoteKey.
     */
    private var isSelected = false

    init {
        scrollView = view.findViewById(R.id.scroll_view) as CustomHorizontalScrollView
        scrollView.enableTouch()

        val touchView = view.findViewById<android.view.View>(R.id.touch_view)
        touchView.setOnTouchListener(object : SmartOnTouchListener(context) {
            override fun swipeLeft(startEvent: MotionEvent, event: MotionEvent) {
                startAutoScroll()
                moveToNext()
            }

            override fun swipeRight(startEvent: MotionEvent, event: MotionEvent) {
                startAutoScroll()
                moveToPrevious()
            }

            override fun tap(event: MotionEvent) {
                // Bounds-checked because the list may be empty or shorter than currentElement.
                if (currentElement >= 0 && currentElement < itemList.size) {
                    itemList[currentElement].onTap()
                }
            }
        })
    }

    override fun setItemList(itemList: List<PanelItem<*>>) {
        super.setItemList(itemList)
        updateSelection()
    }

    override fun onResume() {
        super.onResume()

        // Deferred with view.post, so the snap in startAutoScroll reads item widths on a later
        // UI-thread turn rather than during resume.
        view.post { startAutoScroll() }
    }

    override fun onPause() {
        super.onPause()

        timer?.cancel()
        timer = null
    }

    private fun startAutoScroll() {
        // Snaps to the current item without animation before any new step is taken.
        updateScrollPosition(false)

        timer?.cancel()

        // With zero or one item no timer runs, though any old timer is still cancelled above.
        if (itemList.size > 1) {
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's background thread, so the step is posted back
                    // to the view's thread.
                    view.post { moveToNext() }
                }
            }, 5750, 5750)
        }
    }

    /**
     * With five items, stepping back from index 1 snaps to 3 and then animates to 2.
     */
    private fun moveToPrevious() {
        // Wrap around: jump without animation before stepping back
        if (currentElement == 1) {
            currentElement = itemList.size - 2
            updateScrollPosition(false)
        }
        currentElement -= 1
        updateScrollPosition(true)
        updateSelection()
    }

    /**
     * With five items, stepping forward from index 3 snaps to 1 and then animates to 2, so the
     * visible index stays between 1 and 3.
     */
    fun moveToNext() {
        // Wrap around: jump without animation before stepping forward
        if (currentElement == itemList.size - 2) {
            currentElement = 1
            updateScrollPosition(false)
        }
        currentElement += 1
        updateScrollPosition(true)
        updateSelection()
    }

    private fun updateScrollPosition(animate: Boolean) {
        val position = calculatePosition()
        if (animate) {
            scrollView.scrollTo(position, 0, 750)
        } else {
            scrollView.scrollTo(position, 0, 0)
        }
    }

    /**
     * Assumes every item has the current item's width and inset: the index times (width plus
     * inset) gives the item's left edge, less the offset that centres it on screen. With screen
     * width 1920, item width 1200 and inset 40, startOffset is 360 and index 2 scrolls to
     * 2*1240-360=2120.
     */
    private fun calculatePosition(): Int {
        // An out-of-range index, including any index on an empty list, scrolls to 0.
        if (currentElement < 0 || itemList.size <= currentElement) { return 0 }

        val element = itemList[currentElement]

        val scrollInset = (element.view as BaseView).marginInset.horizontalInset()
        val startOffset = (Device.getWidth() - element.view.width) / 2

        return currentElement * (element.view.width + scrollInset) - startOffset
    }

    override fun enableTVSelection() {
        super.enableTVSelection()

        isSelected = true
        updateSelection()
    }

    override fun disableTVSelection() {
        super.disableTVSelection()

        isSelected = false
        changeTVSelection(null)
    }

    private fun updateSelection() {
        // Bounds-checked because setItemList may supply a list shorter than currentElement.
        if (itemList.size > currentElement && currentElement >= 0) {
            changeTVSelection(itemList[currentElement] as VisualElement<*>)
        }
    }

    /**
     * Left and Right are consumed, restarting the timer, only while the panel is selected; all
     * other keys, and all keys when not selected, go to the parent.
     */
    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        if (isSelected) {
            when (key) {
                RemoteDeviceService.Key.Left -> {
                    startAutoScroll()
                    moveToPrevious()
                }
                RemoteDeviceService.Key.Right -> {
                    startAutoScroll()
                    moveToNext()
                }
                else -> return super.handleRemoteKey(key, keyCode, event)
            }
        } else {
            return super.handleRemoteKey(key, keyCode, event)
        }
        return true
    }
}
