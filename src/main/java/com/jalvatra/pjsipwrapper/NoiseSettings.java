/*
 * Carries fixed noise suppression and dereverberation values; with no setters, every instance
 * holds these same defaults.
 */
package com.jalvatra.pjsipwrapper;

public final class NoiseSettings {
    private float dereverbDecay = 0.6f;
    private float dereverbLevel = 0.8f;
    private int noiseSuppression = 40;

    public final int getNoiseSuppression() {
        return noiseSuppression;
    }

    public final float getDereverbLevel() {
        return dereverbLevel;
    }

    public final float getDereverbDecay() {
        return dereverbDecay;
    }

    public final String toString() {
        return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f", noiseSuppression, dereverbLevel, dereverbDecay);
    }
}
