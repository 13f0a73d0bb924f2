/*
 * Shows a row of genre buttons inside a horizontal scroll view and reports the chosen genre
 * through changeGenre. Button views are reused across genre lists. Left and Right remote keys move
 * the selection only after the base element declines the key, and the selected button is then
 * scrolled into view.
 */
package ru.dalviza.sotalcloud.Menu.Module.Category

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.View.CustomHorizontalScrollView
import ru.dalviza.sotalcloud.api.Genre

abstract class GenreButtonPanel(
    context: Context,
    view: ViewGroup,
    private val customHorizontalScrollView: CustomHorizontalScrollView?
) :
    VisualElement<ViewGroup>(context, view) {

    /**
     * Grows but never shrinks; surplus buttons are hidden rather than removed.
     */
    private val buttonList = mutableListOf<GenreButton>()

    override fun selectionList(): MutableList<VisualElement<*>>? {
        return buttonList as MutableList<VisualElement<*>>?
    }

    abstract fun changeGenre(genre: Genre)

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        var handled = super.handleRemoteKey(key, keyCode, event)

        if (!handled) {
            when (key) {
                RemoteDeviceService.Key.Left -> handled = selectPrevious()
                RemoteDeviceService.Key.Right -> handled = selectNext()
                else -> {}
            }
        }

        // Runs whether or not the key was handled, keeping the current leaf selection visible.
        getLeafSelection()?.let {
            val button = it.view
            scrollToView(button)
        }

        return handled
    }

    /**
     * Scrolls by the smallest offset that brings the element's screen bounds inside the scroll
     * view. With the scroll view at x 100 and width 500, an element at x 60 scrolls by -40, and
     * one at x 550 with width 100 scrolls by 50. Requires a non-null scroll view from the
     * constructor.
     */
    fun scrollToView(element: View) {
        val location = IntArray(2)
        element.getLocationOnScreen(location)

        val scrollViewLoc = IntArray(2)
        val scrollView = customHorizontalScrollView!!
        scrollView.getLocationOnScreen(scrollViewLoc)

        if (location[0] < scrollViewLoc[0]) {
            val left = scrollViewLoc[0] - location[0]
            scrollView.scrollBy(-left, 0)
        } else if (location[0] + element.width > scrollViewLoc[0] + scrollView.width) {
            val right = location[0] + element.width - scrollViewLoc[0] - scrollView.width
            scrollView.scrollBy(right, 0)
        }
    }

    fun setGenres(genreList: List<Genre>) {
        for (i in 0 until buttonList.size) {
            if (i < genreList.size)
                buttonList[i].show()
            else
                buttonList[i].hide()
        }

        for (i in buttonList.size until genreList.size) {
            val button = GenreButton(context)
            addChild(button)
            view.addView(button.view)
            buttonList.add(button)
        }

        for (i in 0 until genreList.size) {
            val genre = genreList[i]
            val button = buttonList[i]

            button.setText(genre.name)

            // Selecting a button reports its genre and clears the highlight on every other button,
            // whether visible or hidden.
            button.setOnSelectListener {
                changeGenre(genre)

                buttonList.forEach { m ->
                    if (m !== button)
                        m.changeSelection(false)
                }
            }

            button.changeSelection(i == 0)
        }

        // The first genre is reported at once to match the first button's initial highlight; an
        // empty list reports nothing.
        if (genreList.isNotEmpty())
            changeGenre(genreList[0])
    }
}
