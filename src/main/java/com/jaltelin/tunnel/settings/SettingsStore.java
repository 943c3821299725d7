/*
 * Keeps the app's settings in memory as a map from key to Setting, filled with built-in defaults
 * and then overwritten from a private text file of key=value lines. If that file does not exist
 * yet, values are taken from the default shared preferences and the file is written straight away.
 * Callers change values through setString, setBoolean or a Setting returned by getSetting, then
 * call save to write them back. loadFromPreferences and saveToPreferences copy only persistent
 * settings and convert each one by its type code.
 */
package com.jaltelin.tunnel.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jaltelin.tunnel.VippieApplication;
import com.jalvatra.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public final class SettingsStore {
	// Transport code stored in "settings_key_transport"; resolves to "0"
	public static final String DEFAULT_TRANSPORT = "TLS".equals("UDP") ? "2" : "TCP".equals("UDP") ? "01" : "0";
	private Context context = null;
	private String fileName = null;
	/**
	 * Maps each key to its Setting.
	 */
	private Map<String, Setting> settings;

	/**
	 * Every key must be in the map before loadFromFile runs, because file lines whose key is not
	 * in the map are only logged and skipped.
	 */
	public SettingsStore(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
		this.settings = new HashMap<>();
		Map<String, Setting> map = this.settings;
		map.put("settings_key_user_name", new Setting("settings_key_user_name", "", (byte) 0));
		map.put("settings_key_password", new Setting("settings_key_password", "", (byte) 0));
		map.put("settings_key_display_name", new Setting("settings_key_display_name", "", (byte) 0));
		map.put("settings_key_sip_server", new Setting("settings_key_sip_server", "sip.provider.example", (byte) 0));
		// Type 1 makes this numeric default a string setting, so setString works on it, setBoolean
		// returns false, and saveToPreferences stores it with putString.
		map.put("settings_key_sip_port", new Setting("settings_key_sip_port", 1, 5060));
		map.put("settings_key_sip_tunnel_port", new Setting("settings_key_sip_tunnel_port", 1, 1499));
		map.put("settings_key_sip_tunnel_remote_port", new Setting("settings_key_sip_tunnel_remote_port", 1, 5060));
		map.put("settings_key_sip_tunnel_local_id", new Setting("settings_key_sip_tunnel_local_id", "ssip.provider.example", (byte) 0));
		map.put("settings_key_sip_tunnel_remote_ip", new Setting("settings_key_sip_tunnel_remote_ip", "ssip.provider.example", (byte) 0));
		map.put("settings_key_tunnel_ids", new Setting("settings_key_tunnel_ids", "", (byte) 0));
		map.put("settings_key_tunnel_use_next", new Setting("settings_key_tunnel_use_next", false));
		// This is the only setting here created with type 3, so it is the only one read and
		// written with getInt and putInt.
		map.put("settings_key_tunnel_current", new Setting("settings_key_tunnel_current", 3, 0));
		map.put("settings_key_complex_connection_info", new Setting("settings_key_complex_connection_info", "", (byte) 0));
		map.put("settings_key_vsl_last_successfull_con", new Setting("settings_key_vsl_last_successfull_con", "", (byte) 0));
		map.put("settings_key_sip_presence", new Setting("settings_key_sip_presence", 1, 2));
		map.put("settings_key_sip_presence_status", new Setting("settings_key_sip_presence_status", "", (byte) 0));
		map.put("settings_key_sip_presence_publish_method", new Setting("settings_key_sip_presence_publish_method", 1, 2));
		map.put("settings_key_auth_user_name", new Setting("settings_key_auth_user_name", "", (byte) 0));
		map.put("settings_key_outbound_proxy", new Setting("settings_key_outbound_proxy", "", (byte) 0));
		map.put("settings_key_nat_traversal", new Setting("settings_key_nat_traversal", 1, 0));
		map.put("settings_key_stun_mode", new Setting("settings_key_stun_mode", 1, 0));
		map.put("settings_key_stun_server", new Setting("settings_key_stun_server", "", (byte) 0));
		map.put("settings_key_enabled_ice", new Setting("settings_key_enabled_ice", false));
		map.put("settings_key_enabled_turn", new Setting("settings_key_enabled_turn", false));
		map.put("settings_key_turn_server", new Setting("settings_key_turn_server", "", (byte) 0));
		map.put("settings_key_turn_realm", new Setting("settings_key_turn_realm", "", (byte) 0));
		map.put("settings_key_turn_username", new Setting("settings_key_turn_username", "", (byte) 0));
		map.put("settings_key_turn_password", new Setting("settings_key_turn_password", "", (byte) 0));
		map.put("settings_key_allow_contact_rewrite", new Setting("settings_key_allow_contact_rewrite", false));
		map.put("settings_key_xmpp_user_name", new Setting("settings_key_xmpp_user_name", "", (byte) 0));
		map.put("settings_key_xmpp_password", new Setting("settings_key_xmpp_password", "", (byte) 0));
		map.put("settings_key_xmpp_server_list", new Setting("settings_key_xmpp_server_list", "gmail.com", (byte) 0));
		map.put("settings_key_xmpp_server", new Setting("settings_key_xmpp_server", "", (byte) 0));
		map.put("settings_key_xmpp_port", new Setting("settings_key_xmpp_port", 1, 5222));
		map.put("settings_key_xmpp_service", new Setting("settings_key_xmpp_service", "", (byte) 0));
		map.put("settings_key_xmpp_register_on_startup", new Setting("settings_key_xmpp_register_on_startup", true));
		map.put("settings_key_xmpp_presence", new Setting("settings_key_xmpp_presence", 1, 2));
		map.put("settings_key_xmpp_presence_status", new Setting("settings_key_xmpp_presence_status", "", (byte) 0));
		map.put("settings_key_default_call", new Setting("settings_key_default_call", 1, 0));
		map.put("settings_key_video_front_camera", new Setting("settings_key_video_front_camera", true));
		map.put("settings_key_video_bps", new Setting("settings_key_video_bps", 1, 96000));
		map.put("settings_key_video_res", new Setting("settings_key_video_res", 1, 2));
		map.put("settings_key_video_fps", new Setting("settings_key_video_fps", 1, 10));
		// The default may be null when the device has no default ringtone.
		map.put("settings_key_ringtone", new Setting("settings_key_ringtone", getDefaultRingtone(context), (byte) 0));
		map.put("settings_sms_key_ringtone", new Setting("settings_sms_key_ringtone", getDefaultSmsRingtone(context), (byte) 0));
		map.put("settings_key_keytones", new Setting("settings_key_keytones", true));
		map.put("settings_key_vibration", new Setting("settings_key_vibration", true));
		map.put("settings_key_bluetooth", new Setting("settings_key_bluetooth", false));
		map.put("settings_key_ec", new Setting("settings_key_ec", true));
		map.put("settings_key_voice", new Setting("settings_key_voice", "", (byte) 0));
		map.put("settings_key_transport", new Setting("settings_key_transport", DEFAULT_TRANSPORT, (byte) 0));
		map.put("settings_key_call_security_mode", new Setting("settings_key_call_security_mode", "0", (byte) 0));
		map.put("settings_key_message_type", new Setting("settings_key_message_type", 1, 0));
		map.put("settings_key_native_call_mode", new Setting("settings_key_native_call_mode", 1, 0));
		map.put("settings_key_service_auto_start", new Setting("settings_key_service_auto_start", true));
		map.put("settings_key_G729", new Setting("settings_key_G729", true));
		map.put("settings_key_G722_16000", new Setting("settings_key_G722_16000", true));
		map.put("settings_key_PCMU_8000", new Setting("settings_key_PCMU_8000", true));
		map.put("settings_key_PCMA_8000", new Setting("settings_key_PCMA_8000", true));
		map.put("settings_key_SILK_8000", new Setting("settings_key_SILK_8000", false));
		map.put("settings_key_SILK_12000", new Setting("settings_key_SILK_12000", false));
		map.put("settings_key_SILK_16000", new Setting("settings_key_SILK_16000", false));
		map.put("settings_key_SILK_24000", new Setting("settings_key_SILK_24000", false));
		map.put("settings_key_GSM_8000", new Setting("settings_key_GSM_8000", true));
		map.put("settings_key_AMR_8000_1", new Setting("settings_key_AMR_8000_1", true));
		map.put("settings_key_AMR_WB_16000_1", new Setting("settings_key_AMR_WB_16000_1", false));
		map.put("settings_key_speex_16000", new Setting("settings_key_speex_16000", false));
		map.put("settings_key_speex_8000", new Setting("settings_key_speex_8000", true));
		map.put("settings_key_iLBC_8000", new Setting("settings_key_iLBC_8000", false));
		map.put("settings_key_H264_116", new Setting("settings_key_H264_116", false));
		map.put("settings_key_H264_117", new Setting("settings_key_H264_117", false));
		map.put("settings_key_H263_1998_115", new Setting("settings_key_H263_1998_115", false));
		map.put("settings_key_H263_34", new Setting("settings_key_H263_34", false));
		map.put("settings_key_activation_code", new Setting("settings_key_activation_code", "", (byte) 0));
		map.put("settings_key_sms_activation_code", new Setting("settings_key_sms_activation_code", "", (byte) 0));
		map.put("settings_key_sms_activation_code_is_read", new Setting("settings_key_sms_activation_code_is_read", true));
		map.put("settings_key_operator_code", new Setting("settings_key_operator_code", "", (byte) 0));
		map.put("settings_key_activation_timestamp", new Setting("settings_key_activation_timestamp", "0", (byte) 0));
		map.put("settings_key_activation_prefix_url", new Setting("settings_key_activation_prefix_url", "", (byte) 0));
		map.put("settings_key_activation_prefix_url_backup", new Setting("settings_key_activation_prefix_url_backup", "", (byte) 0));
		map.put("settings_key_dtmf_mode", new Setting("settings_key_dtmf_mode", 1, 0));
		map.put("settings_key_native_calllog", new Setting("settings_key_native_calllog", true));
		// Non-persistent, so loadFromPreferences and saveToPreferences skip it, but the file still
		// stores it.
		map.put("settings_key_was_registered", new Setting("settings_key_was_registered"));
		map.put("settings_key_first_run", new Setting("settings_key_first_run", true));
		map.put("settings_key_last_activated_username", new Setting("settings_key_last_activated_username", "settings_key_last_activated_username", (byte) 0));
		map.put("settings_key_advertisement_url", new Setting("settings_key_advertisement_url", "", (byte) 0));
		// The default contains '=', which loading handles because it splits each line only at the
		// first '='.
		map.put("settings_key_balance_url", new Setting("settings_key_balance_url", "https://www.provider.example/softphone/getBalance.php?id=@user@&password=@password@", (byte) 0));
		map.put("settings_key_log_sender_email", new Setting("settings_key_log_sender_email", ""));
		map.put("settings_key_callthru_enabled", new Setting("settings_key_callthru_enabled", true));
		map.put("settings_key_callthru_number", new Setting("settings_key_callthru_number", "", (byte) 0));
		map.put("settings_key_auto_answer_audio", new Setting("settings_key_auto_answer_audio", false));
		map.put("settings_key_auto_answer_video", new Setting("settings_key_auto_answer_video", false));
		map.put("settings_key_status_bar_custom_text", new Setting("settings_key_status_bar_custom_text", "", (byte) 0));
		// Runs last, so any key the file lacks keeps the default set above.
		loadFromFile();
	}

	/**
	 * Writes only the file; shared preferences are changed only by saveToPreferences.
	 */
	public final void save() {
		saveToFile();
	}

	/**
	 * Returns null for an unknown key. Otherwise it returns the object held in the map, so calling
	 * setValue on it changes the store directly.
	 */
	public final Setting getSetting(String key) {
		return this.settings.get(key);
	}

	public final boolean setString(String key, String value) {
		Setting setting = this.settings.get(key);
		// The type code must match. For example, setString("settings_key_sip_port", "5070")
		// succeeds because that setting is type 1, while an unknown key gives false and leaves the
		// map unchanged.
		if (setting == null || setting.getType() != 1) {
			return false;
		}
		setting.setValue(value);
		return true;
	}

	public final boolean setBoolean(String key, boolean value) {
		Setting setting = this.settings.get(key);
		// For example, setBoolean("settings_key_vibration", false) succeeds, but setBoolean on a
		// type 1 key such as "settings_key_sip_port" returns false.
		if (setting == null || setting.getType() != 2) {
			return false;
		}
		setting.setValue(value);
		return true;
	}

	public final void loadFromPreferences(SharedPreferences prefs) {
		for (Setting set : this.settings.values()) {
			if (set.isPersistent()) {
				// A setting with any other type code keeps its current value.
				switch (set.getType()) {
					case 1:
						// SharedPreferences throws ClassCastException when the key is stored under
						// another type, which would stop the loop partway through.
						set.setValue(prefs.getString(set.getKey(), set.getDefaultValue()));
						break;
					case 2:
						// The fallback is the default parsed as a boolean, so a key missing from
						// the preferences gets its default back.
						set.setValue(prefs.getBoolean(set.getKey(), set.getDefaultBoolean()));
						break;
					case 3:
						set.setValue(prefs.getInt(set.getKey(), set.getDefaultInt()));
						break;
				}
			}
		}
	}

	/**
	 * Mirrors loadFromPreferences, with the same persistence filter and the same type switch.
	 */
	public final void saveToPreferences(SharedPreferences prefs) {
		Editor editor = prefs.edit();
		for (Setting set : this.settings.values()) {
			if (set.isPersistent()) {
				switch (set.getType()) {
					case 1:
						editor.putString(set.getKey(), set.getValue());
						break;
					case 2:
						// Text other than "true" in any letter case is saved as false.
						editor.putBoolean(set.getKey(), set.getBoolean());
						break;
					case 3:
						// A value that is not numeric throws NumberFormatException here, before
						// anything is committed.
						editor.putInt(set.getKey(), set.getInt());
						break;
				}
			}
		}
		// commit writes synchronously, so the preferences are on disk before this method returns.
		editor.commit();
	}

	// Reads "key=value" lines; if the file is missing, falls back to the default shared preferences
	private void loadFromFile() {
		// Set to null first so each catch block can tell whether the stream was ever opened.
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(this.context.openFileInput(this.fileName)));
			while (true) {
				// readLine turns each byte into one char; those bytes are the UTF-8 that saveToFile
				// writes, so they are decoded back.
				String line = in.readLine();
				if (line == null) {
					break;
				}
				line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
				int pos = line.indexOf('=');
				// The key is the text before the first '=', and lines with no '=' or with an empty
				// key are ignored. For example, "settings_key_sip_port=5070" splits at index 21,
				// giving key "settings_key_sip_port" and value "5070".
				if (pos > 0) {
					Setting setting = this.settings.get(line.substring(0, pos));
					if (setting != null) {
						// The text is stored as is, whatever the setting's type code.
						setting.setValue(line.substring(pos + 1));
					} else {
						Logger.warn("Unknow setting: " + line.substring(0, pos));
					}
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		} catch (FileNotFoundException e2) {
			// openFileInput throws FileNotFoundException when the file has not been written yet,
			// for example on first run.
			Logger.info("Loading settings for shared preferences");
			// These are the application context's default preferences, not ones named after
			// fileName.
			loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(VippieApplication.getContext()));
			// Writing the file now means later constructions read the file and skip this branch.
			saveToFile();
			if (in != null) {
				try {
					in.close();
				} catch (Exception e6) {
					Logger.error(e6);
				}
			}
		} catch (Exception e3) {
			// Lines read before the error keep their new values, and every later key keeps its
			// default.
			Logger.error(e3);
			if (in != null) {
				try {
					in.close();
				} catch (Exception e4) {
					Logger.error(e4);
				}
			}
		} catch (Throwable th) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e5) {
					Logger.error(e5);
				}
			}
			// Errors that are not Exceptions are passed on after the stream is closed.
			throw th;
		}
	}

	private void saveToFile() {
		DataOutputStream out = null;
		try {
			// A temporary file is written and then renamed over the settings file, so a failed write
			// leaves the last saved settings in place.
			out = new DataOutputStream(new BufferedOutputStream(this.context.openFileOutput(this.fileName + ".tmp", Context.MODE_PRIVATE)));
			// Every setting is written, including non-persistent ones, in HashMap order. Line
			// order does not matter because loading looks each key up by name.
			for (Setting setting : this.settings.values()) {
				// Produces lines such as "settings_key_sip_port=5060", encoded as UTF-8, which
				// loadFromFile decodes again.
				out.write((setting.getKey() + "=" + setting.getValue() + "\n").getBytes("UTF-8"));
			}
			out.flush();
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					Logger.error(e);
				}
			}
			// Reached only after every line was written and the stream was flushed.
			this.context.getFileStreamPath(this.fileName + ".tmp").renameTo(this.context.getFileStreamPath(this.fileName));
		} catch (Exception e2) {
			// On failure the rename is skipped, and the stream is still closed.
			Logger.error(e2);
			if (out != null) {
				try {
					out.close();
				} catch (Exception e3) {
					Logger.error(e3);
				}
			}
		} catch (Throwable th) {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e4) {
					Logger.error(e4);
				}
			}
			throw th;
		}
	}

	static String getDefaultRingtone(Context context) {
		// Returns null when no default is set.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (uri == null) {
			return null;
		}
		return uri.toString();
	}

	static String getDefaultSmsRingtone(Context context) {
		// The notification sound is used as the SMS sound.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		if (uri == null) {
			return null;
		}
		return uri.toString();
	}
}
