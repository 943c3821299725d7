/*
 * Runs call audio and video end to end under Robolectric: each test places a call to localhost
 * through PjsipManager and watches PJSIPAudio, PJSIPVideo and the AudioManager react, while
 * PJSIPWrapper loops sent audio and video back as received. The engine answers on its own thread
 * and work is posted to the main looper, so every check goes through await, which idles that
 * looper and polls until a condition holds or ten seconds pass. DeviceConfigs caches one
 * AudioConfig in a static field that device and config reset or replace. tearDown hangs up every
 * call, waits for recorder and player to close, releases the engine and clears the cache, render
 * listener and recording source so no test leaks into the next.
 */
package com.jalvatra.pjsipwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jaltelin.tunnel.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Call audio and video as the engine stand-in runs them for a call placed through PjsipManager.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMediaTest {
    private final AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);

    @After
    public void tearDown() throws Exception {
        // Takes a copy of the ids, because hanging up removes the call from the map being walked.
        for (Integer id : PJSIPWrapper.calls.keySet().toArray(new Integer[0])) {
            PjsipManager.hangupCall(id);
        }
        // Audio is closed asynchronously after hang-up, so this waits for it before releasing the
        // engine.
        await(() -> PJSIPAudio.sRecorder == null && player() == null);
        if (PjsipManager.isInited()) {
            PjsipManager.release();
        }
        ReflectionHelpers.setStaticField(DeviceConfigs.class, "cachedConfig", null);
        PJSIPVideo.setVideoRenderListener(null);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void callAudioLoopsThroughEngine() throws Exception {
        // Every recorded sample is 1000, so a frame that loops back shows up as 1000 in the
        // player's buffer.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                Arrays.fill(b, off, off + n, (short) 1000);
                return n;
            }
        });
        // A manufacturer other than samsung, so turning the speaker on below schedules no
        // recording reset.
        config("acme");
        int id = call();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        PlayerHandler h = (PlayerHandler) player().handler;
        short[] played = ReflectionHelpers.getField(h, "buffer");
        // play drives one playback notification by hand on each poll; the first sample and sample
        // 159 must both carry the looped value.
        await(() -> play(h) && played[0] == 1000 && played[159] == 1000);
        PJSIPAudio.setMute(true);
        // Once muted, silence is sent, so the looped frames play back as 0.
        await(() -> play(h) && played[0] == 0);

        PJSIPAudio.setSpeaker(true);
        assertTrue(am.isSpeakerphoneOn());
        assertFalse(PJSIPAudio.isResetRecordingScheduled());
        // With samsung as manufacturer, turning the speaker off replaces the recorder with a new
        // one, which the wait below checks.
        config("samsung");
        AudioRecord rec = PJSIPAudio.sRecorder;
        PJSIPAudio.setSpeaker(false);
        await(() -> PJSIPAudio.sRecorder != rec && PJSIPAudio.sRecorder != null);

        AudioTrack track = ReflectionHelpers.getField(h, "audioTrack");
        // A volume of 50 sets the track to 0.5.
        assertTrue(PJSIPAudio.setVolume(50));
        await(() -> volume(track) == 0.5f);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        float max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Track volume follows stream volume over the stream maximum: from step 4, incVolume gives
        // 5 over max and decVolume gives 4 over max again.
        assertTrue(PJSIPAudio.incVolume());
        await(() -> volume(track) == 5 / max);
        assertTrue(PJSIPAudio.decVolume());
        await(() -> volume(track) == 4 / max);

        // Latency is buffer samples times 1000 over 8000 Hz; for example, 1600 samples give 200
        // ms.
        assertEquals(player().bufferSize * 1000 / 8000, PJSIPAudio.getPlayLatency());
        assertEquals(PJSIPAudio.sRecordBuffer.length * 1000 / 8000, PJSIPAudio.getRecLatency());

        PjsipManager.hangupCall(id);
        // Hang-up must drop recorder and player, put the mode back to normal and leave recording,
        // mute and microphone mute off.
        await(() -> PJSIPAudio.sRecorder == null && player() == null && am.getMode() == AudioManager.MODE_NORMAL);
        assertFalse(PJSIPAudio.sRecording || PJSIPAudio.isMuted() || am.isMicrophoneMute());
        await(() -> track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    @Test
    public void deviceConfigSetsCallModeAndNoise() throws Exception {
        // Removes the entry first, so the assertion proves this call set it.
        PJSIPWrapper.settings.remove("soundPreprocessing");
        // GT-I9000 on 2.3.3 has a device config that sets mode 2 and sound preprocessing with
        // frame size 160, 8000 Hz, noise suppression 40 and dereverb 0.8 and 0.6.
        device("GT-I9000", "2.3.3");
        call();
        assertEquals(2, am.getMode());
        assertArrayEquals(new Object[] {160, 8000, 40, 0.8f, 0.6f}, (Object[]) PJSIPWrapper.settings.get("soundPreprocessing"));
    }

    @Test
    public void videoFlowsOnlyWhileStarted() throws Exception {
        List<int[]> seen = new ArrayList<>();
        // The listener records the first pixel, width and height of each rendered frame.
        PJSIPVideo.setVideoRenderListener((f, w, h) -> seen.add(new int[] {f[0], w, h}));
        int id = call();
        SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();
        store.setString("settings_key_video_res", "3");
        store.setString("settings_key_video_fps", "15");
        store.setString("settings_key_video_bps", "128000");
        PJSIPVideo.setLocalVideoSettings();
        assertArrayEquals(new int[] {640, 480, 15, 128000}, (int[]) PJSIPWrapper.settings.get("localVideo"));
        // Capture before video is started is not forwarded.
        PJSIPVideo.onFrameCaptured(new byte[] {7}, 0, 2, 1);
        assertTrue(seen.isEmpty());

        PjsipManager.setCallVideo(id, true);
        // While video runs, a new fps is not pushed: localVideo keeps 15.
        store.setString("settings_key_video_fps", "5");
        PJSIPVideo.setLocalVideoSettings();
        assertEquals(15, ((int[]) PJSIPWrapper.settings.get("localVideo"))[2]);
        PJSIPVideo.onFrameCaptured(new byte[] {7}, 0, 2, 1);
        assertArrayEquals(new int[] {7, 2, 1}, seen.remove(0));

        // Stopping capture (0) stops frames going out, but the renderer (1) still delivers; once
        // the renderer is stopped too, nothing reaches the listener.
        ReflectionHelpers.callStaticMethod(PJSIPVideo.class, "stop", ClassParameter.from(int.class, 0));
        PJSIPVideo.onFrameCaptured(new byte[] {7}, 0, 2, 1);
        assertTrue(seen.isEmpty());
        PJSIPVideo.renderVideoFrameCallback(new int[] {9}, 2, 1);
        assertEquals(9, seen.remove(0)[0]);
        ReflectionHelpers.callStaticMethod(PJSIPVideo.class, "stop", ClassParameter.from(int.class, 1));
        PJSIPVideo.renderVideoFrameCallback(new int[] {9}, 2, 1);
        assertTrue(seen.isEmpty());
    }

    @Test
    public void configRules() {
        // Whether hack 4 is on is read from the model when the AudioConfig is built: a GT- model
        // gets it and x1 does not. The enable and disable calls return the config, so they can be
        // chained.
        ShadowBuild.setModel("GT-X");
        AudioConfig c = new AudioConfig().disableHacks(3);
        assertTrue(!c.hasHack(3) && c.hasHack(4) && c.enableHacks(1).hasHack(1));
        ShadowBuild.setModel("x1");
        assertFalse(new AudioConfig().hasHack(4));
        // Audio modes 0 and 2 pass through unchanged, while 1 resolves to MODE_IN_COMMUNICATION.
        assertEquals(0, c.setAudioMode(0).resolveAudioMode());
        assertEquals(2, c.setAudioMode(2).resolveAudioMode());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, c.setAudioMode(1).resolveAudioMode());

        // GT-I9000 gets hack 1 on 4.4 but not on 2.3.6, and audio mode 1 on 4.4.
        device("GT-I9000", "2.3.6");
        assertFalse(DeviceConfigs.getConfig().hasHack(1));
        device("GT-I9000", "4.4");
        assertTrue(DeviceConfigs.getConfig().hasHack(1));
        assertEquals(1, DeviceConfigs.getAudioMode());
        // An unknown model gets the default config, with no noise settings and audio mode 2; a
        // null model gets the very same instance.
        device("Pixel", "2.3.6");
        AudioConfig byDefault = DeviceConfigs.getConfig();
        assertNull(byDefault.getNoiseSettings());
        assertEquals(2, DeviceConfigs.getAudioMode());
        device(null, "2.3.6");
        assertSame(byDefault, DeviceConfigs.getConfig());

        assertTrue(c.setOpenSl(1).isOpenSlEnabled());
        assertFalse(c.setOpenSl(0).isOpenSlEnabled());
        // With SDK_INT at 8, OpenSL mode 1 reads as off while mode 2 still reads as on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
        assertFalse(c.setOpenSl(1).isOpenSlEnabled());
        assertTrue(c.setOpenSl(2).isOpenSlEnabled());
    }

    /**
     * Clearing the cache makes the next getConfig resolve again from the new model and release.
     */
    private static void device(String model, String release) {
        ShadowBuild.setModel(model);
        ShadowBuild.setVersionRelease(release);
        ReflectionHelpers.setStaticField(DeviceConfigs.class, "cachedConfig", null);
    }

    /**
     * Builds the AudioConfig after setting the manufacturer, so anything it reads from Build at
     * construction sees the new value.
     */
    private static void config(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        ReflectionHelpers.setStaticField(DeviceConfigs.class, "cachedConfig", new AudioConfig());
    }

    /**
     * Registers against localhost so the registrar resolves and registration reaches 200, then
     * waits until recorder, player, its handler and that handler's AudioTrack all exist before
     * returning the call id.
     */
    private static int call() throws Exception {
        PjsipManager.setContext(RuntimeEnvironment.getApplication());
        PjsipManager.create();
        PjsipManager.init();
        PjsipManager.register("200", "*", "localhost", 5060, "pw", null, false);
        await(() -> PjsipManager.getRegState() == 200);
        int id = PjsipManager.makeCall("sip:100@localhost", false);
        await(() -> PJSIPAudio.sRecorder != null && player() != null && player().handler != null
                && ReflectionHelpers.getField(player().handler, "audioTrack") != null);
        return id;
    }

    private static PlayerController player() {
        return ReflectionHelpers.getStaticField(PJSIPAudio.class, "sPlayer");
    }

    /**
     * Always true, so it can sit inside an await condition and run on every poll.
     */
    private static boolean play(PlayerHandler h) {
        h.onPeriodicNotification(null);
        return true;
    }

    /**
     * Reads the volume last set on the track from its mLeftVolume field.
     */
    private static float volume(Object track) {
        return ReflectionHelpers.getField(track, "mLeftVolume");
    }

    /**
     * Each round tests the condition, fails once the deadline has passed, idles the main looper
     * and sleeps 20 ms.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
