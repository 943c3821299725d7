/*
 * Checks that SettingsStore round-trips through a named file and through SharedPreferences. Values
 * set and saved come back in a new store on the same file. Setters refuse unknown keys, values of
 * the wrong type and some keys outright, and each refusal leaves the value unchanged.
 * saveToPreferences copies only some settings, keeping their types, and a store opened on a
 * missing file is seeded from those preferences and then written to that file.
 */
package com.jaltelin.tunnel.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltelin.tunnel.VippieApplication;

import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
	static final String USER = "settings_key_user_name", FIRST = "settings_key_first_run",
			CUR = "settings_key_tunnel_current", WAS = "settings_key_was_registered";
	final Context app = VippieApplication.getContext();

	@Test
	public void savedValuesComeBackAndRefusalsChangeNothing() throws Exception {
		SettingsStore s = new SettingsStore(app, "t");
		// A new store on an empty file starts with defaults, here the SIP server.
		assertEquals("sip.provider.example", s.getSetting("settings_key_sip_server").getValue());
		// Non-ASCII text shows that the saved file keeps characters beyond ASCII.
		assertTrue(s.setString(USER, "b\u00f8b \u6771"));
		assertTrue(s.setBoolean(FIRST, false));
		assertFalse(s.setString("nokey", "x"));
		assertFalse(s.setString(FIRST, "true"));
		// CUR is refused through setString, so it later reads back as 0.
		assertFalse(s.setString(CUR, "7"));
		assertFalse(s.setBoolean(USER, true));
		s.save();
		// Appends a line for an unknown key straight to the saved file; loading then skips it, so
		// getSetting gives null.
		try (OutputStream out = app.openFileOutput("t", Context.MODE_APPEND)) {
			out.write("nokey=1\n".getBytes());
		}
		SettingsStore r = new SettingsStore(app, "t");
		assertEquals("b\u00f8b \u6771", r.getSetting(USER).getValue());
		assertFalse(r.getSetting(FIRST).getBoolean());
		assertEquals(0, r.getSetting(CUR).getInt());
		assertNull(r.getSetting("nokey"));
	}

	@Test
	public void preferencesCarryPersistentSettingsWithTheirTypes() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SettingsStore s = new SettingsStore(app, "a");
		s.setString(USER, "u");
		s.setBoolean(FIRST, false);
		// setValue on the setting itself stores 7, which setString refused above.
		s.getSetting(CUR).setValue(7);
		s.setBoolean(WAS, true);
		s.setString("settings_key_log_sender_email", "e");
		s.saveToPreferences(prefs);
		Map<String, ?> all = prefs.getAll();
		assertEquals("u", all.get(USER));
		assertEquals(false, all.get(FIRST));
		assertEquals(7, all.get(CUR));
		// WAS and the log sender email are left out of the preferences.
		assertFalse(all.containsKey(WAS) || all.containsKey("settings_key_log_sender_email"));

		// Even a true WAS placed in preferences is not taken in by a new store.
		prefs.edit().putBoolean(WAS, true).commit();
		SettingsStore f = new SettingsStore(app, "fresh");
		assertEquals("u", f.getSetting(USER).getValue());
		assertFalse(f.getSetting(FIRST).getBoolean());
		assertEquals(7, f.getSetting(CUR).getInt());
		assertFalse(f.getSetting(WAS).getBoolean());
		// Seeding from preferences also writes the new store's file.
		assertTrue(app.getFileStreamPath("fresh").exists());
	}
}
