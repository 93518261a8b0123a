/*
 * Adapts a Nest SDK Thermostat to the app's SensorInfo interface. Getters read the thermostat
 * snapshot passed to setThermostat and turn its values into strings, while setters send changes
 * through NestAPI with a shared callback. Every method that reads the thermostat needs
 * setThermostat to have been called first. Temperature units follow the thermostat's scale, and
 * the mode and fan methods translate between the app's upper-case labels and the SDK's values.
 */
package com.ralvovo.dragon.device.item;

import android.util.Log;

import com.firebase.client.Firebase;
import com.nestlabs.sdk.Callback;
import com.nestlabs.sdk.NestAPI;
import com.nestlabs.sdk.NestException;
import com.nestlabs.sdk.Thermostat;
import com.ralvovo.model.SensorData;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DateUtils;

import app.control.AppSession;

@Deprecated
public class NestThermostatSensor extends SensorInfo {
    /**
     * Both fields are skipped by serialization; thermostat holds the latest snapshot from
     * setThermostat.
     */
    private transient NestAPI nestApi = NestAPI.getInstance();
    private transient Thermostat thermostat;
    /**
     * Shared by every setter; it is created on demand by ensureCallback or replaced by
     * setCallback. setDescription uses it without creating it.
     */
    private Callback callback;

    @Override
    public void applySensorData(SensorData sensorData) {
    }

