/*
 * Maps a mode number to its name for display; out-of-range numbers such as 5 give Unknown(5).
 */
package com.jalvatra.settings;

/**
 * Transport modes by number: 0 UDP, 1 TCP, 2 TLS.
 */
public final class TransportMode {
    private static final String[] NAMES = { "UDP", "TCP", "TLS" };

    private TransportMode() {
    }

    public static String name(final int mode) {
        return mode >= 0 && mode < NAMES.length ? NAMES[mode] : "Unknown(" + mode + ")";
    }
}
