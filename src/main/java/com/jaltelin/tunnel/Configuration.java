/*
 * Wraps the settings store that the rest of the app reads through getSettingsStore, and decides
 * from it whether login is still needed.
 */
package com.jaltelin.tunnel;

import com.jaltelin.tunnel.settings.SettingsStore;

public final class Configuration {
	/**
	 * Package-private and not final so VippieApplication.reload can swap in a freshly read store.
	 */
	SettingsStore settingsStore;

	Configuration(SettingsStore settingsStore) {
		this.settingsStore = settingsStore;
	}

	public SettingsStore getSettingsStore() {
		return settingsStore;
	}

	/**
	 * Login is needed on the first run and while no user name is stored.
	 */
	public boolean isLoginRequired() {
		return settingsStore.getSetting("settings_key_first_run").getBoolean()
				|| "".equals(settingsStore.getSetting("settings_key_user_name").getValue());
	}
}
