/*
 * An immutable width and height pair, as used by AppSettings' VIDEO_SIZES table.
 */
package com.jalvatra.settings;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
