/*
 * Wraps a CastLabs-backed video player view in a screen module that wires together playback, the
 * on-screen control panel, the switch panel, the Cast route button and the error and overlay
 * views. The constructor resolves views, builds the player and the controls, then installs
 * listeners in a fixed order. The player feeds state, time and ad events into the control panel,
 * and the panel sends seeks, quality, caption and audio choices back to the player. The hosting
 * screen drives the lifecycle through onModuleResume, onModulePause and onModuleStop, which also
 * attach and detach the Cast session listener. Playback errors are sorted into a session-limit
 * alert, an automatic reload or a generic alert.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.mediarouter.app.MediaRouteButton

import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker.PlaylistResetException
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker.PlaylistStuckException
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.images.WebImage
import com.npaw.youbora.lib6.plugin.Options

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.BaseActivity
import ru.dalviza.sotalcloud.GoogleCast.EmptyAutoCloseActivity
import ru.dalviza.sotalcloud.Menu.Base.BaseLayoutView
import ru.dalviza.sotalcloud.Menu.Module.Player.AbstractPlayerView.AdEvent
import ru.dalviza.sotalcloud.Menu.Module.Player.AbstractPlayerView.State
import ru.dalviza.sotalcloud.Menu.Module.Player.PlayerControlsPanel.OnVisibilityChangedListener
import ru.dalviza.sotalcloud.Menu.Module.Player.PlayerControlsPanel.PlaybackActionListener
import ru.dalviza.sotalcloud.Net.RequestUtility
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.DataManager
import ru.dalviza.sotalcloud.Utility.Data.LocaleService
import ru.dalviza.sotalcloud.Utility.FilterTouchListener
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.UIUtility
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Resource

class CastLabsPlayer(context: Context) :
    BaseLayoutView(context, R.layout.module_player_castlabs) {

  companion object {
    /**
     * Precondition: the stored "Login" must be non-null and at least two characters long, or this
     * throws. Only its last two characters are used, e.g. "user42" gives the operator name
     * followed by "42", hashed with SHA-256.
     */
    private fun createUserIdForCastLabs(context: Context): String {
      val loginStr = DataManager.loadData(context, "Login")
      val hashInput = RequestUtility.getOperatornameForReports(context) +
          loginStr!!.subSequence(loginStr.length - 2, loginStr.length)

      return sha256Hex(hashInput)
    }

    /**
     * Returns at once when no context is given. Otherwise it fills a Youbora Options object with
     * the content title, puts the operator name in extraparam1 and attaches a metadata bundle
     * whose project code is also the operator name.
     */
    fun addYouboraMetaToBundle(
      context: Context?,
      playbackBundle: Bundle,
      contentTitle: String
    ) {
      if (null == context)
        return

      val optionsForYoubora = Options()
      val operator = RequestUtility.getOperatornameForReports(context)
      optionsForYoubora.contentTitle = contentTitle
      optionsForYoubora.extraparam1 = operator

      val contentMetadata = Bundle()
      contentMetadata.putString("projectcode", operator)
      contentMetadata.putBoolean("enableAnalytics", true)
      contentMetadata.putBoolean("parseCDNNodeHost", false)
      contentMetadata.putBoolean("haltOnError", false)
      contentMetadata.putBoolean("httpSecure", true)

      optionsForYoubora.contentMetadata = contentMetadata

    }

    /**
     * Each digest byte is masked to 0..255 and left-padded to two hex digits, so a byte of 0x0A
     * becomes "0a" rather than "a". The output is always 64 lowercase characters unless SHA-256 is
     * unavailable, in which case the stack trace is printed and an empty string is returned.
     */
    fun sha256Hex(s: String): String =
        try {
          val digest = java.security.MessageDigest.getInstance("SHA-256")
          digest.update(s.toByteArray())
          val messageDigest = digest.digest()

          val hexString = StringBuilder()
          for (aMessageDigest in messageDigest) {
            var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
            while (h.length < 2) h = "0$h"
            hexString.append(h)
          }
          hexString.toString()
        } catch (e: java.security.NoSuchAlgorithmException) {
          e.printStackTrace()
          ""
        }
  }

  private val controlContainer: View = findViewById(R.id.main_control_container)
  val switchPanel: PlayerSwitchPanel = findViewById(R.id.switch_panel)
  private val exoPlayerView: PlayerView = findViewById(R.id.player_view)
  /**
   * The player draws into the layout's ExoPlayer view, so every playback call in this class goes
   * through this one instance.
   */
  private val player =
      CastLabsPlayerView(context, exoPlayerView)
  val controlPanel =
      PlayerControlsPanel(findViewById(R.id.player_controls_panel), style)
  private val mediaRouteButton: MediaRouteButton = findViewById(R.id.media_route_button)
  private val overlayView: LinearLayout = findViewById(R.id.player_overlay_view)
  private val overlayIcon: NetImageView = findViewById(R.id.overlay_icon)
  private val overlayTitle: TextView = findViewById(R.id.overlay_title)
  private val overlayDesc: TextView = findViewById(R.id.overlay_desc)
  private val tapArea: FrameLayout = findViewById(R.id.stubForClickListen)

  var playerDelegate: Delegate? = null
  private var sessionManager: SessionManager? = null
  private var sessionManagerListener: SessionManagerListener<Session>? = null
  /**
   * Holds the last URL and title passed to play, so a transient error can reload the same content.
   */
  private var contentURL = ""
  private var contentTitle = ""
  private var audioLanguageController: AudioLanguageController =
      DefaultAudioLanguageController()
  private var focusView: View? = null

  /**
   * Reads and writes go straight to the player's position, with no caching in this class.
   */
  var videoPosition: Long
    get() = player.position
    set(position) {
      player.position = position
    }

  val isPlayingVideo: Boolean
    get() = player.isPlayingVideo

  /**
   * Hides the whole control container, including the switch panel and the controls inside it,
   * until unblock is called.
   */
  fun block() {
    controlContainer.visibility = View.GONE
  }

  fun unblock() {
    controlContainer.visibility = View.VISIBLE
  }

  init {
    // Takes the first focusable child of the player view in forward order, or null if it has none.
    this.focusView = player.view.getFocusables(View.FOCUS_FORWARD).firstOrNull()
    setupControlPanel()
    // The overlay starts hidden and appears only after updateOverlay is called.
    overlayView.visibility = View.GONE
    setupControlPanel()
    setupSwitchPanel()
    setupTapListener()
    setupSessionManager()
    // The player listener is installed last, once the control panel it updates has its action
    // listener and the switch panel is ready.
    setupPlayer()
  }


  interface Delegate {
    fun onBuffering(present: Boolean)

    fun returnToHomeScreen()

    fun hideTopBar(duration: Long)

    fun showTopBar(duration: Long)
  }


  /**
   * Stops any current stream before loading the new one, then starts playback and schedules the
   * controls to hide. The title defaults to empty, and both values are remembered for a retry.
   */
  fun play(
    url: String,
    title: String = ""
  ) {
    contentURL = url
    contentTitle = title
    player.stop()
    player.load(contentURL, title)
    player.play()
    controlPanel.hideDelayed()
  }

  fun pause() {
    player.pause()
  }

  fun resume() {
    player.play()
  }

  fun stop() {
    player.stop()
  }

  fun setAudioLanguageController(controller: AudioLanguageController) {
    this.audioLanguageController = controller
  }

  /**
   * Registering the Cast listener here and removing it in onModuleStop keeps the two calls paired.
   * If setup failed, sessionManager stays null and both calls are skipped. The context must be an
   * Activity or the cast throws.
   */
  fun onModuleResume() {
    player.onModuleResume()
    sessionManager?.addSessionManagerListener(sessionManagerListener)

    val window = (context as Activity).window
    val decorView = window.decorView
    // Requests immersive fullscreen with the navigation bar hidden on every resume.
    decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
  }

  fun onModulePause() {
    player.onModulePause()
  }

  fun onModuleStop() {
    sessionManager?.removeSessionManagerListener(sessionManagerListener)
    player.onModuleStop()
  }

  /**
   * A null text hides the error view and its background and clears the message. Any other value is
   * shown after LocaleService turns it into localized error text.
   */
  fun showErrorText(errorText: String?) {
    if (null == errorText) {
      findViewById<View>(R.id.error_view).visibility = View.INVISIBLE
      findViewById<View>(R.id.error_background_panel).visibility = View.INVISIBLE
      findViewById<TextView>(R.id.error_message).text = ""
    } else {
      findViewById<View>(R.id.error_view).visibility = View.VISIBLE
      findViewById<View>(R.id.error_background_panel).visibility = View.VISIBLE
      findViewById<TextView>(R.id.error_message).text =
          LocaleService.getErrorText(context, errorText)
    }
  }

  /**
   * Shows the overlay with the icon from the given resource and the title and description text.
   */
  fun updateOverlay(title: String, desc: String, resource: Resource) {
    overlayView.visibility = View.VISIBLE
    overlayIcon.setResource(resource)
    overlayTitle.text = title
    overlayDesc.text = desc
  }

  private fun setupPlayer() {
    // Touches are dropped while another window covers the player view.
    exoPlayerView.filterTouchesWhenObscured = true
    player.setListener(object : AbstractPlayerView.AbstractPlayerViewListener {

      // PLAYING enables fast forward, shows the play state and reloads the quality, audio and
      // caption lists, because the tracks are only known once playback has started. Audio lists
      // come from the controller in use, not from the player directly.
      override fun onStateChanged(state: State) {
        when (state) {
          State.PLAYING -> {
            controlPanel.onEnabledFastForward()
            controlPanel.onPlay()
            controlPanel.setVideoQualities(
                player.videoQualities,
                player.currentVideoQuality
            )
            controlPanel.setAudioLanguages(
                audioLanguageController.getAudioLanguages(player),
                audioLanguageController.getCurrentAudioLanguage(player)
            )
            controlPanel.setCaptions(
                player.captions,
                player.currentCaptions
            )
            playerDelegate?.onBuffering(false)
          }
          State.PAUSING -> {
            controlPanel.onPause()
          }
          else -> {
          }
        }

        // This second check overrides the buffering flag for each state. BUFFERING sets it to true
        // and any other state clears it. PLAYING therefore reports false twice, and PAUSING
        // reports false once.
        when (state) {
          State.BUFFERING -> playerDelegate?.onBuffering(true)
          else -> playerDelegate?.onBuffering(false)
        }

      }

      override fun onError(error: Throwable) {
        this@CastLabsPlayer.onError(error)
      }

      override fun onTime(
        currentProgress: Long,
        maxProgress: Long
      ) {
        controlPanel.onTime(currentProgress, maxProgress)
      }

      override fun onAdEvent(events: AdEvent) {
        controlPanel.onAdEvent(events)
      }

    })


  }

  /**
   * The parent's visibility follows the app config, while the switch panel itself is always
   * initialised and set visible. When the parent is gone, the panel is still not seen.
   */
  private fun setupSwitchPanel() {
    val switchPanelParent = findViewById<LinearLayout>(R.id.switch_panel_parent)
    if (AppDecisionConfig.showSwitchPanelInPlayer) {
      switchPanelParent.visibility = View.VISIBLE
    } else {
      switchPanelParent.visibility = View.GONE
    }
    switchPanel.init()
    switchPanel.visibility = View.VISIBLE
    // Touches on the control container go through FilterTouchListener with the player view as its
    // argument.
    controlContainer.setOnTouchListener(FilterTouchListener(player.view))
  }

  /**
   * Every panel action maps to one player call. Play/pause toggles based on the player's live
   * isPlayingVideo flag, not on the panel's state.
   */
  private fun setupControlPanel() {
    controlPanel.setSwitchPanel(switchPanel)
    controlPanel.setPlaybackActionListener(object : PlaybackActionListener {
      override fun onSeek(position: Long) {
        player.position = position
      }

      override fun onRewind() {
        player.rewind()
      }

      override fun onFastForward() {
        player.fastForward()
      }

      override fun onSkipBack() {
        player.skipBack()
      }

      override fun onSkipForward() {
        player.skipForward()
      }

      override fun onPlayPause() {
        if (player.isPlayingVideo) {
          player.pause()
        } else {
          player.play()
        }
      }

      override fun onChooseVideoQuality(which: Int) {
        player.currentVideoQuality = which
      }

      override fun onChooseCC(which: Int) {
        player.currentCaptions = which
      }

      // After the controller switches the language, the list and current selection are read back
      // from the player, so the panel shows the language actually applied.
      override fun onChooseAudioLanguage(which: Int) {
        audioLanguageController.changeAudioLanguage(player, which)
        controlPanel.setAudioLanguages(
            audioLanguageController.getAudioLanguages(player),
            audioLanguageController.getCurrentAudioLanguage(player)
        )
      }

      override fun onStopAd() {
        player.tryToStopAd()
      }

    })
    // Schedules the controls to hide after setup, in the same way that play does after each new
    // stream.
    controlPanel.hideDelayed()
  }


  private fun setupTapListener() {

    // Returning true consumes every touch on the player view. Only ACTION_UP shows the controls
    // and restarts the hide timer, so one tap shows them once rather than on every move event.
    exoPlayerView.setOnTouchListener { view, motionEvent ->
      Log.d(
          "CastLabsPlayer",
          "playerView.onTouch " + view.isFocusable + " " + view.isFocusableInTouchMode + " " + motionEvent
      )

      if (motionEvent.action == MotionEvent.ACTION_UP) {
        controlPanel.show()
        controlPanel.hideDelayed()
      }
      true
    }

    // Keeps the top bar in step with the controls: it starts hiding when their fade-out begins and
    // shows again once their fade-in ends, each with a 100 ms duration.
    controlPanel.setOnVisibilityChangedListener(
        object : OnVisibilityChangedListener {
          override fun onFadeOutStarted() {
            playerDelegate?.hideTopBar(100)
          }

          override fun onFadeInCompleted() {
            playerDelegate?.showTopBar(100)
          }

          override fun onFadeOutCompleted() {

          }

        }
    )
  }

  /**
   * Returns early when the layout hides the route button. Otherwise any exception while setting up
   * the button, the session manager or the auto-close activity hides the button, and
   * sessionManager stays null if it had not been assigned yet. The listener is created either way.
   */
  private fun setupSessionManager() {
    if (mediaRouteButton.visibility == View.GONE) {
      return
    }

    try {
      CastButtonFactory.setUpMediaRouteButton(context.applicationContext, mediaRouteButton)
      UIUtility.fixMediaRouteButton(context, mediaRouteButton, "#cccccc")
      sessionManager = CastContext.getSharedInstance(context.applicationContext).sessionManager
      val autoCloseIntent = android.content.Intent(
          context,
          EmptyAutoCloseActivity::class.java
      )
      // Starts EmptyAutoCloseActivity with no transition animation, and the context must be an
      // Activity.
      autoCloseIntent.flags = android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION
      (context as Activity).startActivity(autoCloseIntent)
    } catch (e: Exception) {
      mediaRouteButton.visibility = View.GONE
    }

    sessionManagerListener =
        object : SessionManagerListener<Session> {
          override fun onSessionStarted(
            session: Session?,
            s: String?
          ) {

          }

          override fun onSessionResumed(
            session: Session?,
            b: Boolean
          ) {

          }

          override fun onSessionSuspended(
            session: Session?,
            i: Int
          ) {

          }

          override fun onSessionEnded(
            session: Session?,
            i: Int
          ) {

          }

          override fun onSessionResumeFailed(
            session: Session?,
            i: Int
          ) {

          }

          override fun onSessionStarting(session: Session?) {

          }

          override fun onSessionStartFailed(
            session: Session?,
            i: Int
          ) {

          }

          override fun onSessionEnding(session: Session?) {

          }

          override fun onSessionResuming(
            session: Session?,
            s: String?
          ) {

          }

          private fun play(
            videoPath: String,
            title: String?,
            description: String?,
            cdnZoneURL: String? = null
          ) {
          }

          // Builds movie-type Cast metadata with the title and subtitle, and adds an image only
          // when a URL is given.
          private fun createMediaMetadataToGoogleCast(
            title: String,
            subtitle: String,
            image: String? = null
          ): MediaMetadata {
            val result = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            result.putString(MediaMetadata.KEY_TITLE, title)
            result.putString(MediaMetadata.KEY_SUBTITLE, subtitle)
            if (image != null) {
              result.addImage(WebImage(Uri.parse(image)))
            }
            return result
          }

        }
  }


  /**
   * The checks run in order: a session-limit error first, then a transient stream error, then
   * everything else. A session limit shows an alert whose action returns to the home screen if a
   * delegate is set. A transient error reloads the remembered URL and title, and any other error
   * shows its localized message.
   */
  private fun onError(error: Throwable) {
    if (isSessionLimitError(error)) {
      (context as BaseActivity).showAlertLong(
          LocaleService.getText(
              context,
              "limit_session_play_error"
          ), object :
          BaseActivity.DialogAction {
        override fun doAction() {
          if (null != playerDelegate) {
            playerDelegate!!.returnToHomeScreen()
          }
        }
      })
    } else if (isErrorTransient(error)) {
      play(contentURL, contentTitle)
    } else {
      (context as BaseActivity).showAlertLong(error.localizedMessage, null)
    }
  }

  private fun isSessionLimitError(error: Throwable): Boolean {
    // Matches any message containing "401", so "HTTP 401 Unauthorized" counts as a session limit,
    // and an error without a message never does.
    return error.message != null && error.message !!.contains("401")
  }

  /**
   * Only the direct cause is examined, not the error itself or any deeper cause. A
   * falling-behind-live window or a stuck or reset HLS playlist is treated as recoverable by
   * reloading.
   */
  private fun isErrorTransient(error: Throwable): Boolean {
    val cause = error.cause
    return cause is BehindLiveWindowException ||
        cause is PlaylistStuckException ||
        cause is PlaylistResetException
  }

  /**
   * Remote keys go to the control panel, and its result is returned as is, letting the caller
   * decide whether to handle the key itself.
   */
  fun handleRemoteKey(
    key: RemoteDeviceService.Key,
    keyCode: Int,
    event: KeyEvent
  ): Boolean {
    return controlPanel.handleRemoteKey(key, keyCode, event)
  }

  fun enableTVSelection() {
    controlPanel.enableTVSelection()
  }

  fun disableTVSelection() {
    controlPanel.disableTVSelection()
  }


}
