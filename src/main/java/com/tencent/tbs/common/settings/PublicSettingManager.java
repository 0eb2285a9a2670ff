/*
 * A process-wide string map of settings, read by key with a fallback default; ConcurrentHashMap
 * lets the sync write while other threads read.
 */
package com.tencent.tbs.common.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cloud settings as the settings sync last gave them.
 */
public class PublicSettingManager {
    private static final PublicSettingManager instance = new PublicSettingManager();
    private Map<String, String> settings = new ConcurrentHashMap<>();

    public static PublicSettingManager getInstance() {
        return instance;
    }

    public int getCloudSwitch(String key, int defaultValue) {
        try {
            // A missing key passes null to parseInt, which throws NumberFormatException, so it
            // also gives the default: "1" gives 1, while "on" or an absent key gives defaultValue.
            return Integer.parseInt(this.settings.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getCloudString(String key, String defaultValue) {
        String value = this.settings.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Called by the settings sync; a null value removes the setting.
     */
    public void setCloudSetting(String key, String value) {
        // ConcurrentHashMap rejects null values, so a null means removal instead.
        if (value == null) {
            this.settings.remove(key);
        } else {
            this.settings.put(key, value);
        }
    }
}
