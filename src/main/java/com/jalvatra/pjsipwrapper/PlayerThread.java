package com.jalvatra.pjsipwrapper;

import android.os.Looper;
import android.os.Process;

import com.jalvatra.util.Logger;

final class PlayerThread extends Thread {
    final PlayerController player;

    PlayerThread(final PlayerController player) {
        this.player = player;
    }

    @Override
    public final void run() {
        Logger.debug("PlayerThread id: " + Thread.currentThread().getId());
        // Prepared before the handler is built, so the handler binds to this thread.
        Looper.prepare();
        // Locks the controller, as its start and stop do, so a stop either comes first or finds the handler.
        synchronized (player) {
            // If stop came first, this thread exits before any track exists.
            if (!player.started) {
                return;
            }

            player.handler = new PlayerHandler(player);

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            player.handler.sendEmptyMessage(PlayerHandler.MSG_CREATE);
        }
        Looper.loop();
    }
}
