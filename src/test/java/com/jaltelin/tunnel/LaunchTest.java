/*
 * Starts Main from a launcher intent after pointing the activation URL at a ProviderServer, and
 * checks that it routes to SerialInput. It then builds that screen from the started intent and
 * prints its class name and visible texts.
 */
package com.jaltelin.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltelin.tunnel.api.ProviderServer;
import com.jaltelin.tunnel.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started as a user starts it, from the launcher, with the provider stand-in running. Also
 * the README's start command: it prints the screen reached and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void freshInstallLandsOnActivationScreen() throws Exception {
		ProviderServer server = new ProviderServer(0, "localhost", "5060", "1499", "5060");
		try {
			SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();
			// Saved before Main is built, so the launch reads this URL.
			store.setString("settings_key_activation_prefix_url", server.getPrefixUrl());
			store.save();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
			// Main finishes once it has started the next screen.
			assertTrue(main.isFinishing());
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(SerialInput.class.getName(), next.getComponent().getClassName());

			// Built from the very intent Main started, so any extras Main set are present.
			Activity screen = Robolectric.buildActivity(SerialInput.class, next).setup().get();
			StringBuilder texts = new StringBuilder();
			collectTexts(screen.getWindow().getDecorView(), texts);
			// Prints for example Screen reached: SerialInput, followed by one indented line for
			// each text view or field hint.
			System.out.println("Screen reached: " + screen.getClass().getSimpleName() + texts);
			assertTrue(texts.toString().contains(screen.getString(R.string.serial_input_button)));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}

	/**
	 * Depth-first walk. An EditText adds its hint, any other TextView adds its class name and
	 * text, and a ViewGroup visits its children in order; other views add nothing.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		// EditText is tested before TextView because it extends TextView and would otherwise print
		// its text instead of its hint.
		if (view instanceof EditText) {
			texts.append("\n  field: ").append(((EditText) view).getHint());
		} else if (view instanceof TextView) {
			texts.append("\n  ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
