/*
 * Maps a device model, with an optional platform version, to a preset AudioConfig. The static
 * block fills the table once. On the first call, getConfig picks the entry for the running device
 * and caches it for the life of the process. The lookup tries the exact model and platform, then
 * the model's "any" entry, then a shared default. getAudioMode reduces the chosen config to 2 when
 * OpenSL is enabled and to 1 otherwise.
 */
package com.jalvatra.pjsipwrapper;

import com.jaltelin.tunnel.util.AppUtils;
import com.jalvatra.util.Logger;

import java.util.HashMap;
import java.util.Locale;

public final class DeviceConfigs {
    /**
     * Set on the first getConfig and never cleared, so later calls skip the lookup.
     */
    private static AudioConfig cachedConfig;
    private static final AudioConfig defaultConfig = new AudioConfig();
    private static HashMap<DeviceKey, AudioConfig> configs = new HashMap<>();
    /**
     * One instance shared by every preset that sets noise settings.
     */
    private static NoiseSettings defaultNoise = new NoiseSettings();

    static {
        // A model-only entry applies when no entry exists for the exact platform. For example,
        // gt-i9000 on 2.3.3 gets the 2.3.3 preset with mic gain 0.2, while on 2.3.5 it gets this
        // one.
        register(modelKey("gt-i9000"), new AudioConfig().enableHacks(1).setOpenSl(0));
        register(modelPlatformKey("gt-i9000", "2.2.1"), new AudioConfig().enableHacks(1).setOpenSl(0).setAudioMode(2).setMicGain(0.8f));
        register(modelPlatformKey("gt-i9000", "2.3.3"), new AudioConfig().enableHacks(1).setOpenSl(0).setAudioMode(2).setMicGain(0.2f).setNoiseSettings(defaultNoise));
        // Starting from the default 2 or 6, enableHacks(1) then disableHacks(2) gives 1 or 5.
        register(modelPlatformKey("gt-i9000", "2.3.4"), new AudioConfig().enableHacks(1).disableHacks(2).setOpenSl(0).setAudioMode(2).setMicGain(0.8f));
        // Bit 1 is not set by default, so clearing it changes nothing, and adding bit 2 leaves 2
        // or 6.
        register(modelPlatformKey("gt-i9000", "2.3.6"), new AudioConfig().disableHacks(1).enableHacks(2).setOpenSl(0).setAudioMode(0).setMicGain(0.8f).setNoiseSettings(defaultNoise));
        register(modelKey("gt-i9001"), new AudioConfig().enableHacks(1));
        register(modelKey("gt-i9003"), new AudioConfig().enableHacks(1));
        // Clearing bit 4 drops the device flag, so hacks are 2 on any platform.
        register(modelKey("gt-i9100"), new AudioConfig().setOpenSl(0).disableHacks(4));
        register(modelPlatformKey("gt-i9100", "2.3.3"), new AudioConfig().setOpenSl(2).disableHacks(4));
        register(modelPlatformKey("gt-i9100", "4.0.3"), new AudioConfig().setOpenSl(0).disableHacks(4).setMicGain(2.0f));
        register(modelKey("gt-s5360"), new AudioConfig().setAudioMode(0));
        register(modelKey("gt-s5363"), new AudioConfig().setAudioMode(0));
        register(modelKey("gt-p1000"), new AudioConfig().setOpenSl(0));
        register(modelKey("gt-p1010"), new AudioConfig().setOpenSl(0));
        register(modelKey("nexus s"), new AudioConfig().setOpenSl(0));
        register(modelKey("nexus s 4g"), new AudioConfig().setOpenSl(0));
        register(modelKey("desire"), new AudioConfig().setOpenSl(0));
        register(modelPlatformKey("desire hd", "2.3.3"), new AudioConfig().setOpenSl(0).setMicGain(0.4f).setNoiseSettings(defaultNoise));
        register(modelKey("mb525"), new AudioConfig().disableHacks(2).setAudioMode(0));
        register(modelKey("gt-i5800"), new AudioConfig().setAudioMode(2));
        register(modelKey("m18a"), new AudioConfig().setOpenSl(0));
        register(modelKey("sch-i510"), new AudioConfig().setOpenSl(0));
        register(modelKey("sch-i520"), new AudioConfig().setOpenSl(0));
        register(modelKey("adr6400l"), new AudioConfig().setOpenSl(0));
        register(modelKey("thunderbolt"), new AudioConfig().setOpenSl(0));
        register(modelKey("gt-p7510"), new AudioConfig().setOpenSl(0));
    }

    public static int getAudioMode() {
        return getConfig().isOpenSlEnabled() ? 2 : 1;
    }

    private static DeviceKey modelKey(String model) {
        return new DeviceKey(model);
    }

    private static DeviceKey modelPlatformKey(String model, String platform) {
        return new DeviceKey(model, platform);
    }

    private static void register(DeviceKey deviceKey, AudioConfig audioConfig) {
        // A duplicate is logged but still replaces the earlier entry.
        if (configs.containsKey(deviceKey)) {
            Logger.error("PJSIPAudioDevices duplicate configuration detected for " + deviceKey);
        }
        configs.put(deviceKey, audioConfig);
    }

    public static AudioConfig getConfig() {
        if (cachedConfig == null) {
            String platform = AppUtils.getPlatformVersion();
            String model = AppUtils.getDeviceModel();
            if (model == null) {
                // An empty model matches no registered entry, so it ends at the default config.
                model = "";
            }
            // Keys are registered in lowercase; the English locale keeps the case mapping
            // independent of the device's default locale.
            model = model.toLowerCase(Locale.ENGLISH);
            // exact model and platform first, then the model on any platform
            DeviceKey deviceKey = new DeviceKey(model, platform);
            AudioConfig audioConfig = configs.get(deviceKey);
            // For example, "desire hd" on 2.3.5 misses its 2.3.3 entry and has no "any" entry, so
            // it falls to the default.
            AudioConfig found = audioConfig == null ? configs.get(new DeviceKey(model, "any")) : audioConfig;
            if (found == null) {
                found = defaultConfig;
            }
            cachedConfig = found;
        }
        return cachedConfig;
    }
}
