/*
 * Shows tenants as selectable covers in an overlay on the login screen, and lets a TV remote move
 * a highlight across them. Call setItemList once the panel exists. It rebuilds the covers, builds
 * a vertical container holding a close icon and a panel chosen by device type, then styles and
 * prepares that panel. The cover list is shared: the panel's item supplier returns it, and key
 * handling indexes into it through selectionIndex, which updateSelection clamps to the list
 * bounds. show and hide play enter and exit animations, and hide detaches the overlay when its
 * exit animation ends.
 */
package ru.dalviza.sotalcloud.Login

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Panel.Item.OperatorCover
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.CollectionPanel
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.ItemListPanel
import ru.dalviza.sotalcloud.Menu.Panel.ItemPanel.ManualScrollPanel
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.SimpleAnimationListener
import ru.dalviza.sotalcloud.api.Tenant

class LoginOperatorPanel(context: Context) : FrameLayout(context) {
    private val remoteDeviceService = RemoteDeviceService()
    /**
     * Assigned by createPhoneOperatorPanel or createTabletOperatorPanel; setupOperatorPanel
     * dereferences it with !!, so it must run after one of them.
     */
    private                     var operatorPanel      : ItemListPanel<*>? = null
    private val itemList = ArrayList<PanelItem<*>>()
    /**
     * Index of the highlighted cover, or null for no highlight; show resets it to 0 only when it
     * is already non-null.
     */
    private                     var selectionIndex     : Int? = null

    init {
        filterTouchesWhenObscured = true
        if (Device.getType() === Device.Type.TV) {
            selectionIndex = 0
            // itemList is still empty at this point, so updateSelection sets selectionIndex back
            // to null.
            updateSelection()
        }
    }

    //    Action
    fun setItemList(operatorList: List<Tenant>, style: StyleService) {
        // Order matters: the panel's supplier returns itemList, so covers come first, and setup
        // needs the panel that the second step creates.
        createOperatorItemList(operatorList)
        createOperatorPanel(style)
        setupOperatorPanel(style)
    }

    private fun createOperatorItemList(operatorList: List<Tenant>) {
        // Drops covers from an earlier call so that selection indices refer only to the new
        // tenants.
        itemList.clear()
        for (tenant in operatorList) {
            val operatorCover = OperatorCover(context, tenant)
            operatorCover.onChooseListener = {  }
            itemList.add(operatorCover)
        }
    }

