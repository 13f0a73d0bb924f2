// Stand-in for Streamroot DNA's DnaClient (not served): no P2P, so it never reports stats.
package io.streamroot.dna.core;

public class DnaClient {
    public void fetchStats(InformationCallback callback) { }
}
