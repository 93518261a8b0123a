// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import java.util.Map;

/** One thermostat as the cloud holds it: its fields under the cloud's own keys. */
public class Thermostat extends CloudObject {
    Thermostat(Map<String, Object> fields) {
        super(fields);
    }

    public String getDeviceId() {
        return text("device_id", null);
    }

    public String getStructureId() {
        return text("structure_id", null);
    }

    public String getTemperatureScale() {
        return text("temperature_scale", "F");
    }

    public String getHvacMode() {
        return text("hvac_mode", "off");
    }

    public String getLastConnection() {
        return text("last_connection", null);
    }

    public String getFanTimerTimeout() {
        return text("fan_timer_timeout", "1970-01-01T00:00:00.000Z");
    }

    public boolean isOnline() {
        return flag("is_online");
    }

    public boolean getHasLeaf() {
        return flag("has_leaf");
    }

    public boolean getHasFan() {
        return flag("has_fan");
    }

    public boolean getFanTimerActive() {
        return flag("fan_timer_active");
    }

    public long getHumidity() {
        return (long) number("humidity");
    }

    public double getAmbientTemperatureC() {
        return number("ambient_temperature_c");
    }

    public long getAmbientTemperatureF() {
        return (long) number("ambient_temperature_f");
    }

    public double getTargetTemperatureC() {
        return number("target_temperature_c");
    }

    public long getTargetTemperatureF() {
        return (long) number("target_temperature_f");
    }

    public double getTargetTemperatureHighC() {
        return number("target_temperature_high_c");
    }

    public long getTargetTemperatureHighF() {
        return (long) number("target_temperature_high_f");
    }

    public double getTargetTemperatureLowC() {
        return number("target_temperature_low_c");
    }

    public long getTargetTemperatureLowF() {
        return (long) number("target_temperature_low_f");
    }

    public double getAwayTemperatureHighC() {
        return number("away_temperature_high_c");
    }

    public long getAwayTemperatureHighF() {
        return (long) number("away_temperature_high_f");
    }

    public double getAwayTemperatureLowC() {
        return number("away_temperature_low_c");
    }

    public long getAwayTemperatureLowF() {
        return (long) number("away_temperature_low_f");
    }
}
