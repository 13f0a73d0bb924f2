/*
 * Binds a PlayerCoverView to one program: it shows the thumbnail, picks the icon state from the
 * program's recording and timing data, and passes icon clicks on to listeners supplied by the
 * owner. The init block wires each icon to a lambda that reads the listener field when clicked, so
 * listeners set after construction still take effect. TV selection toggles the cover's highlight,
 * and the remote's Center key acts like a tap on the visible icon.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.view.KeyEvent

import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.api.Program

class ProgramPlayerCover(context: Context, private val program: Program) : VisualElement<PlayerCoverView>(context, PlayerCoverView(context)) {
    private val app: SotalcloudApplication = SotalcloudApplication.instance

    /**
     * These default to no-ops, so a click before a listener is set does nothing.
     */
    private var onPlayListener: () -> Unit = {}
    private var onRecordListener: () -> Unit = {}
    private var onCancelRecordingListener: () -> Unit = {}

    init {
        // Update cover
        program.thumbnail?.let { view.updateCover(it) }
        // Update user features state
        updateView()
        // Create listeners
        view.setPlayAction { onPlayListener() }
        view.setRecordAction { onRecordListener() }
        view.setCancelRecordAction { onCancelRecordingListener() }
    }

    /**
     * The branch order decides the state: recorded first, then a DVR entry, then timing. For
     * example, a started program whose dvr state is "scheduled" shows cancel-record, not play. A
     * dvr state outside the listed values changes nothing and leaves the previous icon showing.
     */
    fun updateView() {
        val dvr = program.dvr
        when {
            // Recorded programs can be played
            program.recorded -> view.setAssetAvailable()
            // Show the recording state for scheduled or running recordings
            dvr != null -> {
                when (dvr.state) {
                    "recorded" -> view.setAssetAvailable()
                    "pending", "scheduled", "recording" -> view.setRecordState()
                }
            }
            // Running programs can be played, future ones recorded if nPVR is enabled
            program.started() && !program.finished() -> view.setAssetAvailable()
            // A future program only offers recording when the tenant has npvr enabled. Otherwise
            // it falls through to unavailable, as does a finished program that was not recorded.
            !program.started() && app.me.tenant.npvr -> view.setRecordAvailability()
            else -> view.setAssetUnavailable()
        }
    }

    fun setOnPlayListener(listener: () -> Unit) {
        onPlayListener = listener
    }
    fun setOnRecordListener(listener: () -> Unit) {
        onRecordListener = listener
    }
    fun setOnCancelRecordingListener(listener: () -> Unit) {
        onCancelRecordingListener = listener
    }

    override fun enableTVSelection() {
        super.enableTVSelection()

        view.setSelection(true)
    }

    override fun disableTVSelection() {
        super.disableTVSelection()

        view.setSelection(false)
    }

    /**
     * Only the Center key is consumed, returning true; every other key returns false so it can be
     * handled elsewhere.
     */
    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        when (key) {
            RemoteDeviceService.Key.Center -> {
                view.handleTap()

                return true
            }
            else -> return false
        }
    }

}
