/*
 * Reads one frame from the recorder on each call and hands it to the engine through
 * PJSIPWrapper.sendAudio, sending the shared silent buffer instead while muted.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioRecord;

import com.jalvatra.util.Logger;

import java.util.Arrays;

final class RecordSender extends RecordCallback {
    /**
     * Allocated once at FRAME_SIZE samples and reused for every frame.
     */
    private short[] buffer;


    public RecordSender() {
        buffer = new short[PJSIPAudio.FRAME_SIZE];
    }

    @Override
    public final void onRecordedData(AudioRecord audioRecord) {
        int read;
        try {
            if (PJSIPAudio.sMute) {
                PJSIPWrapper.sendAudio(PJSIPAudio.sRecordNullBuffer, PJSIPAudio.FRAME_SIZE);
                return;
            }
            read = audioRecord.read(buffer, 0, PJSIPAudio.FRAME_SIZE);
            // A short read or an error is logged, and the rest of the frame is sent as silence.
            if (read != PJSIPAudio.FRAME_SIZE) {
                Logger.warn("RecordSender: read size != FRAME_SIZE");
                // A negative error code clears the whole frame, and a read of 100 clears from
                // index 100 on. Any exception is only logged, so the capture loop keeps running.
                Arrays.fill(buffer, Math.max(read, 0), PJSIPAudio.FRAME_SIZE, (short) 0);
            }
            PJSIPWrapper.sendAudio(buffer, PJSIPAudio.FRAME_SIZE);
        } catch (Exception e) {
            Logger.warn("RecordSender send error: " + e);
        }
    }
}
