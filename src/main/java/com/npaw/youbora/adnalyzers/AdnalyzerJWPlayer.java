/*
 * Ad analytics adapter that listens to a JWPlayerView's advertising events and turns them into
 * AdnalyzerGeneric's ad handlers for join, play, pause, resume, skip and end. startMonitoring
 * registers this object for each listener and clears the cached ad values first, and
 * stopMonitoring removes the listeners before handing back to the base class. Between events the
 * ad position, resource, playhead and duration are kept in fields. The getter overrides return
 * these cached values in place of the base class defaults.
 */
package com.npaw.youbora.adnalyzers;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.plugins.PluginJWPlayer;
import com.npaw.youbora.youboralib.utils.YBLog;

public class AdnalyzerJWPlayer extends AdnalyzerGeneric implements AdvertisingEvents.OnAdSkippedListener,
        AdvertisingEvents.OnAdCompleteListener, AdvertisingEvents.OnAdErrorListener,
        AdvertisingEvents.OnAdImpressionListener, AdvertisingEvents.OnAdPauseListener,
        AdvertisingEvents.OnAdPlayListener, AdvertisingEvents.OnAdRequestListener,
        AdvertisingEvents.OnAdStartedListener, AdvertisingEvents.OnAdTimeListener {

    /**
     * Latest ad data taken from events; reset to the base class getter values whenever an ad ends,
     * is skipped or fails.
     */
    private String lastReportedAdPosition;
    private String lastReportedAdResource;
    private Double lastReportedAdPlayhead;
    private Double lastReportedAdDuration;

    /**
     * Constructor.
     *
     * @param plugin An instance of {@link PluginGeneric} for callback purposes.
     */
    public AdnalyzerJWPlayer(PluginGeneric plugin) {
        super(plugin);

        // getPlugin and getAdPlayerVersion cast the plugin to PluginJWPlayer, so any other plugin
        // type is rejected here.
        if (!(plugin instanceof PluginJWPlayer)) {
            throw new IllegalArgumentException("AdnalyzerJWPlayer needs an instance of PluginJWPlayer");
        }

        adnalyzerVersion = "5.3.0-JWPlayer-Android";
    }

    @Override
    public void startMonitoring(Object adsPlayer) {
        super.startMonitoring(adsPlayer);
        final JWPlayerView player = getPlayer();

        // Clears values left from an earlier session before any event can arrive.
        resetValues();

        player.addOnAdSkippedListener(this);
        player.addOnAdCompleteListener(this);
        player.addOnAdErrorListener(this);
        player.addOnAdImpressionListener(this);
        player.addOnAdPauseListener(this);
        player.addOnAdPlayListener(this);
        player.addOnAdRequestListener(this);
        player.addOnAdStartedListener(this);
        player.addOnAdTimeListener(this);
    }

    @Override
    public void stopMonitoring() {
        final JWPlayerView player = getPlayer();

        player.removeOnAdSkippedListener(this);
        player.removeOnAdCompleteListener(this);
        player.removeOnAdErrorListener(this);
        player.removeOnAdImpressionListener(this);
        player.removeOnAddPauseListener(this);
        player.removeOnAdPlayListener(this);
        player.removeOnAdRequestListener(this);
        player.removeOnAdStartedListener(this);
        player.removeOnAdTimeListener(this);

        super.stopMonitoring();
    }


    private JWPlayerView getPlayer() {
        return (JWPlayerView) adsPlayer;
    }

    private PluginJWPlayer getPlugin() {
        return (PluginJWPlayer) plugin;
    }

    @Override
    public void onAdSkipped(String s) {
        YBLog.debug("onAdSkipped: " + s);
        skipAdHandler();
        resetValues();
    }

    @Override
    public void onAdComplete(String s) {
        YBLog.debug("onAdComplete: " + s);
        endedAdHandler();
        resetValues();
    }

    @Override
    public void onAdError(String s, String s1) {
        YBLog.debug("onAdError");
        // An error ends the ad only when the view manager reports that ads are showing; the cached
        // values are reset either way.
        if (getPlugin().getViewManager().isShowingAds) {
            endedAdHandler();
        }
        resetValues();
    }

    @Override
    public void onAdImpression(String s, String s1, String s2) {
        YBLog.debug("onAdImpression");
    }

    @Override
    public void onAdPause(String s, PlayerState playerState) {
        YBLog.debug("onAdPause: " + s + ", " + playerState);
        pauseAdHandler();
    }

    @Override
    public void onAdPlay(String s, PlayerState playerState) {
        YBLog.debug("onAdPlay: " + s + ", " + playerState);
        // Records the ad resource, then calls both the play and the resume handler on every play
        // event.
        lastReportedAdResource = s;
        playAdHandler();
        resumeAdHandler();
    }

    @Override
    public void onAdRequest(String s, String s1) {
        YBLog.debug("onAdRequest: " + s + ", " + s1);
        // The second argument is kept as the ad position and the first as the resource, and the
        // getters return them until the next reset.
        lastReportedAdPosition = s1;
        lastReportedAdResource = s;

    }

    @Override
    public void onAdStarted(String s, String s1) {
        YBLog.debug("onAdStarted: " + s + ", " + s1);
    }

    @Override
    public void onAdTime(String s, long l, long l1, int i) {
        // Event positions are in milliseconds: a position of 2500 becomes a playhead of 2.5
        // seconds.
        lastReportedAdPlayhead = l / 1000d;
        // The duration comes from the player, not from the event, and a negative value is clamped,
        // so -1 gives 0.0 seconds.
        lastReportedAdDuration = Math.max(getPlayer().getDuration(), 0L) / 1000d;
        // Ad join is reported from any time event that arrives while the view manager's
        // isAdJoinSent flag is false.
        if (!getPlugin().getViewManager().isAdJoinSent) {
            YBLog.debug("onAdTime: ad join detected");
            joinAdHandler();
        }
    }

    private void resetValues() {
        lastReportedAdPosition = super.getAdPosition();
        lastReportedAdResource = super.getAdResource();
        lastReportedAdPlayhead = super.getAdPlayhead();
        lastReportedAdDuration = super.getAdDuration();
    }

    /**
     * Returns the cached value rather than the base class one.
     */
    @Override
    public String getAdPosition() {
        return lastReportedAdPosition;
    }

    @Override
    public String getAdResource() {
        return lastReportedAdResource;
    }

    @Override
    public Double getAdPlayhead() {
        return lastReportedAdPlayhead;
    }

    @Override
    public String getAdPlayerVersion() {
        return ((PluginJWPlayer) plugin).getPlayerVersion();
    }

    @Override
    public Double getAdDuration() {
        return lastReportedAdDuration;
    }
}
