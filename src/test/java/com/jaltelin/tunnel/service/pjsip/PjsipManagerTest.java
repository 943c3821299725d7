/*
 * Robolectric tests that call PjsipManager's static facade directly and fire every PjsipListener
 * event. They then read PJSIPWrapper's static maps by reflection (accounts, calls, settings) to
 * see what reached the engine. registered sets the transport and server, creates and inits the
 * engine, registers user 100 and waits for state 200; most tests start from it. last finds the
 * latest broadcast for an action, and await polls up to 500 times at 20 ms while idling the main
 * looper. tearDown releases the engine, resets echo cancel to 0 and clears the settings map, so no
 * value reaches the next test.
 */
package com.jaltelin.tunnel.service.pjsip;

import static com.jaltelin.tunnel.service.pjsip.PjsipManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jaltelin.tunnel.R;
import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.dialer.DialerActivity;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SIP facade and its listener as the app calls them, against the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PjsipManagerTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The application-wide store that registered and tunnelHostsAllResolvedBeforeHandOver write
	 * to.
	 */
	final SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();

	@After
	public void tearDown() throws Exception {
		if (isInited()) {
			release();
		}
		// A setEchoCancel value shows up in the engine at the next init, as
		// codecPriorityAndEchoCancelSetBeforeInit shows, so it is put back to 0.
		setEchoCancel(0);
		map("settings").clear();
	}

	@Test
	public void dialerCallsAndHangsUpWhileRegistered() throws Exception {
		registered("0", 5060, "pw", null);
		// With port 5060 the account URI carries no port; compare 5080 in
		// messageAndPresenceFromRegisteredAccount.
		assertEquals("sip:100@localhost", account()[0]);
		DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
		((EditText) dialer.findViewById(R.id.dialer_number)).setText("200");
		dialer.findViewById(R.id.dialer_call).performClick();
		Map.Entry<?, ?> call = map("calls").entrySet().iterator().next();
		assertEquals("sip:200@localhost", get(call.getValue(), "uri"));
		// Waits for a call-state broadcast carrying this call's id before hanging up.
		await(() -> call.getKey().equals(last("CALLSTATE_CHANGED").getIntExtra("EXTRA_CALL_ID", -1)));
		dialer.findViewById(R.id.dialer_hangup).performClick();
		// Hangup removes the call from the engine's map.
		assertTrue(map("calls").isEmpty());
	}

	@Test
	public void callControlReachesEngine() throws Exception {
		registered("0", 5060, "pw", null);
		int a = makeCall("sip:200@localhost", false);
		int b = makeCall("sip:300@localhost", false);
		Object call = map("calls").get(a);
		acceptCall(a, true);
		dialDTMF(a, "12", 0);
		setCallHold(a, true);
		addToConference(a);
		transferCall(a, "sip:400@localhost");
		// fields reads the named fields of the engine's call object, in order.
		assertEquals("[true, 12, true, true, sip:400@localhost]", fields(call, "video", "dtmf", "hold", "conference", "transferredTo"));
		setCallVideo(a, false);
		removeFromConference(a);
		// transferCalls(a, b) records b's URI as a's transfer target.
		transferCalls(a, b);
		assertEquals("[false, false, sip:300@localhost]", fields(call, "video", "conference", "transferredTo"));
		rejectCall(b);
		// Rejecting b is broadcast with status 486.
		await(() -> last("CALLSTATE_CHANGED").getIntExtra("EXTRA_STATUS", 0) == 486);
	}

	@Test
	public void messageAndPresenceFromRegisteredAccount() throws Exception {
		registered("0", 5080, "", "Desk");
		// The account id the facade kept from register; the publish and subscribe-response calls
		// carry it.
		Object id = get(PjsipManager.class, "accountId");
		// Port 5080 appears in every URI, and the empty password is replaced by the user name 100.
		assertEquals("[\"Desk\" sip:100@localhost:5080, sip:localhost:5080, 100, *, sip:localhost:5080;hide]", text(account()));
		sendMessage("x", "sip:200@localhost", "text/plain", "42", null);
		// The sender is the account URI with its display name.
		assertEquals("[\"Desk\" sip:100@localhost:5080, sip:200@localhost, x , text/plain]", engine("sendSMS"));
		// The id 42, passed as a string, comes back as a long in the send-status broadcast.
		await(() -> last("MESSAGE_SEND_STATUS").getLongExtra("EXTRA_MESSAGE_ID", 0) == 42);
		publishPresence(1, "busy");
		subscribePresence("sip:200@localhost", true);
		sendPresenceSubscribeResponse("sip:300@localhost", false);
		assertEquals("[" + id + ", 1, busy]", engine("publishMyPresence"));
		assertEquals("[sip:200@localhost, true]", engine("subscribeForPresence"));
		assertEquals("[" + id + ", sip:300@localhost, false]", engine("sendPresenceSubscribeRequestResponse"));
	}

	@Test
	public void listenerBroadcastsEveryEvent() {
		// The listener's broadcasts need a context, set here because no engine is created.
		setContext(app);
		PjsipListener l = new PjsipListener();
		l.onRegState(200, new String[] { "a" });
		l.onIncomingCall(1, "u", true);
		l.onCallState(1, 5, 200, "t");
		l.onMessageReceived("f", "c", "b", "m");
		l.onMessageSendStatus("to", 42, 200);
		l.onCallMediaState(1, 3);
		l.onVideoModeChanged(1, 1);
		l.onRemoteVideoOffer(1);
		l.onMwi("x");
		l.onPresence("u", 200, "ok");
		l.onPresenceSubscriptionRequest("u");
		StringBuilder s = new StringBuilder();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Every broadcast is limited to the app's own package.
			assertEquals(app.getPackageName(), i.getPackage());
			// substring(20) strips com.jaltelin.tunnel. from the action and substring(6) strips
			// EXTRA_ from each key, and the TreeSet sorts the keys so the text is stable.
			s.append(i.getAction().substring(20));
			for (String k : new TreeSet<>(i.getExtras().keySet())) {
				s.append(' ').append(k.substring(6)).append('=').append(text(i.getExtras().get(k)));
			}
			s.append(';');
		}
		assertEquals("REGSTATE_CHANGED REGSTATE=200 REGSTATE_INFO=[a];"
				+ "INCOMING_CALL CALL_ID=1 IS_VIDEO_CALL_REQUESTED=true URI=u;"
				+ "CALLSTATE_CHANGED CALLSTATE=5 CALL_ID=1 STATUS=200 STATUS_INFO=t;"
				+ "MESSAGE_RECEIVED CONTENT_TYPE=c MESSAGE_BODY=b MESSAGE_FROM=f MESSAGE_ID=m;"
				+ "MESSAGE_SEND_STATUS MESSAGE_ID=42 MESSAGE_TO=to STATUS=200;"
				+ "MEDIASTATE_CHANGED AUDIO_MEDIA_STATE=3 CALL_ID=1;"
				+ "VIDEOMODE_CHANGED CALL_ID=1 IS_VIDEO_CALL_REQUESTED=1;"
				+ "INTENT_REMOTE_VIDEO_OFFER CALL_ID=1;MWI MESSAGE_BODY=x;"
				+ "SIP_PRESENCE STATUS=200 STATUS_INFO=ok URI=u;SIP_PRESENCE_SUBSCRIPTION_REQUEST URI=u;", s.toString());
	}

	@Test
	public void tunnelHostsAllResolvedBeforeHandOver() throws Exception {
		// All three tunnel hosts point at localhost, and the remote port at 5061.
		for (String k : "sip_tunnel_local_id sip_tunnel_remote_ip sip_server".split(" ")) {
			store.setString("settings_key_" + k, "localhost");
		}
		store.setString("settings_key_sip_tunnel_remote_port", "5061");
		applyTunnelSettings();
		// The expected value holds the resolved address, not the name; 1499 and 5060 are values
		// this test does not set.
		String tunnel = String.format("[%s, 1499, %1$s, 5061, %1$s, 5060]", InetAddress.getByName("localhost").getHostAddress());
		assertEquals(tunnel, engine("tunnelAddresses"));
		store.setString("settings_key_sip_server", "sip.invalid");
		// One host that cannot be resolved fails the whole call, and the earlier tunnel addresses
		// stay in the engine unchanged.
		assertThrows(SipException.class, PjsipManager::applyTunnelSettings);
		assertEquals(tunnel, engine("tunnelAddresses"));
	}

	@Test
	public void codecPriorityAndEchoCancelSetBeforeInit() throws Exception {
		// Set before init; the engine sees 7 only once registered has run create and init.
		setEchoCancel(7);
		registered("0", 5060, "pw", null);
		assertEquals("7", engine("aec"));
		setCodecPriority("PCMU", 8000, 5);
		assertEquals("5", engine("codec:PCMU/8000"));
		VippieApplication.getConfiguration().getSettingsStore().setBoolean("settings_key_ec", false);
		// With settings_key_ec false, refresh on a ready holder sets the tail to 0.
		VippieApplication.sipCallsManagerStateHolder.setReady(true);
		VippieApplication.sipCallsManagerStateHolder.refresh();
		assertEquals("0", engine("aec"));
	}

	@Test
	public void ignoredBeforeInitFailedStatusThrowsTransportOnePortZero() throws Throwable {
		ThrowingRunnable[] ops = { () -> acceptCall(9, false), () -> rejectCall(9),
				() -> dialDTMF(9, "1", 0), () -> setCallHold(9, true),
				() -> setCallVideo(9, true), () -> transferCall(9, "u"),
				() -> transferCalls(9, 8), () -> hangupCall(9),
				() -> sendMessage("x", "u", "t", "id", null) };
		// Only a context is set and nothing is created or inited, so every operation below is
		// ignored without throwing.
		setContext(app);
		for (ThrowingRunnable op : ops) {
			op.run();
		}
		register("100", "*", "localhost", 5060, "pw", null, false);
		setCodecPriority("GSM", 8000, 1);
		// Before init, makeCall returns -1 instead of throwing.
		assertEquals(-1, makeCall("sip:200@localhost", false));
		// A codec priority set before init is not recorded.
		assertEquals("null", engine("codec:GSM/8000"));
		// Transport 1 makes the port 0 in every URI of the account.
		registered("1", 5060, "pw", null);
		assertEquals("[sip:100@localhost:0, sip:localhost:0, pw, *, sip:localhost:0;hide]", text(account()));
		for (ThrowingRunnable op : ops) {
			// Once inited, the same operations throw SipException.
			assertThrows(SipException.class, op);
		}
		unregister();
		// After unregister, makeCall throws instead of returning -1.
		assertThrows(SipException.class, () -> makeCall("sip:200@localhost", false));
	}

	void registered(String transport, int port, String password, String name) throws Exception {
		store.setString("settings_key_transport", transport);
		store.setString("settings_key_sip_server", "localhost");
		store.save();
		setContext(app);
		create();
		init();
		register("100", "*", "localhost", port, password, name, false);
		// 200 is the registered state, as in SipManager.isRegistered.
		await(() -> getRegState() == 200);
	}

	Intent last(String action) {
		Intent found = new Intent();
		for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			// Keeps the last matching broadcast, or an empty Intent when none matched, whose
			// extras read as their defaults.
			found = i.getAction().endsWith(action) ? i : found;
		}
		return found;
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 seconds. The final assertTrue fails if done never
		// became true.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	static Object get(Object o, String name) throws Exception {
		// A Class argument means a static field of that class, and f.get ignores o for a static
		// field.
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Map<?, ?> map(String name) throws Exception {
		return (Map<?, ?>) get(PJSIPWrapper.class, name);
	}

	static String[] account() throws Exception {
		// The account entry stored under the id the facade kept in accountId.
		return (String[]) map("accounts").get(get(PjsipManager.class, "accountId"));
	}

	static String engine(String key) throws Exception {
		return text(map("settings").get(key));
	}

	static String text(Object v) {
		// Arrays print as lists, for example [a, b], and null prints as null, which the codec
		// check relies on.
		return String.valueOf(v instanceof Object[] ? Arrays.asList((Object[]) v) : v);
	}

	static String fields(Object o, String... names) throws Exception {
		List<Object> values = new ArrayList<>();
		for (String n : names) {
			values.add(get(o, n));
		}
		return values.toString();
	}
}