    /**
     * Creates a callback that only logs failures, and only when none is set, so a callback given
     * to setCallback is kept.
     */
    private void ensureCallback() {
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(NestException error) {
                    Log.e("NestSensor", error.toString());
                }
            };
        }
    }

    public String getAwayTemperatureHigh() {
        // A scale of exactly "C" picks Celsius; null or any other value falls back to Fahrenheit.
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("C")) {
            return String.valueOf(thermostat.getAwayTemperatureHighC());
        } else {
            return String.valueOf(thermostat.getAwayTemperatureHighF());
        }
    }

    public void setTargetTemperature(String value) {
        ensureCallback();
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("C")) {
            // Celsius is parsed as a double and Fahrenheit as a long, so "21.5" works in Celsius
            // but throws in Fahrenheit; nothing here catches that exception.
            nestApi.thermostats.setTargetTemperatureC(getSensorId(), Double.parseDouble(value), callback);
        } else {
            nestApi.thermostats.setTargetTemperatureF(getSensorId(), Long.parseLong(value), callback);
        }
    }

    public String getAwayTemperatureLow() {
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("C")) {
            return String.valueOf(thermostat.getAwayTemperatureLowC());
        } else {
            return String.valueOf(thermostat.getAwayTemperatureLowF());
        }
    }

    public String getTargetTemperature() {
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("C")) {
            return String.valueOf(thermostat.getTargetTemperatureC());
        } else {
            return String.valueOf(thermostat.getTargetTemperatureF());
        }
    }

    public Thermostat getThermostat() {
        return thermostat;
    }

    public boolean hasLeaf() {
        return thermostat.getHasLeaf();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setDescription(String value) {
        // Writes the new scale to this device's temperature_scale path. The completion logs only
        // when the app is not connected to a device, and it reports a "blocked" error through
        // callback when one is set.
        final Firebase firebase = new Firebase("https://developer-api.nest.com");
        String path = new StringBuilder().append("/").append("devices").append("/").append("thermostats").append("/").append(getSensorId()).append("/").append("temperature_scale").toString();
        firebase.child(path).setValue(value, (error, ref) -> {
            if (!AppSession.isDeviceConnected()) {
                Log.i("NestSensor", "Sent to firebase: " + path + " with value: " + value + ". Returned error code: " + String.valueOf(error));
            }
            if (error != null && error.toString().contains("blocked")) {
                if (callback != null) {
                    callback.onFailure(new NestException(error.getMessage()));
                }
            }
        });
    }

    public NestThermostatSensor() {
        super();
    }

    @Override
    public String getEnabledFlag() {
        // Always reports enabled; setEnabledFlag ignores its argument.
        return "1";
    }

    @Override
    public void setEnabledFlag(String value) {
    }

    @Override
    public String getRawValue() {
        // The last-connection timestamp is converted from ISO to local time; null, the literal
        // "null" or an empty value give an empty string.
        String value = thermostat.getLastConnection();
        if (value == null || value.equals("null") || value.isEmpty())
            return "";
        return DateUtils.convertIsoToLocal(value);
    }

    @Override
    public String getCoolDegree() {
        // Unlike the getters above, this tests for "F", so a null scale takes the Celsius branch.
        // The Fahrenheit value is cast to int, so 72.0 becomes "72".
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("F")) {
            return String.valueOf((int) (double) thermostat.getTargetTemperatureHighF());
        } else {
            return String.valueOf(thermostat.getTargetTemperatureHighC());
        }
    }

    @Override
    public void setCoolDegree(String value) {
        ensureCallback();
        try {
            // The unit comes from getDescription, which is the thermostat's scale. A value that
            // fails to parse, such as "72.5" for Fahrenheit, is only printed and nothing is sent.
            if (getDescription().equals("F")) {
                nestApi.thermostats.setTargetTemperatureHighF(thermostat.getDeviceId(), Long.parseLong(value), callback);
            } else {
                nestApi.thermostats.setTargetTemperatureHighC(thermostat.getDeviceId(), Double.parseDouble(value), callback);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getHeatDegree() {
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("F")) {
            return String.valueOf((int) (double) thermostat.getTargetTemperatureLowF());
        } else {
            return String.valueOf(thermostat.getTargetTemperatureLowC());
        }
    }

    @Override
    public void setHeatDegree(String value) {
        ensureCallback();
        try {
            if (getDescription().equals("F")) {
                nestApi.thermostats.setTargetTemperatureLowF(thermostat.getDeviceId(), Long.parseLong(value), callback);
            } else {
                nestApi.thermostats.setTargetTemperatureLowC(thermostat.getDeviceId(), Double.parseDouble(value), callback);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getHiTemp() {
        // Fixed upper limits per scale, not read from the device; getLoTemp returns the matching
        // lower limits.
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("F")) {
            return "90";
        } else {
            return "32";
        }
    }

    @Override
    public void setHiTemp(String value) {
    }

    @Override
    public String getCurrentTemp() {
        // An offline thermostat reports "0" instead of its last ambient reading.
        if(!thermostat.isOnline())
            return "0";
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("F")) {
            return String.valueOf(thermostat.getAmbientTemperatureF());
        } else {
            return String.valueOf(thermostat.getAmbientTemperatureC());
        }
    }

    @Override
    public void setCurrentTemp(String value) {
    }

    @Override
    public String getMode() {
        // Maps SDK HVAC modes to app labels, with "heat-cool" shown as "AUTO"; an unrecognised
        // mode reads as "OFF".
        switch (thermostat.getHvacMode()) {
            case "off":
                return "OFF";
            case "eco":
                return "ECO";
            case "heat":
                return "HEAT";
            case "cool":
                return "COOL";
            case "heat-cool":
                return "AUTO";
        }
        return "OFF";
    }

    @Override
    public void setMode(String value) {
        ensureCallback();
        // The default shares the "OFF" branch, so any unmatched label sends "off". For example,
        // lowercase "heat" turns the system off, while "eco" is accepted in either case.
        switch (value) {
            case "OFF":
            default:
                nestApi.thermostats.setHVACMode(thermostat.getDeviceId(), "off", callback);
                break;
            case "ECO":
            case "eco":
                nestApi.thermostats.setHVACMode(thermostat.getDeviceId(), "eco", callback);
                break;
            case "HEAT":
                nestApi.thermostats.setHVACMode(thermostat.getDeviceId(), "heat", callback);
                break;
            case "COOL":
                nestApi.thermostats.setHVACMode(thermostat.getDeviceId(), "cool", callback);
                break;
            case "AUTO":
                nestApi.thermostats.setHVACMode(thermostat.getDeviceId(), "heat-cool", callback);
                break;
        }
    }

    @Override
    public String getModeDetail() {
        // The order matters: no fan always reads off and an active timer reads on. Otherwise a
        // timeout beginning "1970" reads off and any other timeout reads on.
        if (!thermostat.getHasFan())
            return "FAN OFF";
        else if (thermostat.getFanTimerActive())
            return "FAN ON";
        else if (thermostat.getFanTimerTimeout().startsWith("1970"))
            return "FAN OFF";
        else
            return "FAN ON";
    }

    @Override
    public void setModeDetail(String value) {
        ensureCallback();
        // Only the exact string "FAN ON" starts the fan timer; anything else stops it.
        nestApi.thermostats.setFanTimerActive(thermostat.getDeviceId(), value.equals("FAN ON"), callback);
    }

    @Override
    public String getDegreeUnit() {
        // Returns the humidity reading as text, not a unit.
        return "" + thermostat.getHumidity();
    }

    @Override
    public void setDegreeUnit(String value) {
    }

    @Override
    public String getLoTemp() {
        if (thermostat.getTemperatureScale()!=null && thermostat.getTemperatureScale().equals("F")) {
            return "50";
        } else {
            return "9";
        }
    }

    @Override
    public void setLoTemp(String value) {
    }

    @Override
    public String getDescription() {
        // Returns the temperature scale, which setCoolDegree and setHeatDegree use to choose the
        // unit.
        return thermostat.getTemperatureScale();
    }

    public void setThermostat(Thermostat thermostat) {
        this.thermostat = thermostat;
    }

    @Override
    public boolean isLineStateActive() {
        // Line state mirrors the thermostat's online flag.
        return thermostat.isOnline();
    }
}
