/*
 * Runs the capture loop on its own thread. It publishes a new sender and recorder into
 * PJSIPAudio's static fields and starts recording. It then pulls frames until another thread
 * clears sRecording, and a scheduled reset swaps in a fresh recorder mid-loop. After a normal
 * exit, an Exception or any other Throwable, the recorder is stopped and released and the shared
 * buffers are nulled; a Throwable is rethrown after that. Frames are read by polling, and the
 * listener callbacks are empty.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioRecord;
import android.os.Process;

import com.jalvatra.util.Logger;

final class RecordThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
    RecordThread() {
    }

    public final void run() {
        // Capture competes with little else for the CPU.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Set here, so the loop runs until another thread sets it false.
        PJSIPAudio.sRecording = true;
        PJSIPAudio.sSender = new RecordSender();
        PJSIPAudio.sRecorder = PJSIPAudio.createRecorder();
        Logger.info(String.format("Start recording - recorder state: %d", PJSIPAudio.sRecorder.getState()));
        try {
            // notification period: one frame, rounded down to whole milliseconds of audio
            int divider = ((PJSIPAudio.FRAME_SIZE * 1000) / PJSIPAudio.SAMPLE_RATE) * PJSIPAudio.SAMPLE_RATE;
            PJSIPAudio.sRecorder.setPositionNotificationPeriod(divider / 1000);
            PJSIPAudio.sRecorder.setRecordPositionUpdateListener(this);
            PJSIPAudio.sRecorder.startRecording();
            Logger.info("Recordind started");
            while (PJSIPAudio.sRecording) {
                if (PJSIPAudio.isResetRecordingScheduled()) {
                    // Cleared before the rebuild, so one request causes one reset.
                    PJSIPAudio.sResetRecording = false;
                    Logger.warn("Reseting Recorder");
                    PJSIPAudio.sRecorder.stop();
                    PJSIPAudio.sRecorder.release();
                    PJSIPAudio.sRecorder = PJSIPAudio.createRecorder();
                    PJSIPAudio.sRecorder.startRecording();
                }
                PJSIPAudio.sSender.onRecordedData(PJSIPAudio.sRecorder);
                // Gives other threads a turn between frames.
                PJSIPAudio.yieldCurrentThread();
            }
            try {
                PJSIPAudio.sRecorder.stop();
                PJSIPAudio.sRecorder.release();
                PJSIPAudio.sRecorder = null;
                PJSIPAudio.sRecordBuffer = null;
                PJSIPAudio.sRecordNullBuffer = null;
            } catch (Exception e) {
                Logger.warn("Error while cleaning recorder: " + e);
            }
        } catch (Exception e2) {
            Logger.error("Error in recorder: " + e2);
            try {
                PJSIPAudio.sRecorder.stop();
                PJSIPAudio.sRecorder.release();
                PJSIPAudio.sRecorder = null;
                PJSIPAudio.sRecordBuffer = null;
                PJSIPAudio.sRecordNullBuffer = null;
            } catch (Exception e3) {
                Logger.warn("Error while cleaning recorder: " + e3);
            }
        } catch (Throwable th) {
            try {
                PJSIPAudio.sRecorder.stop();
                PJSIPAudio.sRecorder.release();
                PJSIPAudio.sRecorder = null;
                PJSIPAudio.sRecordBuffer = null;
                PJSIPAudio.sRecordNullBuffer = null;
            } catch (Exception e4) {
                Logger.warn("Error while cleaning recorder: " + e4);
            }
            throw th;
        }
    }

    /**
     * Registered as the listener but does nothing; the loop reads frames itself.
     */
    public final void onMarkerReached(AudioRecord audioRecord) {
    }

    public final void onPeriodicNotification(AudioRecord audioRecord) {
    }
}
