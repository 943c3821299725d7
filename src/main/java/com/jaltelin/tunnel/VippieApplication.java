/*
 * Sets up the app's shared objects once in onCreate and hands them out through static getters, so
 * everything else must run after onCreate. Register and stop requests are only posted to the
 * HandlerController, and the perform methods do the SIP work later. Settings live in one
 * SettingsStore owned by Configuration; reload swaps it and tells AppSettings to follow. Dialogs
 * go through one static slot, so showing a new one dismisses the last.
 */
package com.jaltelin.tunnel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltelin.tunnel.contacts.ContactUriList;
import com.jaltelin.tunnel.dialer.DialerActivity;
import com.jaltelin.tunnel.service.pjsip.PjsipManager;
import com.jaltelin.tunnel.service.pjsip.SipException;
import com.jaltelin.tunnel.settings.AppSettings;
import com.jaltelin.tunnel.settings.SettingsStore;
import com.jalvatra.sip.CallsStateHolder;
import com.jalvatra.sip.SipManager;
import com.jalvatra.sip.SipManagerException;
import com.jalvatra.util.Logger;
import com.jalvatra.util.Uri;

/**
 * Holds the application's parts: settings, services and the SIP layer. SIP work runs on the
 * HandlerController's looper thread.
 */
public class VippieApplication extends Application {
	static final String SETTINGS_FILE = "settings";

	/**
	 * Set to the Application itself, so it outlives any activity; getContext and hasInternet rely
	 * on it.
	 */
	public static Context context;
	public static UiMessageHandler uiHandler;
	public static CallsStateHolder sipCallsManagerStateHolder;
	public static boolean autoReregister = true;
	public static int invalidRegAttempts;

	private static Configuration configuration;
	private static AppSettings settings;
	private static Services services;
	private static SipManager sipManager;
	private static HandlerController handlerController;
	/**
	 * The one dialog on screen, if any; closeDialog dismisses it and clears the slot.
	 */
	private static Dialog dialog;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		uiHandler = new UiMessageHandler();
		// Configuration must exist before AppSettings is built, because AppSettings' field
		// initializer reads the store from it.
		configuration = new Configuration(new SettingsStore(this, SETTINGS_FILE));
		settings = new AppSettings();
		services = new Services();
		sipCallsManagerStateHolder = new CallsStateHolder();
		sipManager = new SipManager(new SipEventListener());
		handlerController = new HandlerController();
	}

	public static Context getContext() {
		return context;
	}

	public static Configuration getConfiguration() {
		return configuration;
	}

	public static AppSettings getSettings() {
		return settings;
	}

	public static Services getServices() {
		return services;
	}

	public static SipManager getSipManager() {
		return sipManager;
	}

	/**
	 * Only posts the request; the caller does not wait for the SIP manager to open or register.
	 */
	public static void register() {
		handlerController.postRegister();
	}

	public static void stop() {
		handlerController.postStop();
	}

	/**
	 * Runs on the looper thread: opens the SIP manager, whose onOpen registers, or registers again.
	 * An open failure is logged and register still runs, so a retry's answer is heard.
	 */
	static void performRegister() {
		try {
			if (!PjsipManager.isInited()) {
				sipManager.open();
			} else {
				sipManager.getAccount().register();
			}
		} catch (SipManagerException e) {
			Logger.error("VippieApplication.performRegister: " + e.getMessage());
			sipManager.getAccount().register();
		}
	}

	static void performStop() {
		sipManager.close();
	}

	static void performUpdate() {
		// Rereads settings first so applyTunnelSettings sees the new values; when the SIP layer is
		// not inited nothing is pushed, and a SipException is only logged.
		reload();
		if (PjsipManager.isInited()) {
			try {
				PjsipManager.applyTunnelSettings();
			} catch (SipException e) {
				Logger.error("VippieApplication.performUpdate: " + e.getMessage());
			}
		}
	}

	/**
	 * True while the SIP layer holds no account, neither registered nor pending.
	 */
	static boolean shouldRegister() {
		return PjsipManager.getRegState() == 0;
	}

	static void handleSipManagerRegister() {
		register();
	}

	static void markRegistered() {
		invalidRegAttempts = 0;
		SettingsStore store = configuration.getSettingsStore();
		store.setBoolean("settings_key_was_registered", true);
		// save writes the change to the file; without it the flag would be lost on the next
		// reload, which rereads the file.
		store.save();
	}

	static void onSipRegistered() {
		SettingsStore store = configuration.getSettingsStore();
		PjsipManager.publishPresence(store.getSetting("settings_key_sip_presence").getInt(),
				store.getSetting("settings_key_sip_presence_status").getValue());
	}

	static boolean hasInternet() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, hence the null check.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Reads the settings store again from its file.
	 */
	public static void reload() {
		// Order matters: the new store must be in place before refreshSettings, which copies the
		// reference from Configuration. Code that fetches the store on each use sees it at once;
		// code that kept the old reference keeps the old values.
		configuration.settingsStore = new SettingsStore(context, SETTINGS_FILE);
		settings.refreshSettings();
	}

	static boolean isActivationConfirmed() {
		SettingsStore store = configuration.getSettingsStore();
		String user = store.getSetting("settings_key_user_name").getValue();
		// The current name must be non-empty and equal to the last activated one, which
		// ActivationHandler records on SIP registration. Example: user alice with last activated
		// alice gives true; after switching to bob it gives false until the next registration.
		return !"".equals(user) && user.equals(store.getSetting("settings_key_last_activated_username").getValue());
	}

	public static void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Opens the dialer for the URI; from an activity the request code comes back with its result.
	 */
	public static void handleContactUri(Context context, Uri uri, int requestCode) {
		Intent intent = new Intent(context, DialerActivity.class).setData(android.net.Uri.parse(uri.toString()));
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, and
			// no result can come back, so requestCode goes unused here.
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	public static void showNotRegisteredDialog(Context context) {
		// Any dialog already shown is dismissed first, so only one is ever tracked.
		closeDialog();
		dialog = new AlertDialog.Builder(context).setTitle(R.string.not_registered_title)
				.setMessage(R.string.not_registered_message)
				.setPositiveButton(R.string.settings_button, new SettingsOpenClickListener(context))
				.setNegativeButton(R.string.exit_button, new ExitDialogClickListener()).create();
		dialog.show();
	}

	/**
	 * Lets the user pick one of the URIs; the choice goes to handleContactUri with the request code.
	 */
	public static void showContactChooser(Context context, ContactUriList list, int requestCode) {
		closeDialog();
		// Item i is the string of URI i, so a clicked position indexes the same list.
		String[] items = new String[list.getUris().length];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getUris()[i].toString();
		}
		dialog = new AlertDialog.Builder(context).setTitle(R.string.contact_choose_title)
				.setItems(items, new ContactChoiceClickListener(list, context, requestCode)).create();
		dialog.show();
	}
}
