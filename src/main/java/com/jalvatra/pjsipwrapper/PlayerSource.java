/*
 * Implemented by DefaultPlayerSource, which reads from the SIP engine.
 */
package com.jalvatra.pjsipwrapper;

/**
 * Supplies the samples to play; fill returns how many it put in the buffer.
 */
public interface PlayerSource {
    int fill(short[] buffer);
}
