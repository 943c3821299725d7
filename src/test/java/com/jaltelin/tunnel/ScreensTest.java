/*
 * Robolectric checks of three screens: the dialer's not-registered dialog, the contact chooser
 * opened through VippieApplication, and the settings screen writing back to the settings store.
 */
package com.jaltelin.tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;

import com.jaltelin.tunnel.contacts.ContactUriList;
import com.jaltelin.tunnel.dialer.DialerActivity;
import com.jaltelin.tunnel.settings.SettingsActivity;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.sip.SipUri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The dialer's dialog, the contact chooser and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void callWhileNotRegisteredOffersSettings() {
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		// The call click is repeated for each button. Negative only closes the dialog, while
		// positive also opens SettingsActivity, so exactly one start is recorded.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			dialer.findViewById(R.id.dialer_call).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(button).performClick();
			// Idling lets the dismissal posted on the main looper finish before isShowing is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertEquals(SettingsActivity.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
		// No second start is recorded, which shows the negative button started nothing.
		assertNull(shadowOf(dialer).getNextStartedActivity());
	}

	@Test
	public void chosenContactUriOpensDialer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Request code 7 must come back on the dialer start.
		VippieApplication.showContactChooser(host, new ContactUriList(SipUri.parse("sip:100@localhost"), SipUri.parse("sip:200@localhost")), 7);
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The items are the URIs' toString texts, in list order.
		assertEquals("[sip:100@localhost, sip:200@localhost]", Arrays.toString(chooser.getItems()));
		// Item 1 is sip:200@localhost, and the dialer fills in only its user part, 200.
		chooser.clickOnItem(1);
		var next = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(7, next.requestCode);
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class, next.intent).setup().get();
		assertEquals("200", ((EditText) dialer.findViewById(R.id.dialer_number)).getText().toString());
	}

	@Test
	public void settingsScreenEditsStore() {
		String key = "settings_key_user_name";
		VippieApplication.getConfiguration().getSettingsStore().setString(key, "alice");
		var screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		EditTextPreference user = (EditTextPreference) screen.get().findPreference(key);
		assertEquals("alice", user.getText());
		user.setText("bob");
		// The edit is checked after pause, read back through a new SettingsStore on the settings
		// file.
		screen.pause();
		assertEquals("bob", new SettingsStore(VippieApplication.getContext(), "settings").getSetting(key).getValue());
	}
}
