/*
 * Connects a JWPlayerView's event callbacks to the base generic plugin's tracking handlers, and
 * caches values the player reports so the getters can return them. startMonitoring registers this
 * object for fifteen player event types and starts a fresh AdnalyzerJWPlayer; stopMonitoring
 * removes the same listeners and stops the analyzer. Events update the cached rendition, playhead,
 * duration, resource and title, and call handlers such as playHandler, joinHandler,
 * bufferingHandler and endedHandler. The completion, idle and error paths reset the cache to the
 * base plugin's values. Bitrate and player version are read live from the player rather than from
 * the cache.
 */
package com.npaw.youbora.plugins;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.adaptive.QualityLevel;
import com.longtailvideo.jwplayer.media.adaptive.VisualQuality;
import com.longtailvideo.jwplayer.media.meta.Metadata;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.npaw.youbora.adnalyzers.AdnalyzerJWPlayer;
import com.npaw.youbora.youboralib.utils.YBLog;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Each implemented listener interface matches one add call in startMonitoring and one remove call
 * in stopMonitoring, so the two lists must be kept in step.
 */
public class PluginJWPlayer extends PluginGeneric implements
        VideoPlayerEvents.OnFirstFrameListener,
        VideoPlayerEvents.OnCompleteListener,
        VideoPlayerEvents.OnPlaylistCompleteListener,
        VideoPlayerEvents.OnMetaListener,
        VideoPlayerEvents.OnVisualQualityListener,
        VideoPlayerEvents.OnTimeListener,
        VideoPlayerEvents.OnSeekedListener,
        VideoPlayerEvents.OnErrorListener,
        VideoPlayerEvents.OnIdleListener,
        VideoPlayerEvents.OnBufferListener,
        VideoPlayerEvents.OnPauseListener,
        VideoPlayerEvents.OnPlayListener,
        VideoPlayerEvents.OnPlaylistItemListener,
        VideoPlayerEvents.OnSetupErrorListener,
        VideoPlayerEvents.OnPlaylistListener {

    // Last known values
    private String lastReportedRendition, lastReportedResource, lastReportedTitle;
    /**
     * Both hold seconds, because onTime divides the player's millisecond values by 1000;
     * resetValues fills them from the base plugin.
     */
    private Double lastReportedPlayhead, lastReportedDuration;

    public PluginJWPlayer(String host) throws JSONException {
        super(host);
    }

    public PluginJWPlayer(Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    protected void init() {
        super.init();
        pluginName = "JWPlayer-Android";
        pluginVersion = "5.3.0-JWPlayer-Android";
    }

    @Override
    public void startMonitoring(Object nPlayer) {
        // The base call comes first because getPlayer below casts the inherited player field.
        super.startMonitoring(nPlayer);

        // Clears values cached for a previous player, so the getters do not report stale data
        // before new events arrive.
        resetValues();

        // Attach listeners
        JWPlayerView self = getPlayer();
        self.addOnFirstFrameListener(this);
        self.addOnCompleteListener(this);
        self.addOnPlaylistCompleteListener(this);
        self.addOnMetaListener(this);
        self.addOnVisualQualityListener(this);
        self.addOnTimeListener(this);
        self.addOnSeekedListener(this);
        self.addOnErrorListener(this);
        self.addOnIdleListener(this);
        self.addOnBufferListener(this);
        self.addOnPauseListener(this);
        self.addOnPlayListener(this);
        self.addOnPlaylistItemListener(this);
        self.addOnPlaylistListener(this);
        self.addOnSetupErrorListener(this);

        // Stops any analyzer left over from an earlier startMonitoring call before it is replaced,
        // so two analyzers never run at once.
        if (adnalyzer != null) {
            adnalyzer.stopMonitoring();
        }
        adnalyzer = new AdnalyzerJWPlayer(this);
        adnalyzer.startMonitoring((JWPlayerView) player);
    }

    @Override
    public void stopMonitoring() {
        // Detach listeners
        JWPlayerView self = getPlayer();
        self.removeOnFirstFrameListener(this);
        self.removeOnCompleteListener(this);
        self.removeOnPlaylistCompleteListener(this);
        self.removeOnMetaListener(this);
        self.removeOnVisualQualityListener(this);
        self.removeOnTimeListener(this);
        self.removeOnSeekedListener(this);
        self.removeOnErrorListener(this);
        self.removeOnIdleListener(this);
        self.removeOnBufferListener(this);
        self.removeOnPauseListener(this);
        self.removeOnPlayListener(this);
        self.removeOnPlaylistItemListener(this);
        self.removeOnPlaylistListener(this);
        self.removeOnSetupErrorListener(this);

        if (adnalyzer != null) {
            adnalyzer.stopMonitoring();
        }
        super.stopMonitoring();
    }

    private JWPlayerView getPlayer() {
        // Throws ClassCastException if the monitored object is not a JWPlayerView.
        return (JWPlayerView) player;
    }

    // Private methods

    /**
     * Reset last reported values to the base plugin values
     */
    private void resetValues() {
        // The super calls skip this class's getter overrides, which would only return these same
        // cached fields.
        lastReportedRendition = super.getRendition();
        lastReportedPlayhead = super.getPlayhead();
        lastReportedDuration = super.getMediaDuration();
        lastReportedTitle = super.getTitle();
        lastReportedResource = super.getResource();
    }

    // Events from OnFirstFrameListener
    @Override
    public void onFirstFrame(int i) {
        YBLog.debug("onFirstFrame");
    }

    // Events from OnCompleteListener
    @Override
    public void onComplete() {
        YBLog.debug("onComplete");
        // The view is ended first, then the cache is reset so the next item starts from the base
        // values.
        endedHandler();
        resetValues();
    }

    // Events from OnPlaylistCompleteListener
    @Override
    public void onPlaylistComplete() {
        YBLog.debug("onPlaylistComplete");
    }

    // Events from OnMetaListener
    @Override
    public void onMeta(Metadata metadata) {
        YBLog.debug("onMeta");
    }

    // Events from OnVisualQualityListener
    @Override
    public void onVisualQuality(VisualQuality visualQuality) {

        try {
            // If getQualityLevel returns null, the NullPointerException is caught and logged, and
            // the previous rendition stays cached.
            lastReportedRendition = visualQuality.getQualityLevel().getLabel();

            YBLog.debug("onVisualQuality, rendition: " + lastReportedRendition);
        }
        catch (Exception e) {
            YBLog.error(e);
        }
    }

    // Events from OnTimeListener
    @Override
    public void onTime(long l, long l1) {
        // Converts milliseconds to seconds, for example 12500 ms becomes 12.5 s; a negative player
        // duration is clamped to 0.0.
        lastReportedPlayhead = l / 1000.0;
        lastReportedDuration = (double) Math.max(getPlayer().getDuration(), 0) / 1000.0;

        // The first time update after the view starts counts as the join; once isJoinSent is set,
        // this branch is skipped.
        if (!viewManager.isJoinSent) {
            YBLog.debug("onTime: join detected");
            joinHandler();
        }
    }

    // Events from OnSeekedListener
    @Override
    public void onSeeked() {
        YBLog.debug("onSeeked");
        // seekingHandler marks the view as seeking; the next onPlay sees isSeeking and calls
        // bufferedHandler to close it.
        seekingHandler();
    }

    // Events from OnErrorListener
    @Override
    public void onError(String s) {
        YBLog.debug("onError");
        errorHandler(s);
        resetValues();
    }

    // Events from OnIdleListener
    @Override
    public void onIdle(PlayerState playerState) {
        YBLog.debug("onIdle");
        endedHandler();
        resetValues();
    }

    // Events from OnBufferListener
    @Override
    public void onBuffer(PlayerState playerState) {
        YBLog.debug("onBuffer");
        // Buffering before a start has been sent is reported as the start itself; after that it is
        // a buffering event.
        if (!viewManager.isStartSent) {
            playHandler();
        } else {
            bufferingHandler();

        }
    }

    // Events from OnPauseListener
    @Override
    public void onPause(PlayerState playerState) {
        YBLog.debug("onPause");
        pauseHandler();
    }

    // Events from OnPlayListener
    @Override
    public void onPlay(PlayerState playerState) {
        YBLog.debug("onPlay");
        // A play event has three meanings: before the start it is a start, but only when start
        // auto-detection is enabled; during a seek or buffer it ends that state; otherwise it
        // resumes from a pause.
        if (!viewManager.isStartSent) {
            if (startAutoDetectionEnabled) {
                playHandler();
            } else {
                YBLog.debug("Start detected but ignored");
            }
        } else if (viewManager.isSeeking || viewManager.isBuffering) {

            bufferedHandler();

        } else {
            resumeHandler();
        }
    }

    // Events from OnPlaylistItemListener
    @Override
    public void onPlaylistItem(int i, PlaylistItem playlistItem) {
        // The playlist item supplies the resource and title that getResource and getTitle report
        // for this item.
        lastReportedResource = playlistItem.getFile();
        lastReportedTitle = playlistItem.getTitle();
        YBLog.debug("onPlaylistItem: " + i);
    }

    // Events from OnPlaylistListener
    @Override
    public void onPlaylist(List<PlaylistItem> list) {
        YBLog.debug("onPlaylist");
    }

    // Events from OnSetupErrorListener
    @Override
    public void onSetupError(String s) {
        YBLog.debug("onSetupError");
        errorHandler(s);
        resetValues();
    }

    // Getters

    @Override
    public String getResource() {
        // The getters below return cached values; each is null or the base default until the
        // matching event has fired.
        return lastReportedResource;
    }

    @Override
    public Double getPlayhead() {
        return lastReportedPlayhead;
    }

    @Override
    public String getTitle() {
        return lastReportedTitle;
    }

    @Override
    public Double getBitrate() {
        // Starts at 0, so when no visual quality or level is available, 0.0 is returned rather
        // than the base value.
        int bitrate = 0;
        VisualQuality visualQuality = getPlayer().getVisualQuality();
        if (visualQuality != null) {
            QualityLevel level = visualQuality.getQualityLevel();
            if (level != null)
                bitrate = level.getBitrate();
        }

        // Only a negative level bitrate falls back to the base plugin; for example, -1 gives
        // super.getBitrate(), while 0 gives 0.0.
        return bitrate >= 0 ? (double) bitrate : super.getBitrate();
    }

    @Override
    public String getRendition() {
        return lastReportedRendition;
    }

    @Override
    public String getPlayerVersion() {
        // Combines a fixed prefix with the player's version code, so version code 42 gives
        // "5.3.0-42".
        return "5.3.0-" + getPlayer().getVersionCode();
    }

    @Override
    public Double getMediaDuration() {
        return lastReportedDuration;
    }
}
