/*
 * Starts the SIP stack when the service is created: it sets the crash handler, listens for the
 * deinit broadcast, gives PjsipManager the context, creates it and posts a registration. onBind
 * returns null, so the service can only be started, not bound.
 */
package com.jaltelin.tunnel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;

/**
 * Keeps the SIP layer running: it starts registration and stops it on SERVICE_DEINIT.
 */
public class SipService extends Service {
	private DeinitReceiver deinitReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		// The previous default handler is passed in along with the service.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		deinitReceiver = new DeinitReceiver(this);
		// RECEIVER_NOT_EXPORTED keeps other apps from sending this broadcast to it.
		registerReceiver(deinitReceiver, new IntentFilter("com.jaltelin.tunnel.service.SERVICE_DEINIT"),
				Context.RECEIVER_NOT_EXPORTED);
		PjsipManager.setContext(getApplicationContext());
		PjsipManager.create();
		VippieApplication.register();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(deinitReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stops SIP on its thread, then the service once the delay has passed.
	 */
	static void deinit(final SipService service, int delayMs) {
		VippieApplication.stop();
		// The stop is only posted to the SIP thread, so stopSelf is delayed on the main looper to
		// give it delayMs milliseconds to run.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				service.stopSelf();
			}
		}, delayMs);
	}
}
