/*
 * Runs on the player thread's looper and owns the AudioTrack. MSG_CREATE builds the track, primes
 * it with silence and starts it. Periodic notifications then refill it one frame at a time from
 * the controller's source, and MSG_STOP stops and releases it. Volume messages set the track gain
 * either from a percentage or from the voice-call stream level after a system volume step.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Logger;

final class PlayerHandler extends Handler implements AudioTrack.OnPlaybackPositionUpdateListener {
    final static byte MSG_CREATE = 0x1;
    final static byte MSG_STOP = 0x3;
    final static byte MSG_SET_VOLUME = 0x4;
    final static byte MSG_INC_VOLUME = 0x5;
    final static byte MSG_DEC_VOLUME = 0x6;

    final PlayerController player;

    /**
     * Exists only between MSG_CREATE and MSG_STOP, and the other messages dereference it.
     */
    private AudioTrack audioTrack;
    /**
     * One-frame scratch array that the source fills on each notification.
     */
    private short[] buffer;

    PlayerHandler(final PlayerController player) {
        this.player = player;
    }

    @Override
    public final void handleMessage(final Message msg) {
        super.handleMessage(msg);
        final int what = msg.what;
        switch (what) {
            case MSG_CREATE: {
                Logger.info("Player creating audio track - buffer size: " + player.bufferSize);

                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, PJSIPAudio.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, player.bufferSize, AudioTrack.MODE_STREAM);

                Logger.debug("Player audio track state: " + audioTrack.getState());

                // 160 * 1000 / 8000 gives 20, and converting back gives 160 frames, so a
                // notification arrives for each frame played.
                final int notificationSizeInMicroSec = PJSIPAudio.FRAME_SIZE * 1000 / PJSIPAudio.SAMPLE_RATE;
                final int notificationSizeInFrames = notificationSizeInMicroSec * PJSIPAudio.SAMPLE_RATE / 1000;
                audioTrack.setPositionNotificationPeriod(notificationSizeInFrames);

                // No Handler is passed, so callbacks arrive on the thread that created the track,
                // which is this looper thread.
                audioTrack.setPlaybackPositionUpdateListener(this);

                buffer = new short[PJSIPAudio.FRAME_SIZE];

                Logger.info("Player created audio track - buffer size: " + player.bufferSize);

                Logger.debug("Player audio track buffer filling");

                // The whole buffer is filled with silence before play, so the track starts with
                // data and a notification period can elapse. bufferSize is in bytes, two per sample.
                final short[] shortData = new short[player.bufferSize / 2];
                audioTrack.write(shortData, 0, shortData.length);

                Logger.debug("Player audio track buffer full");

                audioTrack.play();

                break;
            }

            case MSG_STOP: {
                Logger.debug("Player stopping audio track");
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;

                Logger.debug("Player audio track stopped");
            }
            break;

            case MSG_SET_VOLUME:
                final int volume = msg.arg1;
                // Converts a percentage to gain on both channels; 75 becomes 0.75.
                audioTrack.setStereoVolume((float) volume / 100, (float) volume / 100);

                break;

            case MSG_INC_VOLUME:
                // Moves the system voice-call stream one step up and shows the volume UI, then
                // matches the track gain to the new level; 3 of 5 gives 0.6. The float cast keeps
                // the division from truncating to 0.
                PJSIPAudio.sAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                float currentVolume = (float) PJSIPAudio.sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                        / PJSIPAudio.sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

                audioTrack.setStereoVolume(currentVolume, currentVolume);
                break;

            case MSG_DEC_VOLUME:
                // Same as the raise case, but one step down.
                PJSIPAudio.sAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                currentVolume = (float) PJSIPAudio.sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                        / PJSIPAudio.sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

                audioTrack.setStereoVolume(currentVolume, currentVolume);
                break;
        }
    }

    @Override
    public final void onMarkerReached(final AudioTrack track) {
    }

    @Override
    public final void onPeriodicNotification(final AudioTrack track) {
        // Once stop clears started, notifications write nothing more.
        if (player.started) {
            final int filled = player.source.fill(buffer);

            // Writes only what the source produced; any count other than FRAME_SIZE, including a
            // short fill, is logged.
            final int written = audioTrack.write(buffer, 0, filled);
            if (written != PJSIPAudio.FRAME_SIZE) {
                Logger.warn("PlayerThread write size != FRAME_SIZE");
            }
        }
    }
}
