/*
 * Connects PJSIPWrapper to Android audio through static state that every caller shares. Buffer
 * sizes are fixed when the class loads. init prepares the record buffers, a PlayerController and
 * the AudioManager. start enters call mode, launches a RecordThread and starts the player; stop
 * halts them, turns the speaker off, unmutes and leaves call mode. Outgoing audio goes through
 * sendAudio one FRAME_SIZE chunk at a time, while playback runs on the player's own looper thread.
 * init must come before start, stop, setMute and setSpeaker, because each of them dereferences
 * sAudioManager.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.util.AppUtils;
import com.jalvatra.audio.AudioModeManager;
import com.jalvatra.util.Logger;

public class PJSIPAudio {
    /**
     * Listed highest first; checkSupportedSampleRates only logs support for each of them.
     */
    private static final int SAMPLE_RATES[] = { 44100, 22050, 16000, 11025, 8000 };
    private static final float HIGH_END_DEVICE_MIPS_THRESHOLD = 800;

    static AudioManager sAudioManager;
    /**
     * When true, sendAudio sends the zero frame instead of microphone samples.
     */
    static boolean sMute;
    protected static boolean sRecording;
    /**
     * Set by setSpeaker on devices whose config reports hasHack(4), cleared by start, and read
     * through isResetRecordingScheduled.
     */
    static boolean sResetRecording;

    static AudioRecord sRecorder;
    static RecordCallback sSender;

    /**
     * Allocated with sRecordBufferSize elements; sendAudio reads FRAME_SIZE samples into its start
     * and may scale them in place.
     */
    static short[] sRecordBuffer;
    /**
     * Nothing writes into it after allocation, so it stays all zeros and serves as the muted
     * frame.
     */
    static short[] sRecordNullBuffer;

    /**
     * selectBestSampleRate returns 8000, so MUL is 1 and FRAME_SIZE is 160. Static initializers
     * run in text order, so SAMPLE_RATE must come before the fields derived from it.
     */
    static final int SAMPLE_RATE = selectBestSampleRate();
    private static final int MUL = SAMPLE_RATE / 8000;
    /**
     * 160 samples at 8000 Hz is 20 ms, and scaling by MUL keeps that duration at higher rates.
     */
    static final int FRAME_SIZE = 160 * MUL;

    private static int sAECTail = 0;

    private static int sPlayBufferSize;
    private static int sRecordBufferSize;
    /**
     * Set from init's r and p; start and stop check them so that only the directions init prepared
     * are started or stopped.
     */
    private static boolean sRecord;
    private static boolean sPlay;

    /**
     * Null until initPlayer and again after stopPlayer; the volume methods return false while it
     * is null.
     */
    private static PlayerController sPlayer;

    static {
        checkSupportedSampleRates();
        // Twice the platform minimum, but never less than five frames (800 at 8000 Hz).
        sPlayBufferSize = Math.max(2 * AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                5 * FRAME_SIZE);
        // Rounded up to whole frames; for example, 900 becomes 960.
        sPlayBufferSize += (FRAME_SIZE - sPlayBufferSize % FRAME_SIZE) % FRAME_SIZE;

        // Same sizing for capture, with the minimum taken from AudioRecord instead of AudioTrack.
        sRecordBufferSize = Math.max(2 * getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                5 * FRAME_SIZE);
        sRecordBufferSize += (FRAME_SIZE - sRecordBufferSize % FRAME_SIZE) % FRAME_SIZE;

        // Both directions then share the larger size; for example, play 1280 and record 960 both
        // become 1280.
        sPlayBufferSize = Math.max(sPlayBufferSize, sRecordBufferSize);
        sRecordBufferSize = sPlayBufferSize;
    }

    private static int selectBestSampleRate() {
        return 8000;
    }

    private static int selectSafeSampleRate() {
        // Walks from the last entry, so the first supported rate found is the lowest one; when
        // none pass, 8000 is returned anyway.
        for (int i = SAMPLE_RATES.length - 1; i >= 0; i--) {
            final int sampleRate = SAMPLE_RATES[i];
            if (isSampleRateSupported(sampleRate)) {
                Logger.debug(String.format("PJSIPAudio sampleRate %d looks OK", sampleRate));
                return sampleRate;
            }
        }

        return SAMPLE_RATES[SAMPLE_RATES.length - 1];
    }

    @SuppressWarnings("unused")
    private static int getSampleRate() {
        int sr = SAMPLE_RATE;
        Logger.verbose("PJSIPAudio.getSampleRate sr = " + sr);
        return sr;
    }

    @SuppressWarnings("unused")
    private static void init(boolean r, boolean p) {
        Logger.verbose("PJSIPAudio.init() r=" + r + " p=" + p);
        logInfo();
        sRecord = r;
        sPlay = p;
        if (sRecord) {
            initRecorder();
        }
        if (sPlay) {
            initPlayer();
        }

        sAudioManager = (AudioManager) VippieApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        enableSoundPreprocessingIfNeeded();
    }

    private static void enableSoundPreprocessingIfNeeded() {
        final AudioConfig audioConfig = DeviceConfigs.getConfig();
        final NoiseSettings settings = audioConfig.getNoiseSettings();
        // A null NoiseSettings from the device config skips the preprocessing call entirely.
        if (settings != null) {
            Logger.info("Sound preprocessing: " + settings);
            PJSIPWrapper.enableSoundPreprocessing(FRAME_SIZE, getSampleRate(), settings.getNoiseSuppression(), settings.getDereverbLevel(),
                    settings.getDereverbDecay());

        }
    }

    private static void logInfo() {
        final AudioConfig audioConfig = DeviceConfigs.getConfig();
        Logger.info("Configuration: " + audioConfig);
        Logger.info(String.format("jniSoundSampleRate: %d", SAMPLE_RATE));
        Logger.info(String.format("supportsOpenSL: %b useOpenSL: %b", AudioConfig.isOpenSlSupported(), audioConfig.isOpenSlEnabled()));
        Logger.info(String.format("mips: %f", AppUtils.getDeviceInfo().mips));
    }

    @SuppressWarnings("unused")
    private static void close() {
        Logger.verbose("PJSIPAudio.close()");
        sAudioManager = null;
    }

    @SuppressWarnings("unused")
    private static void start() {
        Logger.verbose("PJSIPAudio.start()");
        sResetRecording = false;

        AudioModeManager.enterCallMode(VippieApplication.getContext());

        Logger.debug("PJSIPAudio Audio Manager settings before starting playing/recording...");
        logAudioManagerSettings();

        if (sRecord) {
            startRecorder();
        }
        if (sPlay) {
            startPlayer();
        }
    }

    private static void logAudioManagerSettings() {
        Logger.debug("PJSIPAudio audio mode: " + sAudioManager.getMode());
        Logger.debug("PJSIPAudio stream volume: " + sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        Logger.debug("PJSIPAudio stream max volume: " + sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        Logger.debug("PJSIPAudio mic mute: " + sAudioManager.isMicrophoneMute());
        Logger.debug("PJSIPAudio speakerphone on: " + sAudioManager.isSpeakerphoneOn());
        Logger.debug("PJSIPAudio wiredheadset on: " + sAudioManager.isWiredHeadsetOn());
    }

    @SuppressWarnings("unused")
    private static void stop() {
        Logger.verbose("PJSIPAudio.stop()");
        if (sRecord) {
            stopRecorder();
        }
        if (sPlay) {
            stopPlayer();
        }

        setSpeaker(false);
        setMute(false);
        AudioModeManager.exitCallMode(VippieApplication.getContext());
    }

    @SuppressWarnings("unused")
    private static void initRecorder() {
        // Returns early while sRecording is true, leaving the existing buffers in place.
        if (isRecording()) {
            Logger.error("PJSIPAudio: initPlayer(): Already inited");
            return;
        }

        Logger.debug(String.format("Recorder buffer size: %d", sRecordBufferSize));
        sRecordBuffer = new short[sRecordBufferSize];
        // Java zero-fills new arrays, so this frame is silence.
        sRecordNullBuffer = new short[FRAME_SIZE];
    }

    @SuppressWarnings("unused")
    private static void initPlayer() {
        // A second init while a controller exists keeps the old one; stopPlayer has to clear it
        // first.
        if (sPlayer != null) {
            Logger.error("PJSIPAudio: initPlayer(): Already inited");
            return;
        }

        Logger.debug(String.format("Player buffer size: %d", sPlayBufferSize));
        sPlayer = new PlayerController(sPlayBufferSize, new DefaultPlayerSource());
    }

    /**
     * Tries the device-configured source first and then the plain microphone. A constructor
     * exception moves on to the next source, and null is returned only when both throw.
     */
    static AudioRecord createRecorder() {
        final AudioConfig audioConfig = DeviceConfigs.getConfig();
        final int[] AUDIO_SRCS = new int[] { audioConfig.resolveSource(), MediaRecorder.AudioSource.MIC };

        for (final int audioSrc : AUDIO_SRCS) {
            AudioRecord recorder = null;
            try {
                Logger.debug(String.format("Creating recorder - buffer size:%d audioSource:%d", sRecordBufferSize, audioSrc));
                recorder = new AudioRecord(audioSrc, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sRecordBufferSize);
            } catch (final Exception e) {
                Logger.warn("PJSIPAudio create audiorecord failed, retrying: " + e);
                continue; // Try next
            }
            return recorder;
        }

        return null;
    }

    private static void checkSupportedSampleRates() {
        for (final int sampleRate : SAMPLE_RATES) {
            Logger.debug(String.format("Sample rate: %d Hz : %b", sampleRate, isSampleRateSupported(sampleRate)));
        }
    }

    private static boolean isSampleRateSupported(final int sampleRate) {
        // AudioRecord.getMinBufferSize returns a negative error code for unsupported parameters,
        // so only a positive size counts as supported.
        final int bufSize = getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return bufSize > 0;
    }

    private static int getMinBufferSize(final int sampleRateInHz, final int channelConfig, final int audioFormat) {
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }

    private static void setRecording(final boolean rec) {
        sRecording = rec;
    }

    private static boolean isRecording() {
        return sRecording;
    }

    private static void setResetRecording(final boolean rec) {
        sResetRecording = rec;
    }

    static boolean isResetRecordingScheduled() {
        return sResetRecording;
    }

    @SuppressWarnings("unused")
    private static void startRecorder() {
        new RecordThread().start();
    }

    @SuppressWarnings("unused")
    private static void startPlayer() {
        if (sPlayer != null) {
            sPlayer.start();
        }
    }

    /**
     * Sleeps 10 ms; an interrupt ends the sleep early and the method returns normally.
     */
    static void yieldCurrentThread() {
        try {
            Thread.sleep(getDefaultThreadSleepTime());
        } catch (final InterruptedException e) {
        }
    }

    private static int getDefaultThreadSleepTime() {
        return 10;
    }

    @SuppressWarnings("unused")
    private static void stopRecorder() {
        // Only clears sRecording; no AudioRecord is touched here.
        setRecording(false);
    }

    @SuppressWarnings("unused")
    private static void stopPlayer() {
        // Stopping posts the stop to the player thread, and dropping the reference lets a later
        // initPlayer build a fresh controller.
        if (sPlayer != null) {
            sPlayer.stop();
        }
        sPlayer = null;
    }

    @SuppressWarnings("unused")
    private static void closeRecorder() {
    }

    @SuppressWarnings("unused")
    private static void closePlayer() {
    }

    @SuppressWarnings("unused")
    private static void sendAudio() {
        // A short or failed read is only logged, and a full FRAME_SIZE is still passed on below.
        final int bytesRead = sRecorder.read(sRecordBuffer, 0, FRAME_SIZE);
        if (bytesRead != FRAME_SIZE) {
            Logger.warn("PJSIPAudio: read size != FRAME_SIZE");
        }

        // Muting still sends a frame, made of zeros, instead of skipping the send.
        if (sMute) {
            PJSIPWrapper.sendAudio(sRecordNullBuffer, FRAME_SIZE);
        }
        else {
            if (AppUtils.isMicAttenuationNeeded()) {
                for (int i = 0; i < FRAME_SIZE; i++) {
                    // An arithmetic shift by 2 divides each sample by four in place, rounding
                    // toward negative infinity: 1000 becomes 250, and -1001 becomes -251.
                    sRecordBuffer[i] >>= 2;
                }
            }
            PJSIPWrapper.sendAudio(sRecordBuffer, FRAME_SIZE);
        }
    }

    public static boolean setVolume(int percentageVolume) {
        // Returns false when there is no player; otherwise true only means the request was queued
        // on the player thread.
        return sPlayer != null ? sPlayer.setVolume(percentageVolume) : false;
    }

    public static boolean incVolume() {
        return sPlayer != null ? sPlayer.increaseVolume() : false;
    }

    public static boolean decVolume() {
        return sPlayer != null ? sPlayer.decreaseVolume() : false;
    }

    /**
     * Keeps the flag for sendAudio and also mutes the system microphone; needs sAudioManager from
     * init.
     */
    public static void setMute(final boolean v) {
        sMute = v;
        sAudioManager.setMicrophoneMute(v);
    }

    public static boolean isMuted() {
        return sMute;
    }

    public static void setSpeaker(final boolean enabled) {
        final boolean currentlyEnabled = sAudioManager.isSpeakerphoneOn();
        Logger.debug(String.format("PJSIPAudio enabling speaker: %b currentlyEnabled: %b", enabled, currentlyEnabled));

        // Requests for the current state return early, so the recording reset below is scheduled
        // only on a real change.
        if (enabled == currentlyEnabled) {
            Logger.warn("PJSIPAudio speaker already in this state");
            return;
        }

        sAudioManager.setSpeakerphoneOn(enabled);

        final AudioConfig audioConfig = DeviceConfigs.getConfig();
        if (audioConfig.hasHack(4)) {
            sResetRecording = true;
        }
    }

    public static boolean isSpeakerEnable() {
        return sAudioManager.isSpeakerphoneOn();
    }

    public static void setBluetoothEnable(final boolean toggle) {
    }

    public static void setAEC(final int aec) {
        sAECTail = aec;
        PJSIPWrapper.setAEC(sAECTail, 0);
    }

    public static int getPlayLatency() {
        // Buffer size times 1000 over the rate: a 1280 buffer at 8000 Hz gives 160.
        final int latency = sPlayBufferSize * 1000 / SAMPLE_RATE;
        Logger.info("PJSIPAudio: play latency=" + latency);
        return latency;
    }

    public static int getRecLatency() {
        final int latency = sRecordBufferSize * 1000 / SAMPLE_RATE;
        Logger.info("PJSIPAudio: rec latency=" + latency);
        return latency;
    }

    private static boolean containsThisDevice(final String[] deviceSubstrings) {
        // Matches by substring against the lowercased model, so only lowercase entries can match;
        // an empty array yields false.
        final String lowercaseModel = Build.MODEL.toLowerCase();
        for (final String model : deviceSubstrings) {
            if (lowercaseModel.contains(model)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOpenSLAllowed() {
        return DeviceConfigs.getConfig().isOpenSlEnabled();
    }
}