    private fun createOperatorPanel(style: StyleService) {
        val viewParent = LinearLayout(context)
        addView(viewParent)
        ViewService.changeViewSize(viewParent, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        viewParent.orientation = LinearLayout.VERTICAL
        viewParent.setBackgroundColor(if (AppDecisionConfig.forceAndroidResBackgroundColors) resources.getColor(R.color.mainBackgroundColor) else style.general.backgroundColor())
        // The cast holds because addView into this FrameLayout gave the child
        // FrameLayout.LayoutParams.
        val parentLayoutParams = viewParent.layoutParams as FrameLayout.LayoutParams
        // With width MATCH_PARENT and height WRAP_CONTENT, this centres the container vertically
        // in the overlay.
        parentLayoutParams.gravity = Gravity.CENTER_VERTICAL
        // Added before the panel, so the icon sits above it in the vertical layout.
        createCloseButton(viewParent, style)
        when (Device.getType()) {
            Device.Type.Phone -> createPhoneOperatorPanel(itemList, viewParent)
            Device.Type.Tablet -> createTabletOperatorPanel(itemList, viewParent)
            // TV shares the tablet layout.
            Device.Type.TV -> createTabletOperatorPanel(itemList, viewParent)
        }
    }

    private fun createCloseButton(viewParent: ViewGroup, style: StyleService) {
        val colorImageView = ColorImageView(context)
        colorImageView.setImageResource(R.drawable.player_error)
        colorImageView.setColor(style.general.activeColor())
        viewParent.addView(colorImageView)
        // Same cast reasoning: the parent is a LinearLayout, so the params are
        // LinearLayout.LayoutParams.
        val layoutParams = colorImageView.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.END
        // Margins scale with the device; at scale 2.0 this gives 20 px on top and 40 px on the
        // right.
        layoutParams.topMargin = Math.round(10f * Device.getScale()).toInt()
        layoutParams.rightMargin = Math.round(20f * Device.getScale()).toInt()
    }

    private fun createPhoneOperatorPanel(itemList: List<PanelItem<*>>, viewParent: ViewGroup) {
        val scrollView = ScrollView(context)
        viewParent.addView(scrollView)
        // The phone panel sits inside a ScrollView for vertical scrolling; its supplier returns
        // the same list object as itemList.
        operatorPanel = CollectionPanel.base(context, { emptyList<Any>() }, { itemList })
        scrollView.addView(operatorPanel!!.view)
    }

    private fun createTabletOperatorPanel(itemList: List<PanelItem<*>>, viewParent: ViewGroup) {
        operatorPanel = ManualScrollPanel(context, { emptyList<Any>() }, { itemList })
        viewParent.addView(operatorPanel!!.view)
        // Resizing must follow addView, because layout params exist only after the view is
        // attached.
        ViewService.changeViewSize(operatorPanel!!.view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    private fun setupOperatorPanel(style: StyleService) {
        operatorPanel!!.setStyle(style)
        // On success the panel is shown and resumed; on failure the whole overlay plays its hide
        // animation and is removed.
        operatorPanel!!.prepare().subscribe(
            {
                operatorPanel!!.onShow()
                operatorPanel!!.onResume()
            },
            {
                hide()
            }
        )
    }

    fun show() {
        visibility = VISIBLE
        // Restarts the highlight at the first cover each time the overlay appears.
        if (selectionIndex != null) {
            selectionIndex = 0
            updateSelection()
        }
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear_operator_panel))
    }

    fun hide() {
        val animation = AnimationUtils.loadAnimation(context, R.anim.disappear_operator_panel)
        animation.setAnimationListener(object : SimpleAnimationListener() {
            // Removal waits for the exit animation to finish, while visibility is set to GONE
            // right after the animation starts.
            override fun onAnimationEnd() {
                (parent as ViewGroup).removeView(this@LoginOperatorPanel)
            }
        })
        startAnimation(animation)
        visibility = GONE
    }

    //    Handle key
    fun handleKey(keyCode: Int): Boolean {
        // Key codes that map to no remote key give null and fall through to return false.
        val currentKey = remoteDeviceService.checkKeyCode(keyCode)
        if (currentKey != null) {
            when (currentKey) {
                RemoteDeviceService.Key.Left -> {
                    selectLeft()
                    return true
                }
                RemoteDeviceService.Key.Right -> {
                    selectRight()
                    return true
                }
                RemoteDeviceService.Key.Center -> {
                    confirmSelection()
                    return true
                }
                // Back is consumed only while the overlay is attached; otherwise the method
                // returns false.
                RemoteDeviceService.Key.Back ->
                    if (getParent() != null) {
                        hide()
                        return true
                    }
                else -> {}
            }
        }
        return false
    }

    private fun selectLeft() {
        if (selectionIndex == null) {
            selectionIndex = 0
        } else {
            // May go below zero; updateSelection clamps it, so Left at index 0 gives -1, which
            // becomes 0.
            selectionIndex = selectionIndex!! - 1
        }
        updateSelection()
    }

    private fun selectRight() {
        if (selectionIndex == null) {
            selectionIndex = 0
        } else {
            // May pass the end; with 3 covers, Right at index 2 gives 3, which updateSelection
            // clamps to 2.
            selectionIndex = selectionIndex!! + 1
        }
        updateSelection()
    }

    private fun confirmSelection() {
        // With no highlight, Center does nothing, but handleKey still reports the key as handled.
        val currentIndex = selectionIndex ?: return
        itemList[currentIndex].onTap()
    }

    private fun updateSelection() {
        // An empty list always clears the selection, whatever the index was.
        if (itemList.isEmpty()) {
            selectionIndex = null
        } else {
            if (selectionIndex != null) {
                if (selectionIndex!! < 0) {
                    selectionIndex = 0
                } else if (selectionIndex!! >= itemList.size) {
                    selectionIndex = itemList.size - 1
                }
            } else {
                selectionIndex = null
            }
        }
        // Afterwards at most one cover has TV selection enabled; all covers are disabled when
        // selectionIndex is null.
        for (i in itemList.indices) {
            val item = itemList[i]
            if (selectionIndex == null || i != selectionIndex) {
                item.disableTVSelection()
            } else {
                item.enableTVSelection()
            }
        }
    }
}
