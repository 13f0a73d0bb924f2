/*
 * Shows a program or asset cover on a black background with at most one action icon over it (play,
 * unavailable marker, purchase, record or cancel record) and an optional error message. Each state
 * method makes one icon visible and hides the other four and the error text, so setErrorText has
 * to be called after the state method for the message to stay visible. Owners attach click actions
 * through the set*Action methods. handleTap lets a remote-control press trigger whichever
 * clickable icon is showing, so it runs the same action a touch would.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Resource

/**
 * The layout is inflated by the base class from asset_cover_view, and init looks up every child
 * view by id from that layout.
 */
class PlayerCoverView(context: Context) : BaseLayoutView(context, R.layout.asset_cover_view) {
    val coverView: NetImageView

    private val playButton: ColorImageView
    private val unavailableButton: ColorImageView
    private val unavailable_error_text: TextView
    private val purchaseButton: ColorImageView
    private val recordButton: ColorImageView
    private val cancelRecordButton: ColorImageView

    init {
        coverView = findViewById(R.id.cover_image)

        playButton = findViewById(R.id.play_icon)
        unavailableButton = findViewById(R.id.unavailable_icon)
        unavailable_error_text = findViewById(R.id.unavailable_error_text)
        purchaseButton = findViewById(R.id.purchase_icon)
        recordButton = findViewById(R.id.record_button)
        cancelRecordButton = findViewById(R.id.cancel_record_button)

        // FIT_CENTER with adjustViewBounds scales the whole cover into the view and keeps its
        // aspect ratio, so any leftover area shows the black background set in updateStyle.
        coverView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        coverView.imageView.adjustViewBounds = true
    }

    /**
     * All five icons get the same size and active colour, so the icon stays the same size and
     * colour whichever state is active.
     */
    override fun updateStyle() {
        super.updateStyle()

        setBackgroundColor(Color.BLACK)

        ViewService.changeViewSize(playButton, style.itemInfo.itemPlayIconSize())
        playButton.setColor(style.general.activeColor())

        ViewService.changeViewSize(unavailableButton, style.itemInfo.itemPlayIconSize())
        unavailableButton.setColor(style.general.activeColor())

        ViewService.changeViewSize(purchaseButton, style.itemInfo.itemPlayIconSize())
        purchaseButton.setColor(style.general.activeColor())

        ViewService.changeViewSize(recordButton, style.itemInfo.itemPlayIconSize())
        recordButton.setColor(style.general.activeColor())

        ViewService.changeViewSize(cancelRecordButton, style.itemInfo.itemPlayIconSize())
        cancelRecordButton.setColor(style.general.activeColor())
    }

    fun updateCover(cover: Resource) {
        coverView.setResource(cover)
    }

    /**
     * Play is the only visible icon and the error text is hidden; the click action set by
     * setPlayAction stays attached.
     */
    fun setAssetAvailable() {
        playButton.visibility = View.VISIBLE
        unavailableButton.visibility = View.GONE
        purchaseButton.visibility = View.GONE
        recordButton.visibility = View.GONE
        cancelRecordButton.visibility = View.GONE
        unavailable_error_text.visibility = View.GONE
    }

    /**
     * Only the unavailable marker is shown; handleTap never clicks it, so a remote press does
     * nothing in this state.
     */
    fun setAssetUnavailable() {
        playButton.visibility = View.GONE
        unavailableButton.visibility = View.VISIBLE
        purchaseButton.visibility = View.GONE
        recordButton.visibility = View.GONE
        cancelRecordButton.visibility = View.GONE
        unavailable_error_text.visibility = View.GONE
    }

    /**
     * Leaves the icons unchanged. It shows whatever LocaleService.getErrorText returns for the
     * given value, and the next state method hides it again.
     */
    fun setErrorText(errorText: String) {
        unavailable_error_text.text = LocaleService.getErrorText(context, errorText)
        unavailable_error_text.visibility = View.VISIBLE
    }

    fun setPurchaseRequired() {
        playButton.visibility = View.GONE
        unavailableButton.visibility = View.GONE
        purchaseButton.visibility = View.VISIBLE
        recordButton.visibility = View.GONE
        cancelRecordButton.visibility = View.GONE
        unavailable_error_text.visibility = View.GONE
    }

    fun setRecordAvailability() {
        playButton.visibility = View.GONE
        unavailableButton.visibility = View.GONE
        purchaseButton.visibility = View.GONE
        recordButton.visibility = View.VISIBLE
        cancelRecordButton.visibility = View.GONE
        unavailable_error_text.visibility = View.GONE
    }

    fun setRecordState() {
        playButton.visibility = View.GONE
        unavailableButton.visibility = View.GONE
        purchaseButton.visibility = View.GONE
        recordButton.visibility = View.GONE
        cancelRecordButton.visibility = View.VISIBLE
        unavailable_error_text.visibility = View.GONE
    }

    /**
     * Each call replaces the previous listener on that icon, and the clicked view passed to the
     * lambda is ignored.
     */
    fun setPlayAction(runnable: Runnable) {
        playButton.setOnClickListener { view -> runnable.run() }
    }

    fun setPurchaseAction(runnable: Runnable) {
        purchaseButton.setOnClickListener { v -> runnable.run() }
    }
    fun setRecordAction(runnable: Runnable) {
        recordButton.setOnClickListener { v -> runnable.run() }
    }
    fun setCancelRecordAction(runnable: Runnable) {
        cancelRecordButton.setOnClickListener { v -> runnable.run() }
    }

    /**
     * The unavailable marker is left out of this list. Once a state method has run, no more than
     * one listed icon is visible, so a tap fires at most one action.
     */
    internal fun handleTap() {
        for (view in arrayOf(playButton, purchaseButton, recordButton, cancelRecordButton)) {
            if (view.visibility == View.VISIBLE) {
                view.callOnClick()
            }
        }
    }

    /**
     * Looks up cover_foreground on every call; the local name hides the coverView field. Passing
     * false removes the selection background entirely.
     */
    internal fun setSelection(isSelect: Boolean) {
        val coverView = findViewById<View>(R.id.cover_foreground)

        coverView.background = if (isSelect) RemoteDeviceService.selectionBackground(style) else null
    }
}
