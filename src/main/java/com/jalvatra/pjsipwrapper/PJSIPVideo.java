/*
 * Tracks the state of each video stream direction for PJSIPWrapper and gates frames on it.
 * Direction 0 is capture and 1 is rendering. init, streamCreatedCallback, start, stop and close
 * each overwrite that direction's state with 1, 2, 4, 8 or 0. Captured frames are pushed only
 * while capture is started. Incoming frames reach the listener unless rendering is stopped. Local
 * video settings are reloaded and sent only when neither direction is started.
 */
package com.jalvatra.pjsipwrapper;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.settings.AppSettings;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.settings.VideoSize;
import com.jalvatra.util.Logger;

public class PJSIPVideo {
    /**
     * Always holds a single state value, never a combination, because every transition assigns
     * rather than ORs bits.
     */
    private static int sCaptureStreamState = 0;
    private static int sRendererStreamState = 0;
    private static int sLocalWidth;
    private static int sLocalHeight;
    private static int sLocalFps;
    private static int sLocalBitrate;

    private static VideoFrameListener sIncomingVideoFrameListener;
    private static PJSIPVideo sInstance = null;

    public static void setVideoRenderListener(final VideoFrameListener incomingVideoFrameListener) {
        sIncomingVideoFrameListener = incomingVideoFrameListener;
    }

    /**
     * Lazily creates the instance while holding the SettingsStore class lock, so first calls that
     * race cannot create two.
     */
    public static PJSIPVideo getInstance() {
        synchronized (SettingsStore.class) {
            if (sInstance == null) {
                sInstance = new PJSIPVideo();
            }
        }
        return sInstance;
    }

    /**
     * Copies size, fps and bitrate from the app settings into the statics that
     * setLocalVideoSettings passes on; the size must be non-null because its fields are read
     * directly.
     */
    public static void initVideo() {
        Logger.debug("PJSIPVideo.initVideo()");
        getInstance();

        final AppSettings settings = VippieApplication.getSettings();
        final VideoSize size = settings.getVideoSize();

        Logger.verbose("PJSIPVideo: initVideo(): " + size.width + "x" + size.height + "fps: " + settings.getFps() + ", bps: "
                + settings.getBitrate());

        sLocalWidth = size.width;
        sLocalHeight = size.height;
        sLocalFps = settings.getFps();
        sLocalBitrate = settings.getBitrate();
    }

    @SuppressWarnings("unused")
    private static void init(final int dir) {
        // A direction other than 0 or 1 changes neither state; the same holds in close, start,
        // stop and streamCreatedCallback.
        if (dir == 0) {
            sCaptureStreamState = 1;
        }

        if (dir == 1) {
            sRendererStreamState = 1;
        }
    }

    @SuppressWarnings("unused")
    private static void close(final int dir) {
        if (dir == 0) {
            sCaptureStreamState = 0;
        }

        if (dir == 1) {
            sRendererStreamState = 0;
        }
    }

    @SuppressWarnings("unused")
    private static void start(final int dir) {
        if (dir == 0) {
            sCaptureStreamState = 1 << 2;
        }

        if (dir == 1) {
            sRendererStreamState = 1 << 2;
        }
    }

    @SuppressWarnings("unused")
    private static void stop(final int dir) {
        if (dir == 0) {
            sCaptureStreamState = 1 << 3;
        }

        if (dir == 1) {
            sRendererStreamState = 1 << 3;
        }
    }

    private static void streamCreatedCallback(final int dir) {
        if (dir == 0) {
            sCaptureStreamState = 1 << 1;
        }

        if (dir == 1) {
            sRendererStreamState = 1 << 1;
        }
    }

    @SuppressWarnings("unused")
    public static void renderVideoFrameCallback(final int[] frame, final int width, final int height) {
        // Delivery goes on in states 0, 1, 2 and 4, and ends only once rendering reaches the
        // stopped state 8.
        if (sIncomingVideoFrameListener != null && (sRendererStreamState & (1 << 3)) == 0) {
            final VideoFrameListener listener = sIncomingVideoFrameListener;
            listener.onVideoFrame(frame, width, height);
        }
    }

    public static void onFrameCaptured(final byte[] data, final int format, final int width, final int height) {
        // True only in the started state 4, since states never combine; frames in any other state,
        // and null data, are dropped.
        final boolean active = (sCaptureStreamState & (1 << 2)) != 0;
        if (active) {
            if (data != null) {
                PJSIPWrapper.pushVideoFrameToStream(data, format, width, height);
            }
        }
    }

    public static void setLocalVideoSettings() {
        // Skips the update while either stream is started; otherwise initVideo rereads the
        // settings first so the latest values are sent.
        if (sCaptureStreamState != 1 << 2 && sRendererStreamState != 1 << 2) {
            initVideo();
            PJSIPWrapper.setLocalVideoSettings(sLocalWidth, sLocalHeight, sLocalFps, sLocalBitrate);
        }
    }
}
