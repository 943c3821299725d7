/*
 * Holds one named setting as text, together with its default and a type code: 1 for string, 2 for
 * boolean, 3 for int. Every constructor goes through initialize, which makes the current value
 * equal to the default. Some constructors then clear persistent. The typed getters parse the
 * stored text each time they are called.
 */
package com.jaltelin.tunnel.settings;

public final class Setting {
	// 1 = string, 2 = boolean, 3 = int
	private int type;
	private String key;
	private String value;
	private String defaultValue;
	private boolean persistent = true;

	// Non-persistent boolean setting defaulting to false
	Setting(String key) {
		initialize(key, 2, String.valueOf(false));
		this.persistent = false;
	}

	Setting(String key, boolean value) {
		initialize(key, 2, String.valueOf(value));
	}

	// Non-persistent string setting
	Setting(String key, String value) {
		initialize(key, 1, value);
		this.persistent = false;
	}

	/**
	 * type is used as given, so passing 1 makes a numeric default a string setting.
	 */
	Setting(String key, int type, int value) {
		initialize(key, type, String.valueOf(value));
	}

	// Persistent string setting; the byte only selects this overload
	Setting(String key, String value, byte dummy) {
		initialize(key, 1, value);
	}

	public final int getType() {
		return this.type;
	}

	public final String getKey() {
		return this.key;
	}

	public final String getDefaultValue() {
		return this.defaultValue;
	}

	public final boolean getDefaultBoolean() {
		return Boolean.parseBoolean(this.defaultValue);
	}

	public final int getDefaultInt() {
		return Integer.parseInt(this.defaultValue);
	}

	/**
	 * Any text is accepted whatever the type code, so a boolean or int setting can end up holding
	 * text its getter cannot parse.
	 */
	public final void setValue(String newValue) {
		this.value = newValue;
	}

	public final void setValue(boolean newValue) {
		this.value = String.valueOf(newValue);
	}

	public final void setValue(int newValue) {
		this.value = String.valueOf(newValue);
	}

	public final String getValue() {
		return this.value;
	}

	public final boolean getBoolean() {
		// parseBoolean gives true only for "true" in any letter case; anything else, including
		// null, gives false.
		return Boolean.parseBoolean(this.value);
	}

	public final int getInt() {
		// Throws NumberFormatException for text that is not a decimal int, such as "" or "abc".
		return Integer.parseInt(this.value);
	}

	public final boolean isPersistent() {
		return this.persistent;
	}

	private void initialize(String key, int type, String defaultValue) {
		this.key = key;
		this.type = type;
		this.defaultValue = defaultValue;
		// A new setting reads as its default until setValue is called.
		this.value = defaultValue;
	}
}
