/*
 * Reads SIP, tunnel and video settings from a store reference taken from Configuration, converting
 * numbers with Integer.parseInt. The reference is copied at construction and changes only through
 * refreshSettings, which VippieApplication.reload calls after swapping the store.
 */
package com.jaltelin.tunnel.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.jaltelin.tunnel.VippieApplication;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.VideoSize;

import java.io.File;

/**
 * The SIP layer's view of the settings store.
 */
public final class AppSettings {
	private static final VideoSize[] VIDEO_SIZES = { new VideoSize(176, 144), new VideoSize(320, 240),
			new VideoSize(352, 288), new VideoSize(640, 480) };
	/**
	 * VippieApplication's configuration must already be set when this is constructed.
	 */
	private SettingsStore store = VippieApplication.getConfiguration().getSettingsStore();

	/**
	 * Takes the application's current store.
	 */
	public void refreshSettings() {
		store = VippieApplication.getConfiguration().getSettingsStore();
	}

	public int getTransportMode() {
		return getTransport();
	}

	public int getTransport() {
		return getInt("settings_key_transport");
	}

	public boolean isLogEnabled() {
		// Comes from the app's debuggable flag, not from the store.
		return (VippieApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public void updateOutboundProxy() {
		String proxy = getString("settings_key_outbound_proxy");
		// An empty proxy leaves the wrapper's current proxy as it was.
		if (!"".equals(proxy)) {
			PJSIPWrapper.setOutboundProxy(proxy);
		}
	}

	public boolean isIceEnabled() {
		return store.getSetting("settings_key_enabled_ice").getBoolean();
	}

	public boolean isTurnEnabled() {
		return store.getSetting("settings_key_enabled_turn").getBoolean();
	}

	public String getTurnServer() {
		return getString("settings_key_turn_server");
	}

	public String getTurnRealm() {
		return getString("settings_key_turn_realm");
	}

	public String getTurnUsername() {
		return getString("settings_key_turn_username");
	}

	public String getTurnPassword() {
		return getString("settings_key_turn_password");
	}

	public int getSecurityMode() {
		return getInt("settings_key_call_security_mode");
	}

	public File getKeyFile(Context context) {
		// Always zrtp.key in the app's private files directory; building the File does not create
		// it.
		return new File(context.getFilesDir(), "zrtp.key");
	}

	/**
	 * The three host and port pairs come from the tunnel local id and port, the remote ip and
	 * port, and the SIP server and port.
	 */
	public String getTunnelHost1() {
		return getString("settings_key_sip_tunnel_local_id");
	}

	public int getTunnelPort1() {
		return getInt("settings_key_sip_tunnel_port");
	}

	public String getTunnelHost2() {
		return getString("settings_key_sip_tunnel_remote_ip");
	}

	public int getTunnelPort2() {
		return getInt("settings_key_sip_tunnel_remote_port");
	}

	public String getTunnelHost3() {
		return getString("settings_key_sip_server");
	}

	public int getTunnelPort3() {
		return getInt("settings_key_sip_port");
	}

	public VideoSize getVideoSize() {
		// The stored value is an index: 0 to 3 pick 176x144, 320x240, 352x288 or 640x480, so 2
		// gives 352x288.
		return VIDEO_SIZES[getInt("settings_key_video_res")];
	}

	public int getFps() {
		return getInt("settings_key_video_fps");
	}

	public int getBitrate() {
		return getInt("settings_key_video_bps");
	}

	private String getString(String key) {
		return store.getSetting(key).getValue();
	}

	private int getInt(String key) {
		// The stored text must be a decimal integer; empty or other text makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getString(key));
	}
}
