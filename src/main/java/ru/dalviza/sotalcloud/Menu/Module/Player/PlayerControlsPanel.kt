/*
 * Overlay controls for a video player: it wires its buttons, seek bar and option pickers to a
 * PlaybackActionListener, fades itself out after inactivity, and lets a TV remote move a highlight
 * across the controls. The constructor looks up the views inside the container, seeds
 * focusViewList and attaches the click handlers. The host then pushes state in through onTime,
 * onPlay/onPause, setVideoQualities, setAudioLanguages, setCaptions and onAdEvent, while user
 * actions go back out through actionListener. Remote navigation is held in selectedLevel (0 for
 * the seek bar, 1 for the button row) and selectedItemIndex (a position in focusViewList), both
 * driven by handleRemoteKey.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.Style.StyleService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import java.util.concurrent.TimeUnit

class PlayerControlsPanel(container: View, private val style: StyleService) {
    companion object {
        /**
         * Bit flags for setMode; each flag is a distinct power of two so they can be combined by
         * addition and tested with "and".
         */
        const val BUTTON_FASTFORWARD = 1
        const val BUTTON_REWIND = 2
        const val BUTTON_SKIP = 4
        const val SEEKBAR = 8

        /**
         * 8 + 1 + 2 + 4 = 15, so every flag is set and setMode hides nothing.
         */
        const val MODE_VIDEO = SEEKBAR + BUTTON_FASTFORWARD + BUTTON_REWIND + BUTTON_SKIP
        /**
         * No bits set, so setMode hides the seek bar panel, fast-forward and rewind.
         */
        const val MODE_LIVE = 0
    }

    /**
     * Index preselected in the quality dialog; it is only changed by setVideoQualities, not by a
     * pick in the dialog.
     */
    private var currentVideoQuality: Int = 0
    private var currentAudioLanguage: Int = 0
    private var currentCaptions: Int = 0
    private var actionListener: PlaybackActionListener? = null
    private var onVisibilityChangedListener: OnVisibilityChangedListener? = null
    /**
     * Defaults to a no-op so the favorites click handler can invoke it before any listener is set.
     */
    private var onFavorListener = {}
    private val rootView: View
    private val playButton: ImageButton
    private val ccButton: ImageButton
    private val qualityButton: ImageButton
    private val presto_rewind_button: ImageButton
    private val presto_skip_back_button: ImageButton
    private val presto_skip_forward_button: ImageButton
    private val presto_fastforward_button: ImageButton
    private val favoritesButton: ColorImageView
    private val timeSeekBar: SeekBar
    private val timeSeekBarPanel: LinearLayout
    private val elapsedTimeText: TextView
    private val durationText: TextView
    private val langTextView: TextView
    private var switchPanel: PlayerSwitchPanel? = null
    /**
     * Uses the main looper and the same runnable instance so that show() can cancel a pending fade
     * with removeCallbacks.
     */
    private val fadeOutHandler = Handler(Looper.getMainLooper())
    private val fadeOutRunnable = Runnable { hide() }

    // TV Section
    private val focusViewList = mutableListOf<View>()
    /**
     * Starts on the button row; updateSelection can also set it to -1, meaning nothing is
     * highlighted.
     */
    private var selectedLevel = 1
    // 0 - seek bar
    // 1 - play buttons panel
    private var selectedItemIndex = -1
    // 0+ - index in focusViewList
    private var videoQualities = listOf<String>()
    private var audioLanguages = listOf<AudioLanguage>()
    private var captions = listOf<String>()
    /**
     * While true, handleRemoteKey turns every key into onStopAd instead of navigating.
     */
    private var isAdVisible: Boolean = false

    /**
     * Callbacks for user actions; every call site uses a safe call, so actions are dropped while
     * no listener is set.
     */
    interface PlaybackActionListener {
        fun onPlayPause()
        fun onFastForward()
        fun onRewind()
        fun onSkipBack()
        fun onSkipForward()
        fun onSeek(position: Long)
        fun onChooseVideoQuality(which: Int)
        fun onChooseAudioLanguage(which: Int)
        fun onChooseCC(which: Int)
        fun onStopAd()
    }

    /**
     * onFadeInCompleted is fired immediately from show(), since showing does not animate.
     */
    interface OnVisibilityChangedListener {
        fun onFadeOutStarted()
        fun onFadeOutCompleted()
        fun onFadeInCompleted()
    }

    init {
        rootView = container.findViewById(R.id.player_controls_panel_root_view)
        playButton = container.findViewById(R.id.playButton)
        ccButton = container.findViewById(R.id.ccButton)
        qualityButton = container.findViewById(R.id.qualityButton)
        presto_rewind_button = container.findViewById(R.id.rewindButton)
        presto_skip_back_button = container.findViewById(R.id.skipBackButton)
        presto_skip_forward_button = container.findViewById(R.id.skipForwardButton)
        presto_fastforward_button = container.findViewById(R.id.fastForwardButton)
        favoritesButton = container.findViewById(R.id.favoritesButton)
        timeSeekBar = container.findViewById(R.id.timeSeekBar)
        timeSeekBarPanel = container.findViewById(R.id.timeSeekBarPanel)
        elapsedTimeText = container.findViewById(R.id.timeString1)
        durationText = container.findViewById(R.id.timeString2)
        langTextView = container.findViewById(R.id.langTextView)

        // Only buttons visible in the layout enter the focus list, in left-to-right order; later
        // calls append more, so the list follows insertion order rather than screen order.
        addToFocusIfVisible(presto_skip_back_button)
        addToFocusIfVisible(playButton)
        addToFocusIfVisible(presto_skip_forward_button)
        assignButtonsActions()
        resetAllSelection()
    }

    fun setPlaybackActionListener(listener: PlaybackActionListener) {
        this.actionListener = listener
    }

    fun setOnVisibilityChangedListener(listener: OnVisibilityChangedListener) {
        this.onVisibilityChangedListener = listener
    }

    /**
     * Setting a listener is what reveals the favorites button and makes it reachable by the
     * remote.
     */
    fun setOnFavorListener(listener: () -> Unit) {
        this.onFavorListener = listener
        favoritesButton.visibility = View.VISIBLE
        addToFocusIfVisible(favoritesButton)
    }

    /**
     * Fades over 2000 ms, and fillAfter keeps the panel at alpha 0 after the animation ends; the
     * switch panel is hidden at once, without fading.
     */
    fun hide() {
        onVisibilityChangedListener?.onFadeOutStarted()
        switchPanel?.visibility = View.GONE
        val anim = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 2000
            fillAfter = true
        }
        rootView.startAnimation(anim)
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) { }
            override fun onAnimationEnd(p0: Animation?) {
                onVisibilityChangedListener?.onFadeOutCompleted()
            }
            override fun onAnimationStart(p0: Animation?) { }
        })
    }

    /**
     * Because show() removes any pending runnable first, each call restarts the countdown: three
     * key presses one second apart keep the panel up until three seconds after the last one.
     */
    fun hideDelayed(delay: Long = 3000) {
        show()
        fadeOutHandler.postDelayed(fadeOutRunnable, delay)
    }

    /**
     * clearAnimation drops the fillAfter result and stops a fade in progress; alpha is then forced
     * back to 1 so the panel is fully visible.
     */
    fun show() {
        switchPanel?.visibility = View.VISIBLE
        rootView.clearAnimation()
        rootView.alpha = 1f
        fadeOutHandler.removeCallbacks(fadeOutRunnable)
        onVisibilityChangedListener?.onFadeInCompleted()
    }

    /**
     * Only hides views and never shows them again. For example, MODE_LIVE (0) hides the seek bar
     * panel, fast-forward and rewind, so only the favorites button can still be appended to the
     * focus list.
     */
    fun setMode(mode: Int) {
        if (mode and SEEKBAR == 0)
            timeSeekBarPanel.visibility = View.GONE

        if (mode and BUTTON_FASTFORWARD == 0)
            presto_fastforward_button.visibility = View.GONE

        if (mode and BUTTON_REWIND == 0)
            presto_rewind_button.visibility = View.GONE

        addToFocusIfVisible(presto_fastforward_button)
        addToFocusIfVisible(presto_rewind_button)
        addToFocusIfVisible(favoritesButton)
    }

    private fun addToFocusIfVisible(view: View) {
        if (view.visibility == View.VISIBLE) {
            focusViewList.add(view)
        }
    }

    /**
     * A disabled button stays in place but is dimmed to half opacity.
     */
    private fun setEnableImageButton(button: View?, enable: Boolean) {
        if (button == null) return
        if (enable) {
            button.isEnabled = true
            button.alpha = 1.0f
        } else {
            button.isEnabled = false
            button.alpha = 0.5f
        }
    }

    /**
     * Play, skip and favorites restart the fade timer, while quality and captions call show() to
     * cancel it so the panel stays up while their dialog is open. The dialog then restarts the
     * timer when it closes.
     */
    fun assignButtonsActions() {
        playButton.setOnClickListener {
            actionListener?.onPlayPause()
            hideDelayed()
        }
        langTextView.setOnClickListener {
            chooseAudioLanguage()
        }
        qualityButton.setOnClickListener {
            chooseVideoQuality()
            show()
        }
        // Rewind disables itself after a click and stays disabled until onEnabledFastForward
        // re-enables it.
        presto_rewind_button.setOnClickListener(View.OnClickListener {
            actionListener?.onRewind()
            hideDelayed()
            it.isEnabled = false
        })
        presto_skip_back_button.setOnClickListener {
            actionListener?.onSkipBack()
            hideDelayed()
        }
        presto_skip_forward_button.setOnClickListener {
            actionListener?.onSkipForward()
            hideDelayed()
        }
        presto_fastforward_button.setOnClickListener(View.OnClickListener {
            actionListener?.onFastForward()
            hideDelayed()
            it.isEnabled = false
        })
        ccButton?.setOnClickListener {
            chooseCC()
            show()
        }
        favoritesButton.setOnClickListener {
            onFavorListener.invoke()
            hideDelayed()
        }
        timeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Ignores programmatic changes, so progress updates from onTime do not echo back
                // as seeks.
                if(fromUser) {
                    actionListener?.onSeek(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })
    }

    /**
     * A true state shows the "unfavorite" icon, which offers to undo the current favorite.
     */
    fun setFavorite(state: Boolean) {
        if (state) {
            favoritesButton.setImageResource(R.drawable.unfavorite)
        } else {
            favoritesButton.setImageResource(R.drawable.favorite)
        }
    }

    fun onPause() {
        playButton.setImageDrawable(rootView.context.resources.getDrawable(R.drawable.icon_play))
    }

    fun onPlay() {
        playButton.setImageDrawable(rootView.context.resources.getDrawable(R.drawable.icon_pause))
    }

    /**
     * Skipped while the remote is on the seek bar, so incoming time updates do not move the bar
     * under the user. Values of zero or less leave the previous text and position. Milliseconds go
     * straight into the SeekBar via toInt, so max and progress share that unit with onSeek.
     */
    fun onTime(currentProgress: Long, maxProgress: Long) {
        if(selectedLevel == 0) return
        if(maxProgress > 0) {
            durationText.text = formatTimeToPeriodString(maxProgress)
            timeSeekBar.max = maxProgress.toInt()
        }
        if(currentProgress > 0) {
            elapsedTimeText.text = formatTimeToPeriodString(currentProgress)
            timeSeekBar.progress = currentProgress.toInt()
        }
    }

    /**
     * Only STARTED and STOPPED change isAdVisible; any other ad event just makes the panel
     * visible.
     */
    fun onAdEvent(events: AbstractPlayerView.AdEvent) {
        if(events == AbstractPlayerView.AdEvent.AD_EVENT_STARTED) {
            rootView.visibility = View.INVISIBLE
            isAdVisible = true
        } else if(events == AbstractPlayerView.AdEvent.AD_EVENT_STOPPED) {
            rootView.visibility = View.VISIBLE
            isAdVisible = false
        } else {
            rootView.visibility = View.VISIBLE
        }
    }

    /**
     * Re-enables both rewind and fast-forward, which their own clicks disabled.
     */
    fun onEnabledFastForward() {
        presto_fastforward_button.isEnabled = true
        presto_rewind_button.isEnabled = true
    }

    /**
     * Subtracts the whole hours and whole minutes already counted. For example, 3,723,000 ms gives
     * 1 h, then 62 − 60 = 2 min, then 3723 − 3720 = 3 s, which formats as "01:02:03". Hours do not
     * wrap.
     */
    private fun formatTimeToPeriodString(time: Long): String {
        return java.lang.String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(time),
            TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
            TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
        )
    }

    /**
     * The picker button only appears when there is an actual choice, meaning more than one option.
     */
    fun setVideoQualities(qualities: List<String>, current: Int) {
        videoQualities = qualities
        currentVideoQuality = current
        enableButton(qualityButton, qualities.size > 1)
    }

    fun setAudioLanguages(languages: List<AudioLanguage>, current: Int) {
        audioLanguages = languages
        currentAudioLanguage = current
        enableButton(langTextView, languages.size > 1)
        // Shows the code of the current language; an out-of-range index leaves the previous label.
        languages.getOrNull(current)?.let { langTextView.text = it.code }
    }

    fun setCaptions(captions: List<String>, current: Int) {
        this.captions = captions
        currentCaptions = current
        enableButton(ccButton, captions.size > 1)
    }

    /**
     * Keeps visibility and focus membership in step. The contains check prevents duplicates, and a
     * button shown again is appended at the end of the focus list.
     */
    private fun enableButton(button: View, enable: Boolean) {
        if (enable) {
            button.visibility = View.VISIBLE
            setEnableImageButton(button, true)
            if (!focusViewList.contains(button)) {
                focusViewList.add(button)
            }
        } else {
            button.visibility = View.GONE
            setEnableImageButton(button, false)
            focusViewList.remove(button)
        }
    }

    private fun chooseVideoQuality() {
        abstractChoose(videoQualities, currentVideoQuality) {
            actionListener?.onChooseVideoQuality(it)
        }
    }

    private fun chooseAudioLanguage() {
        // Mapping to display names preserves order, so the dialog's index matches audioLanguages.
        abstractChoose(audioLanguages.map { it.displayName }, currentAudioLanguage) {
            actionListener?.onChooseAudioLanguage(it)
        }
    }

    private fun chooseCC() {
        abstractChoose(captions, currentCaptions) {
            actionListener?.onChooseCC(it)
        }
    }

    /**
     * Builds a single-choice dialog with the current index checked. A pick reports its position in
     * options, then closes the dialog and restarts the fade timer, the same as the cancel button.
     */
    private fun abstractChoose(options: List<String>, selected: Int, onResult: (Int) -> Unit) {
        val context = rootView.context
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice)
        for(options in options) {
            arrayAdapter.add(options)
        }
        val builder = AlertDialog.Builder(context)
        builder.setNegativeButton("cancel") { dialog, _ ->
            dialog.dismiss()
            hideDelayed()
        }
        builder.setSingleChoiceItems(arrayAdapter, selected) { dialog, which ->
            onResult(which)
            dialog.dismiss()
            hideDelayed()
        }
        builder.create().show()
    }

    /**
     * Clears the remote highlight from every focusable button; the seek bar panel is handled
     * separately.
     */
    private fun resetAllSelection() {
        focusViewList.forEach {
            it.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Starts on the button row at index 2, which updateSelection clamps to the last entry if the
     * focus list is shorter.
     */
    fun enableTVSelection() {
        selectedItemIndex = 2
        selectedLevel = 1
        updateSelection()
        rootView.visibility = View.VISIBLE
        hideDelayed()
    }

    /**
     * Clears the highlight and cancels the pending fade, then leaves the panel invisible instead
     * of faded.
     */
    fun disableTVSelection() {
        selectedItemIndex = -1
        resetAllSelection()
        show()
        rootView.visibility = View.INVISIBLE
    }

    /**
     * Levels above 1 are clamped back to 1. Level 0 without a visible seek bar becomes -1 with no
     * highlight. At level 0 the secondary progress becomes a preview cursor that starts at the
     * current position. Otherwise the preview is cleared and the index is clamped into the list
     * before highlighting.
     */
    private fun updateSelection() {
        if (selectedLevel > 1) {
            selectedLevel = 1
        }
        if(timeSeekBarPanel.visibility != View.VISIBLE && selectedLevel == 0) {
            resetAllSelection()
            selectedLevel = -1
            return
        }
        val context = rootView.context
        if (selectedLevel == 0) {
            timeSeekBarPanel.setBackgroundColor(context.resources.getColor(R.color.colorAccentSeekbar))
            timeSeekBar.setSecondaryProgress(timeSeekBar.progress)
            return
        } else {
            timeSeekBarPanel.setBackgroundColor(Color.TRANSPARENT)
            timeSeekBar.setSecondaryProgress(0)
        }
        if (selectedItemIndex < 0) {
            selectedItemIndex = 0
        }
        if (selectedItemIndex >= focusViewList.size) {
            selectedItemIndex = focusViewList.size - 1
        }
        resetAllSelection()
        val selectedView = focusViewList[selectedItemIndex]
        selectedView.setBackgroundColor(context.resources.getColor(R.color.colorAccent))
    }

    /**
     * Ignores a click when nothing is selected or the index falls outside the list.
     */
    private fun onClickOnSelection() {
        if (selectedItemIndex < 0) return
        if (selectedItemIndex >= focusViewList.size) return

        focusViewList[selectedItemIndex].callOnClick()
    }

    /**
     * Moves the preview cursor back by 1% of the duration without seeking; for example, with max
     * 600000 each press moves it 6000 ms.
     */
    private fun seekbarLeft() {
        val newValue = timeSeekBar.getSecondaryProgress() - timeSeekBar.max / 100;
        timeSeekBar.setSecondaryProgress(newValue)
    }

    private fun seekbarRight() {
        val newValue = timeSeekBar.getSecondaryProgress() + timeSeekBar.max / 100;
        timeSeekBar.setSecondaryProgress(newValue)
    }

    /**
     * Commits the preview: it moves the real progress to the cursor and asks the listener to seek
     * there.
     */
    private fun seekbarCenter() {
        val newValue = timeSeekBar.getSecondaryProgress()
        timeSeekBar.progress = timeSeekBar.getSecondaryProgress()
        actionListener?.onSeek(newValue.toLong())
    }

    /**
     * Returns true when the key was consumed and false to let the caller handle it, for example to
     * move focus away when leaving the top of the panel.
     */
    fun handleRemoteKey(
        key: RemoteDeviceService.Key,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        if (isAdVisible) {
            actionListener?.onStopAd()
            return true
        } else {
            when (key) {
                RemoteDeviceService.Key.Up -> {
                    // Indexes of 5 and above are treated as a second row, so Up moves back five
                    // entries. Otherwise Up climbs a level, and leaving the top, or having no seek
                    // bar to climb to, returns false.
                    if (selectedItemIndex >= 5) {
                        selectedItemIndex -= 5
                        updateSelection()
                    } else {
                        selectedLevel--
                        if (selectedLevel < 0 || timeSeekBarPanel.visibility != View.VISIBLE) {
                            updateSelection()
                            return false
                        } else {
                            updateSelection()
                            hideDelayed()
                        }
                    }
                    return true
                }
                RemoteDeviceService.Key.Down -> {
                    // From the button row, Down jumps five entries ahead, and updateSelection
                    // clamps that to the last one. Beyond that, the level increase is clamped back
                    // to 1. Below the row, Down skips straight to the row when the seek bar is
                    // hidden.
                    if (selectedLevel > 0) {
                        if (selectedItemIndex < 5) {
                            selectedItemIndex += 5
                            updateSelection()
                        } else {
                            selectedLevel++
                            updateSelection()
                            hideDelayed()
                        }
                    } else {
                        selectedLevel = if (timeSeekBarPanel.visibility != View.VISIBLE) 1 else selectedLevel + 1
                        updateSelection()
                        hideDelayed()
                    }
                    return true
                }
                // At level 0 or below, Right moves the seek preview instead of the highlight.
                RemoteDeviceService.Key.Right -> {
                    hideDelayed()
                    if (selectedLevel > 0) {
                        selectedItemIndex++
                        updateSelection()
                    } else {
                        seekbarRight()
                    }
                    return true
                }
                RemoteDeviceService.Key.Left -> {
                    hideDelayed()
                    if (selectedLevel > 0) {
                        selectedItemIndex--
                        updateSelection()
                    } else {
                        seekbarLeft()
                    }
                    return true
                }
                // At level -1 nothing happens, but the key is still consumed.
                RemoteDeviceService.Key.Center -> {
                    if (selectedLevel > 0) {
                        hideDelayed()
                        onClickOnSelection()
                    } else if (selectedLevel == 0) {
                        seekbarCenter()
                    }
                    return true
                }
                else -> {
                    // Any other key is left for the caller.
                    return false
                }
            }
        }
    }

    /**
     * The switch panel is shown and hidden together with this panel by show() and hide().
     */
    fun setSwitchPanel(switchPanel: PlayerSwitchPanel) {
        this.switchPanel = switchPanel
    }
}
