/*
 * Names a preset by lowercase model and platform version; "any" is the wildcard platform that the
 * fallback lookup in DeviceConfigs.getConfig asks for.
 */
package com.jalvatra.pjsipwrapper;

public final class DeviceKey {
    private String model;
    private String platform;

    public DeviceKey(String model) {
        this.model = model;
        this.platform = "any";
    }

    public DeviceKey(String model, String platform) {
        this.model = model;
        this.platform = platform;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceKey)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        DeviceKey deviceKey = (DeviceKey) obj;
        return model.equals(deviceKey.model) && platform.equals(deviceKey.platform);
    }

    public final int hashCode() {
        // Hashes the model alone, which stays consistent with equals; keys for one model on
        // different platforms share a bucket.
        return model.hashCode();
    }

    public final String toString() {
        return String.format("Model:%s Platform:%s", model, platform);
    }
}
