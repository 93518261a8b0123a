// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

import java.util.HashMap;
import java.util.Map;

/** Writes to one thermostat. Each temperature is kept in both scales, as the cloud does. */
public class ThermostatAPI {
    private final NestAPI api;

    ThermostatAPI(NestAPI api) {
        this.api = api;
    }

    private void setTemperature(String id, String key, double celsius, long fahrenheit, Callback callback) {
        Map<String, Object> values = new HashMap<>();
        values.put(key + "_c", celsius);
        values.put(key + "_f", fahrenheit);
        api.update(true, id, values, callback);
    }

    private static double toC(long f) {
        return Math.round((f - 32) * 5 / 9.0 * 2) / 2.0;
    }

    private static long toF(double c) {
        return Math.round(c * 9 / 5 + 32);
    }

    public void setTargetTemperatureC(String id, double value, Callback callback) {
        setTemperature(id, "target_temperature", value, toF(value), callback);
    }

    public void setTargetTemperatureF(String id, long value, Callback callback) {
        setTemperature(id, "target_temperature", toC(value), value, callback);
    }

    public void setTargetTemperatureHighC(String id, double value, Callback callback) {
        setTemperature(id, "target_temperature_high", value, toF(value), callback);
    }

    public void setTargetTemperatureHighF(String id, long value, Callback callback) {
        setTemperature(id, "target_temperature_high", toC(value), value, callback);
    }

    public void setTargetTemperatureLowC(String id, double value, Callback callback) {
        setTemperature(id, "target_temperature_low", value, toF(value), callback);
    }

    public void setTargetTemperatureLowF(String id, long value, Callback callback) {
        setTemperature(id, "target_temperature_low", toC(value), value, callback);
    }

    public void setHVACMode(String id, String mode, Callback callback) {
        Map<String, Object> values = new HashMap<>();
        values.put("hvac_mode", mode);
        api.update(true, id, values, callback);
    }

    public void setFanTimerActive(String id, boolean active, Callback callback) {
        Map<String, Object> values = new HashMap<>();
        values.put("fan_timer_active", active);
        api.update(true, id, values, callback);
    }
}
