/*
 * Maps PjsipManager's registration state to a text and posts it as one ongoing low-importance
 * notification, which each call replaces because the ID stays the same.
 */
package com.jaltelin.tunnel.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.jaltelin.tunnel.R;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;

/**
 * Shows the current SIP registration state in the status bar.
 */
public final class RegistrationNotifier {
	static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "registration";

	private RegistrationNotifier() {
	}

	public static void notifyRegistration(Context context) {
		int state = PjsipManager.getRegState();
		String text;
		// 200 counts as registered, -1 as registering and 0 as not registered; any other state is
		// shown as failed with its number, so 403 is put into regstate_failed.
		if (state == 200) {
			text = context.getString(R.string.regstate_registered);
		} else if (state == -1) {
			text = context.getString(R.string.regstate_registering);
		} else if (state == 0) {
			text = context.getString(R.string.regstate_not_registered);
		} else {
			text = context.getString(R.string.regstate_failed, state);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating an existing channel again leaves it in place, so each call can do it.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_registration).setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setOngoing(true).build();
		manager.notify(NOTIFICATION_ID, notification);
	}
}
