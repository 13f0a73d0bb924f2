// Stand-in for Streamroot DNA's InformationCallback (not served).
package io.streamroot.dna.core;

public interface InformationCallback {
    void onInformation(State state, long cdn, long dna, long upload, int peers);
}
