/*
 * Wraps an ExoPlayer instance bound to a PlayerView behind the AbstractPlayerView interface, and
 * turns ExoPlayer state changes and errors into listener callbacks. load builds an HLS source over
 * a shared OkHttp client. When the tenant has VAST enabled, it wraps that source in an IMA ad
 * source. It then passes title and username to a Youbora analytics plugin, starts playback and
 * starts a 500 ms progress loop. The skip controls move the position in fixed steps, and the speed
 * controls change playback speed by whole steps and show the new speed in a toast. onModuleStop is
 * the teardown: it cancels the progress loop and releases the ad loader, the player and the
 * analytics adapter.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.Toast

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.EventLogger
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin

import java.util.concurrent.TimeUnit

import kotlin.math.max

import okhttp3.OkHttpClient

import ru.dalviza.sotalcloud.SotalcloudApplication

/**
 * The context must be an Activity whose application object is a SotalcloudApplication, because the
 * constructor casts it to both and fails with ClassCastException otherwise.
 */
class CastLabsPlayerView (context: Context, private val playerView: PlayerView) : AbstractPlayerView() {

    private var listener: AbstractPlayerViewListener? = null
    private val context: Context = context
    private val app: SotalcloudApplication = context.applicationContext as SotalcloudApplication
    private val player: ExoPlayer
    private val youboraPlugin: Plugin
    /**
     * Holds the loader from the latest ad-enabled load, so it can be released before the next load
     * or at stop; it stays null when no ads were set up.
     */
    private var imaAdsLoader: ImaAdsLoader? = null
    private var skipIncreaseMs: Int
    private var skipDecreaseMs: Int
    private var seekRangeStartMs: Long = 0
    /**
     * An end of -1 means the player's duration is the forward limit for seekForward; a start below
     * zero is treated as 0 by seekBackward.
     */
    private var seekRangeEndMs: Long = -1
    private val updateProgressHandler: Handler
    private val updateProgressAction: Runnable

    init {
        val renderersFactory = DefaultRenderersFactory(context)
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()

        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        this.player = SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(DefaultLoadControl()).setBandwidthMeter(DefaultBandwidthMeter.Builder(this.context).build()).build()
        this.playerView.player = player
        (this.player as SimpleExoPlayer).addAnalyticsListener(EventLogger(trackSelector))

        player.addListener(object: Player.EventListener {

            // STATE_READY splits on playWhenReady, so a paused but ready player reports PAUSING
            // and a ready one that should play reports PLAYING.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> { listener?.onStateChanged(State.IDLE) }
                    Player.STATE_BUFFERING -> { listener?.onStateChanged(State.BUFFERING) }
                    Player.STATE_READY -> {
                        if (playWhenReady) {
                            listener?.onStateChanged(State.PLAYING)
                        } else {
                            listener?.onStateChanged(State.PAUSING)
                        }
                    }
                    Player.STATE_ENDED -> { listener?.onStateChanged(State.FINISHED) }
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // Falling behind a live window is recovered by re-preparing through retry, and the
                // listener never sees this error.
                if (error.cause is BehindLiveWindowException) {
                    player.retry()
                    return
                }
                listener?.onError(error)
            }
        })

        val options = Options()
        options.accountCode = "sotalcloud"
        options.contentCustomDimension1 = app.me.tenant.extId

        this.youboraPlugin = Plugin(options, context as Activity)
        youboraPlugin.adapter = Exoplayer2Adapter(player)

        this.skipIncreaseMs = 10000
        this.skipDecreaseMs = 10000

