/*
 * Manages a playback thread. start spawns a PlayerThread, which installs a PlayerHandler on its
 * looper; stop and the volume methods post messages to that handler. start, stop and the thread's
 * handler setup all lock this object, so a stop that races startup either prevents the handler or
 * finds it.
 */
package com.jalvatra.pjsipwrapper;

import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Logger;

final class PlayerController {
    PlayerSource source;
    int bufferSize;

    /**
     * Cleared by stop before teardown; PlayerHandler checks it before refilling the track.
     */
    boolean started;

    Thread playerThread;

    Handler handler;

    public PlayerController(final int bufferSize, final PlayerSource source) {
        this.bufferSize = bufferSize;
        this.source = source;
    }

    public synchronized final void start() {
        Logger.debug("Player starting");

        if (started) {
            Logger.warn("Player already started");
            return;
        }

        started = true;

        playerThread = new PlayerThread(this);
        playerThread.start();
    }

    public synchronized final void stop() {
        Logger.debug("Player stopping");
        started = false;

        if (handler != null) {
            handler.sendEmptyMessage(PlayerHandler.MSG_STOP);
            // quitSafely still runs messages already queued, including this MSG_STOP, so the track
            // gets released before the looper ends.
            handler.getLooper().quitSafely();
            handler = null;
        }
        else {
            Logger.warn("Player stop failed - no handler");
        }
    }

    public final boolean setVolume(final int volume) {
        Logger.debug("Player setting volume " + volume);

        if (handler != null) {
            final Message msg = handler.obtainMessage(PlayerHandler.MSG_SET_VOLUME, volume, 0);
            handler.sendMessage(msg);
            // True means the request was queued, not that the volume has already changed.
            return true;
        }

        return false;
    }

    public final boolean increaseVolume() {
        final boolean success;

        Logger.debug("Player increasing volume");

        if (handler != null) {
            handler.sendEmptyMessage(PlayerHandler.MSG_INC_VOLUME);
            success = true;
        }
        else {
            success = false;
        }

        return success;
    }

    public final boolean decreaseVolume() {
        final boolean success;

        Logger.debug("Player decreasing volume");

        if (handler != null) {
            handler.sendEmptyMessage(PlayerHandler.MSG_DEC_VOLUME);
            success = true;
        }
        else {
            success = false;
        }

        return success;
    }
}
