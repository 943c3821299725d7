/*
 * Robolectric tests that start SipService with a stored account and follow registration through
 * PjsipManager, the registration listener and VippieApplication's UI handler. setUp resets the
 * failed-attempt counter, writes the account settings and installs a default uncaught-exception
 * handler that records the throwable. tearDown restores the handler, drains the thread named
 * LooperThread and releases the engine if it is still initialized. Registration is seen through
 * the settings_key_was_registered flag, retries through the main looper's last scheduled task, and
 * logging through the ShadowLog lines tagged Tunnel. Engine state is read by reflection from
 * PJSIPWrapper's static maps.
 */
package com.jaltelin.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jaltelin.tunnel.service.SipService;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * SIP registration as SipService starts it, with the engine stand-in; its retry, stop and crash log.
 */
@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {
	/**
	 * The handler in place before the test, put back in tearDown.
	 */
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Volatile because the crashing thread writes it and the test thread reads it.
	 */
	private volatile Throwable passedOn;
	private SipService service;

	@Before
	public void setUp() {
		// A static counter shared by all tests, so each test starts it at 0.
		VippieApplication.invalidRegAttempts = 0;
		set("settings_key_sip_tunnel_local_id", "localhost");
		set("settings_key_sip_tunnel_remote_ip", "localhost");
		set("settings_key_user_name", "100");
		set("settings_key_password", "pw");
		set("settings_key_display_name", "Desk");
		set("settings_key_sip_presence_status", "Here");
		set("settings_key_sip_server", "localhost");
		// Installed before the service is built, so any thread that crashes from here on is
		// recorded in passedOn.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn = e);
		service = Robolectric.buildService(SipService.class).create().get();
	}

	@After
	public void tearDown() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(previous);
		// Runs anything still queued on the LooperThread before the engine is released.
		drainSipThread();
		if (PjsipManager.isInited()) {
			PjsipManager.release();
		}
	}

	@Test
	public void serviceRegistersStoredAccount() throws Exception {
		// Queues a message 1, which uiMessagesToastAndRegister shows starts a registration, and
		// sets a nonzero attempt count. A successful registration clears both.
		VippieApplication.uiHandler.sendEmptyMessageDelayed(1, 5000);
		VippieApplication.invalidRegAttempts = 3;
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		drainSipThread();
		// Clears the notifications posted so far, so the one read at the end was posted after this
		// point.
		notifications.cancelAll();
		await(SipRegistrationTest::registered);
		assertFalse(VippieApplication.uiHandler.hasMessages(1));
		assertEquals(0, VippieApplication.invalidRegAttempts);
		Map.Entry<?, ?> account = engine("accounts").entrySet().iterator().next();
		// Built from setUp's values: Desk and 100 form the first entry, localhost the server
		// entries and pw the password, and * is passed through as SipManager's register gives it.
		assertArrayEquals(new String[] { "\"Desk\" sip:100@localhost", "sip:localhost", "pw", "*", "sip:localhost;hide" },
				(String[]) account.getValue());
		// Presence is published for this account with 2 and the stored status Here.
		assertArrayEquals(new Object[] { account.getKey(), 2, "Here" }, (Object[]) engine("settings").get("publishMyPresence"));
		assertTrue(VippieApplication.isActivationConfirmed());
		// refresh throws unless the holder is ready, so passing here shows that registration set
		// it ready.
		VippieApplication.sipCallsManagerStateHolder.refresh();
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(service.getString(R.string.regstate_registered), shown.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void unansweredRegistrationIsRetriedWhileOnline() throws Exception {
		await(SipRegistrationTest::registered);
		set("settings_key_sip_server", "nowhere.invalid");
		VippieApplication.register();
		await(() -> VippieApplication.invalidRegAttempts == 1);
		// The first failure schedules a retry 5000 ms ahead on the main looper.
		assertEquals(5000, retryDelay());
		// closed now; reopened and registered again only when the retry is due, and that answer is heard too
		assertFalse(PjsipManager.isInited());
		// Advancing the clock by the retry delay fires the retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		await(() -> VippieApplication.invalidRegAttempts >= 2);
		// With no network, the next retry only logs that internet is false, and no new message 1
		// is queued.
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		await(() -> logs().contains("AutoReregister enabled: true internet: false invalidRegAttempts: 2"));
		assertFalse(VippieApplication.uiHandler.hasMessages(1));
	}

	@Test
	public void failureCodesBackOff() {
		SipEventListener listener = new SipEventListener();
		// The arguments are the new state and then the previous one, so a move from 408 to 0
		// schedules nothing.
		listener.onRegistrationResult(0, 408, null);
		assertFalse(VippieApplication.uiHandler.hasMessages(1));
		VippieApplication.invalidRegAttempts = 4;
		// With 4 failures counted, a 408 schedules a retry 5000 ms out. A second 408 pushes the
		// delay to 30000 ms, and each one adds to the counter, which ends at 6.
		listener.onRegistrationResult(408, 0, null);
		assertEquals(5000, retryDelay());
		listener.onRegistrationResult(408, 408, null);
		assertEquals(30000, retryDelay());
		assertEquals(6, VippieApplication.invalidRegAttempts);
	}

	@Test
	public void deinitBroadcastStopsSipThenService() throws Exception {
		await(SipRegistrationTest::registered);
		// The delay extra, 1000, is the main-looper time between engine release and the service
		// stopping itself, as the idleFor below shows.
		service.sendBroadcast(new Intent("com.jaltelin.tunnel.service.SERVICE_DEINIT").putExtra("delay", 1000));
		await(() -> !PjsipManager.isInited());
		// After release, the reported registration state is back to 0.
		assertEquals(0, PjsipManager.getRegState());
		// ignored, not thrown, while not inited
		PjsipManager.register("100", "*", "localhost", 5060, "pw", "", false);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The service stops itself only after 1000 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void uncaughtExceptionIsLoggedAndPassedOn() throws Exception {
		RuntimeException crash = new RuntimeException();
		// A plain thread whose run throws, so the handler installed in setUp receives the
		// exception.
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		thread.join();
		assertSame(crash, passedOn);
		List<String> frames = new ArrayList<>();
		for (StackTraceElement f : crash.getStackTrace()) {
			// Formats each frame as class:method (file:line), the form the crash log is expected
			// to use.
			frames.add(String.format("%s:%s (%s:%d)", f.getClassName(), f.getMethodName(), f.getFileName(), f.getLineNumber()));
		}
		List<String> logged = logs();
		// Keeps only the log lines that equal a frame, so the equality check needs every frame
		// logged exactly once and in order.
		logged.retainAll(frames);
		assertEquals(frames, logged);
	}

	@Test
	public void uiMessagesToastAndRegister() throws Exception {
		Handler ui = VippieApplication.uiHandler;
		// Message 5 shows its object as a toast.
		ui.obtainMessage(5, "Hi").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
		// Message 6 formats the string resource in arg1 with the object array as its arguments,
		// here 408.
		ui.obtainMessage(6, R.string.regstate_failed, 0, new Object[] { 408 }).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(service.getString(R.string.regstate_failed, 408), ShadowToast.getTextOfLatestToast());
		await(SipRegistrationTest::registered);
		int before = Collections.frequency(logs(), "SipManager.onRegistrationStarted()");
		// Message 1 starts a new registration, seen as one more onRegistrationStarted log line.
		ui.sendEmptyMessage(1);
		await(() -> Collections.frequency(logs(), "SipManager.onRegistrationStarted()") > before);
	}

	private static void drainSipThread() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Idles only a live looper whose thread is named LooperThread.
			if ("LooperThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}

	private static void set(String key, String value) {
		SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();
		store.setString(key, value);
		// Saved at once, so the service built afterwards in setUp reads these values.
		store.save();
	}

	private static boolean registered() {
		return VippieApplication.getConfiguration().getSettingsStore().getSetting("settings_key_was_registered").getBoolean();
	}

	private static long retryDelay() {
		// Delay of the latest task scheduled on the main looper, measured from the current uptime.
		return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	private static List<String> logs() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tunnel")) {
			lines.add(item.msg);
		}
		return lines;
	}

	private static Map<?, ?> engine(String name) throws Exception {
		Field field = PJSIPWrapper.class.getDeclaredField(name);
		// The fields are static, read with get(null) after setAccessible.
		field.setAccessible(true);
		return (Map<?, ?>) field.get(null);
	}

	/**
	 * Checks for up to 10 seconds, idling the main looper and sleeping 20 ms between checks, and
	 * fails with timed out.
	 */
	private static void await(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
