/*
 * Static helpers that read version and device details from the package manager, Build, the
 * wrapper's device config and /proc/cpuinfo; failures give an empty string or 0 rather than an
 * exception.
 */
package com.jaltelin.tunnel.util;

import android.content.pm.PackageManager;
import android.os.Build;

import com.jaltelin.tunnel.VippieApplication;
import com.jalvatra.pjsipwrapper.DeviceConfigs;
import com.jalvatra.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Facts about the application and the device it runs on.
 */
public final class AppUtils {
	private AppUtils() {
	}

	public static String getVersion() {
		try {
			return VippieApplication.getContext().getPackageManager()
					.getPackageInfo(VippieApplication.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Samsung's Galaxy devices need the audio workarounds.
	 */
	public static boolean isAudioHackDevice() {
		// Case-insensitive: manufacturer samsung, or a model starting with gt-, such as GT-I9000,
		// gives true; a null model only skips the second test.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
				|| (Build.MODEL != null && Build.MODEL.toLowerCase(Locale.ENGLISH).startsWith("gt-"));
	}

	public static boolean isMicAttenuationNeeded() {
		return DeviceConfigs.getConfig().hasHack(1);
	}

	/**
	 * The processor speed as the kernel's BogoMIPS figure, 0 when it is not told.
	 */
	public static DeviceInfo getDeviceInfo() {
		DeviceInfo info = new DeviceInfo();
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.toLowerCase(Locale.ENGLISH).startsWith("bogomips")) {
					// Example: BogoMIPS : 38.40 gives 38.4, the trimmed text after the first
					// colon; only the first matching line is used.
					info.mips = Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
					break;
				}
			}
			reader.close();
		} catch (IOException | NumberFormatException e) {
			Logger.warn("AppUtils: no BogoMIPS: " + e);
		}
		return info;
	}

	public static final class DeviceInfo {
		public float mips;
	}
}
