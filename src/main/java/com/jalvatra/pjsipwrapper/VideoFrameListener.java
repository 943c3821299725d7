/*
 * Each frame arrives as an int array with its width and height.
 */
package com.jalvatra.pjsipwrapper;

/**
 * Receives the incoming video frames that PJSIPVideo hands on.
 */
public interface VideoFrameListener {
    void onVideoFrame(int[] frame, int width, int height);
}
