/*
 * Adds P2P traffic figures to the ExoPlayer adapter. Starting playback launches a timer that asks
 * the DNA client for stats once per second. The callback caches the latest CDN, P2P and upload
 * byte counts and marks P2P enabled, and the getters return those cached values. Stopping cancels
 * the timer.
 */
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.ExoPlayer
import io.streamroot.dna.core.DnaClient
import io.streamroot.dna.core.InformationCallback
import io.streamroot.dna.core.State
import java.util.Timer
import kotlin.concurrent.timer

open class Exoplayer2P2PAdapter(
        val dnaClient: DnaClient,
        player: ExoPlayer
) : Exoplayer2Adapter(player) {
    /**
     * All three counters stay null until the first stats callback arrives, so the getters report
     * null before then.
     */
    var lastCDNTraffic: Long? = null
    var lastUploadTraffic: Long? = null
    var lastP2PTraffic: Long? = null
    var isP2pEnabled = false

    override fun getIsP2PEnabled(): Boolean? {
        return isP2pEnabled
    }

    override fun getP2PTraffic(): Long? {
        return lastP2PTraffic
    }

    override fun getCdnTraffic(): Long? {
        return lastCDNTraffic
    }

    override fun getUploadTraffic(): Long? {
        return lastUploadTraffic
    }

    var informationCallback: InformationCallback = object : InformationCallback {
        override fun onInformation(state: State, cdn: Long, dna: Long, upload: Long, peers: Int) {
            lastCDNTraffic = cdn
            lastUploadTraffic = upload
            lastP2PTraffic = dna
            // fireStop does not reset this flag.
            isP2pEnabled = true
        }
    }

    var statsTimer: Timer? = null

    override fun fireStart(params: MutableMap<String, String>?) {
        // Poll P2P stats once per second
        statsTimer?.cancel()
        // The timer is non-daemon and has zero initial delay, so the first fetch happens at once
        // and then every 1000 ms.
        statsTimer = timer("infoTimer", false, 0, 1000) {
            dnaClient.fetchStats(informationCallback)
        }

        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>?) {
        super.fireStop(params)

        statsTimer?.purge()
        statsTimer?.cancel()
        // Clearing the reference lets the next fireStart create a fresh timer.
        statsTimer = null
    }
}
