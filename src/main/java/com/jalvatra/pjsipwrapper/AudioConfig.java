/*
 * Holds one device's audio tuning: mic gain, optional noise settings, a requested audio mode, a
 * hack bit mask and an OpenSL choice. Each setter changes this instance and returns it, so presets
 * are built as one chain. The resolve methods turn a stored request into a concrete value. A
 * sentinel or unrecognised request falls through to reflection lookups of AudioManager and
 * MediaRecorder constants, so a constant missing on an older platform gives a fixed default
 * instead of an error. detectAudioMode calls isOpenSlEnabled, so the OpenSL choice can change the
 * resolved mode.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.jaltelin.tunnel.util.AppUtils;
import com.jalvatra.util.Logger;

public final class AudioConfig {
    private float micGain;
    private NoiseSettings noiseSettings;
    /**
     * -1 means no mode was requested, so resolveAudioMode detects one.
     */
    private int audioMode = -1;
    /**
     * 0 sends resolveSource to getVoiceSource; 1 is returned as is.
     */
    private int source = 0;
    private int hacks;
    /**
     * 2 forces OpenSL on, 1 enables it only when the SDK supports it, and any other value turns it
     * off.
     */
    private int openSl;

    public AudioConfig() {
        this.openSl = 1;
        this.micGain = 1.0f;
        // Bit 2 is set on every device, and bit 4 is added where AppUtils flags the device, giving
        // 2 or 6.
        this.hacks = 2 | (AppUtils.isAudioHackDevice() ? 4 : 0);
    }

    public final AudioConfig setOpenSl(int openSl) {
        this.openSl = openSl;
        return this;
    }

    public final AudioConfig setAudioMode(int audioMode) {
        this.audioMode = audioMode;
        return this;
    }

    public final AudioConfig setMicGain(float micGain) {
        this.micGain = micGain;
        return this;
    }

    public final AudioConfig enableHacks(int mask) {
        // OR only adds bits; for example, hacks 2 with enableHacks(1) gives 3.
        hacks = mask | hacks;
        return this;
    }

    public final AudioConfig disableHacks(int mask) {
        // Only the given bits are cleared. For example, hacks 6 with disableHacks(4) gives 2.
        hacks = ~mask & hacks;
        return this;
    }

    public final AudioConfig setNoiseSettings(NoiseSettings noiseSettings) {
        this.noiseSettings = noiseSettings;
        return this;
    }

    public final int resolveAudioMode() {
        // Only 0 and 2 pass through unchanged; -1 and any other value, such as 1, are detected at
        // call time.
        switch (audioMode) {
            case -1:
                return detectAudioMode();
            case 0:
                return 0;
            case 2:
                return 2;
            default:
                return detectAudioMode();
        }
    }

    public final int resolveSource() {
        switch (source) {
            case 0:
                return getVoiceSource();
            case 1:
                return 1;
            default:
                return getVoiceSource();
        }
    }

    public final boolean hasHack(int mask) {
        // True when any bit of mask is set; with hacks 6, hasHack(5) is true because bit 4
        // matches.
        return (hacks & mask) > 0;
    }

    public static boolean isOpenSlSupported() {
        return AppUtils.getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD;
    }

    public final boolean isOpenSlEnabled() {
        // For example, openSl 1 on API 8 gives false, while openSl 2 gives true on any SDK.
        return openSl == 2 || (isOpenSlSupported() && openSl == 1);
    }

    public final NoiseSettings getNoiseSettings() {
        return noiseSettings;
    }

    /**
     * Tries MODE_IN_COMMUNICATION, then MODE_IN_CALL_NETWORK. If both lookups fail, a device not
     * flagged by AppUtils gets 2. A flagged device gets 0 either way: directly when OpenSL is off,
     * and through the untouched communicationMode of 0 when it is on.
     */
    private int detectAudioMode() {
        int mode = 0;
        int communicationMode = 0;
        boolean found;
        try {
            communicationMode = getCommunicationMode();
            Logger.info("PJSIPAudio MODE_IN_COMMUNICATION present");
            found = true;
        } catch (Exception e) {
            Logger.warn("Error while obtaining MODE_IN_COMMUNICATION: " + e);
            found = false;
        }
        if (!found) {
            try {
                communicationMode = getInCallNetworkMode();
                Logger.info("PJSIPAudio MODE_IN_CALL_NETWORK present");
                found = true;
            } catch (Exception e) {
                Logger.warn("Error while obtaining MODE_IN_CALL_NETWORK: " + e);
            }
        }
        // neither mode is available on this platform: fall back to a fixed mode
        if (!found) {
            if (AppUtils.isAudioHackDevice() && !isOpenSlEnabled()) {
                return mode;
            }
            if (!AppUtils.isAudioHackDevice()) {
                return 2;
            }
        }
        mode = communicationMode;
        return mode;
    }

    /**
     * The static field is read by reflection, so this works where the constant is absent; any
     * failure is rethrown as a RuntimeException, which detectAudioMode catches to try the next
     * option.
     */
    private static int getCommunicationMode() {
        try {
            return AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION").getInt(AudioManager.class);
        } catch (Exception e) {
            Logger.warn("PJSIPAudio MODE_IN_COMMUNICATION obtain error: " + e);
            throw new RuntimeException(e);
        }
    }

    private static int getInCallNetworkMode() {
        try {
            return AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK").getInt(AudioManager.class);
        } catch (Exception e) {
            Logger.warn("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: " + e);
            throw new RuntimeException(e);
        }
    }

    private static int getVoiceSource() {
        // MIC is used when VOICE_COMMUNICATION is absent.
        int voiceSource = MediaRecorder.AudioSource.MIC;
        try {
            voiceSource = MediaRecorder.AudioSource.class.getDeclaredField("VOICE_COMMUNICATION").getInt(MediaRecorder.AudioSource.class);
        } catch (Exception e) {
            Logger.info("PJSIPAudio VOICE_COMMUNICATION feature are not present. Use default. Reason:" + e.getMessage());
        }
        return voiceSource;
    }

    public final String toString() {
        // Calls resolveAudioMode, so formatting can run the reflection lookups and log.
        return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f", resolveAudioMode(), isOpenSlSupported(), openSl, hacks, micGain);
    }
}