        // Handler() binds to the looper of the constructing thread, so progress updates run on
        // that thread.
        this.updateProgressHandler = Handler()
        // A single Runnable instance is kept so removeCallbacks can find and cancel the pending
        // update.
        this.updateProgressAction = object : Runnable {
            override fun run() {
                updateProgress()
            }
        }
    }

    override val view: View
        get() {
            return playerView
        }

    override val videoQualities: List<String>
        get() {
            return emptyList()
        }

    override val audioLanguages: List<AudioLanguage>
        get() {
            return emptyList()
        }

    override val captions: List<String>
        get() {
            return emptyList()
        }

    override var position: Long
        get() {
            return player.currentPosition
        }
        set(position) {
            player.seekTo(position)
        }

    override val duration: Long
        get() {
            return player.duration
        }

    override val isLive: Boolean
        get() {
            return player.isCurrentWindowDynamic
        }

    override val isPlayingVideo: Boolean
        get() {
            // Buffering or idle gives false even when playWhenReady is set.
            return player.playWhenReady && player.playbackState == Player.STATE_READY
        }

    override fun load(url: String, contentTitle: String) {
        if (url.isEmpty()) {
            throw IllegalArgumentException("url is empty, nothing to play")
        }

        val dataSourceFactory = OkHttpDataSourceFactory(okHttpClient, "Sotalcloud")
        // Chunkless preparation lets the HLS source prepare from the playlist alone, without first
        // downloading media segments.
        val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(Uri.parse(url))

        var mediaSource: MediaSource = hlsMediaSource
        // Ads apply only when the vast flag is set and the VAST URL is neither null nor empty.
        if (app.me.tenant.vast && app.me.tenant.vastURL != null && app.me.tenant.vastURL != "") {
            // If any ad setup step throws, mediaSource is still the plain HLS source, so playback
            // goes ahead without ads.
            try {
                val adTagUri = Uri.parse(app.me.tenant.vastURL)
                // Releasing the previous loader keeps repeated loads from leaving an old ads
                // loader attached.
                imaAdsLoader?.release()
                val adsLoader = ImaAdsLoader(context, adTagUri)
                imaAdsLoader = adsLoader
                adsLoader.setPlayer(player)
                mediaSource = AdsMediaSource(hlsMediaSource, DataSpec(adTagUri), adTagUri, HlsMediaSource.Factory(dataSourceFactory), adsLoader, playerView)
            } catch (e: Exception) {

            }
        }

        // Analytics metadata is set before prepare so it is in place when playback starts.
        youboraPlugin.options.setContentTitle(contentTitle)
        val subscriber = app.me.subscriber
        if (subscriber != null) {
            youboraPlugin.options.setUsername(subscriber.username)
        }

        player.prepare(mediaSource)
        player.playWhenReady = true

        // Starts the progress loop, which keeps rescheduling itself until onModuleStop cancels it.
        updateProgress()
    }

    override fun play() {
        player.playWhenReady = true
    }

    override fun pause() {
        player.playWhenReady = false
    }

    override fun stop() {
        player.stop()
    }

    override fun setListener(listener: AbstractPlayerViewListener) {
        this.listener = listener
    }

    override var currentVideoQuality: Int
        get() {
            return -1
        }
        set(which) {

        }

    override var currentAudioLanguage: Int
        get() {
            return -1
        }
        set(which) {

        }

    override var currentCaptions: Int
        get() {
            return -1
        }
        set(which) {

        }

    // Reports position and duration to the listener, then reschedules itself every 500 ms.
    private fun updateProgress() {
        val duration = player.duration
        val position = player.currentPosition
        // The listener gets the raw values the player reports, which can include an unknown
        // duration before the media is prepared.
        listener?.onTime(position, duration)

        // Removing any pending update before posting keeps exactly one update scheduled, even when
        // load is called again.
        updateProgressHandler.removeCallbacks(updateProgressAction)
        updateProgressHandler.postDelayed(updateProgressAction, 500)
    }

    /**
     * Rewind lowers the playback speed instead of seeking; fastForward is the matching speed-up.
     */
    override fun rewind() {
        decreaseSpeed()
    }

    override fun skipBack() {
        seekBackward()
    }

    override fun skipForward() {
        seekForward()
    }

    override fun fastForward() {
        increaseSpeed()
    }

    override fun tryToStopAd() {

    }

    override fun onModuleResume() {
        play()
    }

    override fun onModulePause() {
        pause()
    }

    override fun onModuleStop() {
        // The loop is cancelled first so a queued update never queries the player after release.
        updateProgressHandler.removeCallbacks(updateProgressAction)

        imaAdsLoader?.release()
        imaAdsLoader = null
        player.release()
        youboraPlugin.removeAdapter()
    }

    private fun seekForward() {
        // For example, at 55 000 ms with a 60 000 ms duration, 65 000 is not below 60 000, so the
        // skip is dropped rather than clamped to the end.
        val newPosition = player.currentPosition + skipIncreaseMs
        val maxSeekPosition = if (seekRangeEndMs < 0) player.duration else seekRangeEndMs
        if (newPosition < maxSeekPosition) {
            player.seekTo(newPosition)
        }
    }

    private fun seekBackward() {
        val newPosition = player.currentPosition - skipDecreaseMs
        // For example, at 4 000 ms the target is -6 000, which is below 0, so no seek happens.
        val minSeekPosition = if (seekRangeStartMs < 0) 0L else seekRangeStartMs
        if (newPosition >= minSeekPosition) {
            player.seekTo(newPosition)
        }
    }

    private fun increaseSpeed() {
        var newSpeed = 1f
        // A speed of exactly -1 resets to 1; any other speed gets one added, so 1 becomes 2 and
        // then 3, with no upper limit here.
        when (player.playbackParameters.speed) {
            -1f -> { newSpeed = 1f }
            else -> { newSpeed += player.playbackParameters.speed }
        }
        player.playbackParameters = PlaybackParameters(newSpeed)

        showSpeed(newSpeed)
    }

    private fun decreaseSpeed() {
        // Only speeds above 1 are lowered, by one step with a floor of 1, so 3 becomes 2 and 1.5
        // becomes 1; a speed of 1 or below is set again unchanged.
        var newSpeed = player.playbackParameters.speed
        if (newSpeed > 1) {
            newSpeed = max(1f, newSpeed - 1f)
        }
        player.playbackParameters = PlaybackParameters(newSpeed)

        showSpeed(newSpeed)
    }

    private fun showSpeed(speed: Float) {
        // Formats with two decimals in the default locale, so a speed of 2 shows as 2.00.
        Toast.makeText(context, "%.2f".format(speed), Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val TAG = "CastLabsPlayerView"
        /**
         * One client is shared by every instance; the 30 s call timeout bounds each whole request,
         * and failed connections are retried.
         */
        private val okHttpClient = OkHttpClient.Builder()
                .callTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
    }
}
