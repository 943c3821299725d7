/*
 * Checks that values written to the shared SettingsStore reach the engine when PjsipManager
 * creates and inits it. Each test stores values, then runs create and init. It then reads what
 * PJSIPWrapper recorded in its static settings map, where each entry is keyed by the name of the
 * engine call that set it. The After method releases the engine so each test inits it afresh.
 */
package com.jaltelin.tunnel.settings;

import static org.junit.Assert.*;

import android.content.Context;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppSettings as PjsipManager.init reads it. */
@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {
	final Context app = VippieApplication.getContext();
	final SettingsStore s = VippieApplication.getConfiguration().getSettingsStore();

	@After
	public void release() throws Exception {
		// Guarded so that a test which failed before init does not call release on an engine that
		// was never inited.
		if (PjsipManager.isInited()) {
			PjsipManager.release();
		}
	}

	@Test
	public void storedSettingsReachTheEngine() throws Exception {
		s.setString("settings_key_transport", "2");
		s.setBoolean("settings_key_enabled_ice", true);
		s.setBoolean("settings_key_enabled_turn", true);
		s.setString("settings_key_turn_server", "turn.invalid");
		s.setString("settings_key_turn_realm", "r");
		s.setString("settings_key_turn_username", "u");
		s.setString("settings_key_turn_password", "p");
		s.setString("settings_key_call_security_mode", "3");
		s.setString("settings_key_outbound_proxy", "sip:proxy.invalid");
		s.setString("settings_key_video_res", "3");
		s.setString("settings_key_video_fps", "15");
		s.setString("settings_key_video_bps", "128000");
		init();
		// The first init argument is the transport mode, so the stored string "2" must arrive
		// parsed as the int 2.
		assertEquals(2, ((Object[]) engine().get("init"))[0]);
		assertEquals(true, engine().get("iceEnabled"));
		assertArrayEquals(new Object[] { true, "turn.invalid", "r", "u", "p" }, (Object[]) engine().get("turnServer"));
		String key = new File(app.getFilesDir(), "zrtp.key").getAbsolutePath();
		// Security mode 3 comes with signal mode 1 and the absolute path of zrtp.key in the app's
		// files directory.
		assertArrayEquals(new Object[] { 3, 1, key }, (Object[]) engine().get("transportSecurity"));
		assertEquals("sip:proxy.invalid", engine().get("outboundProxy"));
		// Init alone does not fill localVideo; it appears only after this call. Resolution index 3
		// turns into 640 by 480, next to the fps and bitrate.
		PJSIPVideo.setLocalVideoSettings();
		assertArrayEquals(new int[] { 640, 480, 15, 128000 }, (int[]) engine().get("localVideo"));
	}

	@Test
	public void emptyProxyAndModeWithoutZrtpPassNoValues() throws Exception {
		s.setString("settings_key_call_security_mode", "2");
		// Seeds a stale value, so the null below proves init passed null for an empty proxy rather
		// than skipping the call.
		engine().put("outboundProxy", "stale");
		init();
		assertNull(engine().get("outboundProxy"));
		// Mode 2 gets an empty key path, where mode 3 above got the zrtp.key path.
		assertArrayEquals(new Object[] { 2, 1, "" }, (Object[]) engine().get("transportSecurity"));
	}

	/**
	 * Saves the store first, then sets the context and runs create before init, the order every
	 * test here uses.
	 */
	private void init() throws Exception {
		s.save();
		PjsipManager.setContext(app);
		PjsipManager.create();
		PjsipManager.init();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> engine() throws Exception {
		// The map is a private static field, so it is opened by reflection and read with a null
		// instance.
		Field f = PJSIPWrapper.class.getDeclaredField("settings");
		f.setAccessible(true);
		return (Map<String, Object>) f.get(null);
	}
}
