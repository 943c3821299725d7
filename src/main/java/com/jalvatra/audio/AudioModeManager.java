/*
 * Switches the system audio mode to the one the device config picks for calls, and exitCallMode
 * always sets MODE_NORMAL, not whatever mode was in force before enterCallMode.
 */
package com.jalvatra.audio;

import android.content.Context;
import android.media.AudioManager;

import com.jalvatra.pjsipwrapper.DeviceConfigs;

/**
 * Puts the device's audio mode for calls in force and takes it back.
 */
public final class AudioModeManager {
    private AudioModeManager() {
    }

    public static void enterCallMode(final Context context) {
        audioManager(context).setMode(DeviceConfigs.getConfig().resolveAudioMode());
    }

    public static void exitCallMode(final Context context) {
        audioManager(context).setMode(AudioManager.MODE_NORMAL);
    }

    private static AudioManager audioManager(final Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
