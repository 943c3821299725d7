/*
 * Reads and marks the SMS activation code in the settings store, fetching the current store on
 * every call so it follows reload.
 */
package com.jaltelin.tunnel.activation;

import com.jaltelin.tunnel.VippieApplication;
import com.jaltelin.tunnel.settings.SettingsStore;

/**
 * The activation code that came by SMS, and whether it has been used.
 */
public final class SmsActivationCodeStore {
	public String getCode() {
		return store().getSetting("settings_key_sms_activation_code").getValue();
	}

	public boolean isCodeRead() {
		return store().getSetting("settings_key_sms_activation_code_is_read").getBoolean();
	}

	public void markCodeRead() {
		SettingsStore store = store();
		// Saved at once so the read mark survives a restart.
		store.setBoolean("settings_key_sms_activation_code_is_read", true);
		store.save();
	}

	private static SettingsStore store() {
		return VippieApplication.getConfiguration().getSettingsStore();
	}
}
