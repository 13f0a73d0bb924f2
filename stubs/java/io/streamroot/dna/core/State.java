// Stand-in for Streamroot DNA's State (not served): nothing reads its values.
package io.streamroot.dna.core;

public enum State { }
