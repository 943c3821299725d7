/*
 * Asks PJSIPWrapper.receiveAudio for up to the buffer's length and returns the count it reports;
 * visible only inside the package.
 */
package com.jalvatra.pjsipwrapper;

/**
 * Plays the audio the engine received for the call.
 */
final class DefaultPlayerSource implements PlayerSource {
    @Override
    public final int fill(final short[] buffer) {
        return PJSIPWrapper.receiveAudio(buffer, buffer.length);
    }
}
