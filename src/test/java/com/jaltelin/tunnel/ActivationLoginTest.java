/*
 * Robolectric tests of Main's launch routing, the activation screen, SMS code reception, the login
 * screen and the server login task, all driven through the shared settings store. The activation
 * URL setting points either at a local HttpServer made by fake, whose handler saves the last raw
 * query in query, or at a URL from closed, where the server is already stopped. stop shuts the
 * servers down after each test. await polls a condition while idling the main looper, so results
 * posted from background work get to run. launch builds Main and checks which activity it started
 * next.
 */
package com.jaltelin.tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.jaltelin.tunnel.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.jaltelin.tunnel.activation.ActivationEvent;
import com.jaltelin.tunnel.api.ProviderServer;
import com.jaltelin.tunnel.api.RequestType;
import com.jaltelin.tunnel.api.ResponseStatus;
import com.jaltelin.tunnel.api.ServerResponse;
import com.jaltelin.tunnel.dialer.DialerActivity;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Launch routing, activation and login as a user runs them, against the provider stand-in or a
 * server of the test's own that records the query.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationLoginTest {
	/**
	 * Settings key of the primary activation URL. answersAreParsedAndBackupUrlIsTried also uses it
	 * with _backup appended.
	 */
	static final String URL = "settings_key_activation_prefix_url";
	/**
	 * Servers started by fake that are still running; stop shuts them down.
	 */
	final List<HttpServer> fakes = new ArrayList<>();
	ProviderServer provider;
	/**
	 * Raw query of the last request any of fake's servers answered, overwritten on every request.
	 */
	String query;

	@After
	public void stop() {
		fakes.forEach(s -> s.stop(0));
		if (provider != null) {
			provider.stop();
		}
	}

	@Test
	public void launchRoutesByActivationAndLogin() throws Exception {
		set(URL, fake("OK\nrefused"));
		set("settings_key_activation_code", "S");
		set("settings_key_operator_code", "O");
		set("settings_key_user_name", "u");
		// The stored codes, with no last activated user set, route Main to SerialInput, and the
		// activation query built from them reaches the server as serial=S&operator=O.
		launch(SerialInput.class, null);
		assertEquals("serial=S&operator=O", query);
		set("settings_key_last_activated_username", "u");
		set(URL, closed());
		// With settings_key_last_activated_username set to u, Main picks LoginScreen, even though
		// the activation URL now has nothing listening.
		launch(LoginScreen.class, null);
		store().setBoolean("settings_key_first_run", false);
		// Once first run is cleared, Main goes to DialerActivity and passes on the launching
		// intent's extras, so x arrives as y.
		assertEquals("y", launch(DialerActivity.class, new Intent().putExtra("x", "y")).getStringExtra("x"));
	}

	@Test
	public void activationScreenSendsCodesAndReportsResult() throws Exception {
		SerialInput in = Robolectric.setupActivity(SerialInput.class);
		// The activation screen consumes the call key.
		assertTrue(in.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(0, KeyEvent.KEYCODE_CALL)));
		set(URL, fake("OK\nrefused"));
		// The fields are sent untrimmed and URL-encoded, so the spaces become +. The answer OK
		// followed by refused ends in the toast_serial_incorrect toast.
		submit(in, " 12 ", " 7 ", R.string.toast_serial_incorrect);
		assertEquals("serial=+12+&operator=+7+", query);
		set(URL, closed());
		// A server with nothing listening gives the server-error toast and leaves the app
		// unactivated, with the screen still open.
		submit(in, "12", "7", R.string.regstate_server_error);
		assertFalse(VippieApplication.getServices().getActivationHandler().isActivated());
		assertFalse(in.isFinishing());
	}

	@Test
	public void smsCodeFillsSerialField() {
		SerialInput in = Robolectric.setupActivity(SerialInput.class);
		// Marks the SMS code as unread and saves it, so the receiver's later write can be checked
		// through a new SettingsStore on the settings file.
		store().setBoolean("settings_key_sms_activation_code_is_read", false);
		store().save();
		SmsCodeReceiver receiver = new SmsCodeReceiver(in);
		// An empty code is ignored: no toast, and the code is still not marked as read.
		receiver.onReceive(in, sms(""));
		assertFalse(in.inboxCodeReader.isCodeRead());
		assertNull(ShadowToast.getLatestToast());
		// A real code fills the field, is saved as read and shows the SMS-received toast.
		receiver.onReceive(in, sms("987"));
		assertEquals("987", in.codeField.getText().toString());
		assertTrue(new SettingsStore(in, "settings").getSetting("settings_key_sms_activation_code_is_read").getBoolean());
		assertEquals(in.getString(R.string.activation_sms_received), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginScreenStoresTrimmedCredentials() {
		// The surrounding spaces are trimmed before the values are stored.
		LoginScreen s = login(" alice ", " pw ");
		s.findViewById(R.id.login_button_continue).performClick();
		loggedIn(s);
		SettingsStore file = new SettingsStore(s, "settings");
		assertEquals("alice", file.getSetting("settings_key_user_name").getValue());
		assertEquals("pw", file.getSetting("settings_key_password").getValue());
		assertFalse(file.getSetting("settings_key_first_run").getBoolean());
		s = login("bob", "x");
		InputMethodManager imm = s.getSystemService(InputMethodManager.class);
		imm.showSoftInput(s.passwordField, 0);
		// The keyboard Done action on the password field logs in as well and hides the soft
		// keyboard.
		s.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		loggedIn(s);
		s = login("", "");
		// Create-account starts a VIEW intent for an https link.
		s.findViewById(R.id.login_create_account).performClick();
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("https://"));
		// Back moves the task to the background instead of finishing the login screen.
		s.onBackPressed();
		assertTrue(shadowOf(s).isTaskMovedToBack());
		assertFalse(s.isFinishing());
	}

	@Test
	public void serverLoginStoresSettingsOrShowsError() throws Exception {
		// Its string arguments come back as the stored settings checked below: localhost for the
		// hosts, 5070 for sip_port, 1500 for sip_tunnel_port and 5080 for sip_tunnel_remote_port.
		provider = new ProviderServer(0, "localhost", "5070", "1500", "5080");
		set(URL, provider.getPrefixUrl());
		LoginScreen s = login(" u ", "p");
		new LoginTask(s, s).execute();
		// Read right after execute, the latest dialog is the task's progress dialog, which must be
		// dismissed by the time the screen finishes.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		await(s::isFinishing);
		assertFalse(progress.isShowing());
		loggedIn(s);
		String[] keys = {"sip_server", "sip_tunnel_remote_ip", "sip_tunnel_local_id", "sip_port", "sip_tunnel_port",
				"sip_tunnel_remote_port", "user_name"};
		String[] values = {"localhost", "localhost", "localhost", "5070", "1500", "5080", "u"};
		for (int i = 0; i < keys.length; i++) {
			// Each value is read through a new SettingsStore on the settings file; the user name
			// is stored trimmed, as u.
			assertEquals(values[i], new SettingsStore(s, "settings").getSetting("settings_key_" + keys[i]).getValue());
		}
		// Blank credentials, including a user name of only spaces, give this alert message.
		assertEquals("User name and password are required", error(login(" ", "")));
		set(URL, closed());
		s = login("u", "p");
		// A server with nothing listening gives the server_no_answer message.
		assertEquals(s.getString(R.string.server_no_answer), error(s));
	}

	@Test
	public void sipRegistrationConfirmsActivation() {
		set("settings_key_user_name", "bob");
		assertFalse(VippieApplication.isActivationConfirmed());
		// A SIP registration event confirms activation and records the current user name as the
		// last activated one.
		VippieApplication.getServices().getActivationHandler().onActivationEvent(ActivationEvent.ON_SIP_REGISTRATION);
		assertTrue(VippieApplication.isActivationConfirmed());
		assertEquals("bob", new SettingsStore(VippieApplication.getContext(), "settings")
				.getSetting("settings_key_last_activated_username").getValue());
	}

	@Test
	public void answersAreParsedAndBackupUrlIsTried() throws Exception {
		set(URL, closed());
		set(URL + "_backup", fake("OK \r\nhost\r\n5060"));
		// The primary URL fails, so the _backup URL answers. Its first line, OK with a trailing
		// space and CRLF line ends, still parses, and the remaining lines become the values.
		ServerResponse r = RequestType.Login.send();
		assertEquals(ResponseStatus.OK, r.getStatus());
		assertArrayEquals(new String[] {"host", "5060"}, r.getValues());
		set(URL, fake("DENIED\nbad\nuser"));
		// A first line other than OK gives ERROR. The rest of the body, with its line break kept,
		// becomes the message, and the error code is 0.
		r = RequestType.Login.send();
		assertEquals(ResponseStatus.ERROR, r.getStatus());
		assertEquals("bad\nuser", r.getMessage());
		assertEquals(0, r.getErrorCode());
	}

	private void submit(SerialInput in, String serial, String operator, int toast) throws Exception {
		in.codeField.setText(serial);
		in.operatorCodeField.setText(operator);
		in.submitButton.performClick();
		// Submitting disables the button and shows the connecting label until the request ends;
		// await then waits for the button to be enabled again.
		assertFalse(in.submitButton.isEnabled());
		assertEquals(in.getString(R.string.callback_status_connecting), in.submitButton.getText().toString());
		await(in.submitButton::isEnabled);
		assertEquals(in.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private Intent launch(Class<?> expected, Intent intent) {
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// Main only routes: it finishes once it has started the next activity.
		assertTrue(main.isFinishing());
		Intent started = next();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	private static LoginScreen login(String user, String password) {
		LoginScreen s = Robolectric.setupActivity(LoginScreen.class);
		s.usernameField.setText(user);
		s.passwordField.setText(password);
		return s;
	}

	private static void loggedIn(LoginScreen s) {
		assertTrue(s.isFinishing());
		Intent dialer = next();
		assertEquals(DialerActivity.class.getName(), dialer.getComponent().getClassName());
		// A finished login opens the dialer with action ACTION_NO_SPLASH.
		assertEquals("ACTION_NO_SPLASH", dialer.getAction());
	}

	private static CharSequence error(LoginScreen s) throws Exception {
		new LoginTask(s, s).execute();
		// Waits until the latest dialog is no longer the progress dialog, that is, until the error
		// alert has replaced it.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static Intent sms(String code) {
		return new Intent(ActivationCodeFromSmsBroadcastReceiver.activationAction)
				.putExtra(ActivationCodeFromSmsBroadcastReceiver.activationCodeExtra, code);
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static SettingsStore store() {
		return VippieApplication.getConfiguration().getSettingsStore();
	}

	private static void set(String key, String value) {
		assertTrue(store().setString(key, value));
	}

	private String fake(String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", x -> {
			query = x.getRequestURI().getRawQuery();
			// The length is body.length() in chars, which equals the byte count because the bodies
			// are ASCII.
			x.sendResponseHeaders(200, body.length());
			x.getResponseBody().write(body.getBytes());
			x.close();
		});
		server.start();
		fakes.add(server);
		// Port 0 asks the system for a free port, and the URL is built from the port actually
		// bound.
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	private String closed() throws Exception {
		String url = fake("");
		// Starts a server only to get a free port, then stops it at once, so nothing listens at
		// the returned URL.
		fakes.remove(fakes.size() - 1).stop(0);
		return url;
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Polls every 20 ms for up to 10 seconds, idling the main looper each round so posted
		// results run, and fails the test on timeout.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
