/*
 * Drives a temperature setpoint screen for one sensor: it loads the sensor by the ids in the
 * launching intent and shows its reading and two setpoints on a SeekArc in Celsius or Fahrenheit.
 * The sensor's raw values are Celsius only when its description is "C" and Fahrenheit otherwise,
 * so refreshDisplay picks one of three setup methods to convert them and check them against the
 * subclass's range. applyUnitChange converts the arc in place when the user flips units.
 * sendSetpoints reads the arc back, converts to the stored unit, validates and sends, and update
 * closes the wait dialog when the acknowledgment arrives. Both observers are registered in onStart
 * and removed in onStop.
 */
package com.ralvovo.dragon.temperature;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.lock.LockWaitDialog;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.TemperatureUtils;
import com.ralvovo.wwalarmdragon.R;
import com.triggertrap.seekarc.SeekArc;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.ControlDeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply where the setpoints live, the arc range, the sensor mode and any policy value;
 * all unit handling stays here.
 */
public abstract class BaseTemperatureSettingActivity extends BaseActivity implements Observer,
        QuickActionPopup.ItemClickListener {
    protected ActionBar actionBar;
    protected TextView lastUpdatedText;
    protected TextView degreesText;
    protected TextView unitText;
    protected TextView centerTitleText;
    protected TextView leftTitleText;
    protected TextView rightTitleText;
    protected TextView belowDegreeText;
    protected TextView aboveDegreeText;
    protected TextView celsiusFlagText;
    protected TextView fahrenheitFlagText;
    protected SeekArc seekArc;
    /**
     * Read from the OPU_UID and SENSOR_UID intent extras in onCreate; every sensor lookup and
     * command uses this pair.
     */
    protected String opuUid;
    protected String sensorUid;
    /**
     * Shown after setpoints are sent and cancelled by update when the data-control acknowledgment
     * arrives.
     */
    protected LockWaitDialog refreshTimer;

    /**
     * The unit the screen displays; getSeekArcRange and the conversions in sendSetpoints read it,
     * so it must hold the wanted unit before either runs.
     */
    protected boolean celsiusMode;
    /**
     * Fallback values in Fahrenheit. The Celsius setup converts them, and the Fahrenheit setups
     * use them as they are.
     */
    protected String minDefaultTemp = "32";
    protected String maxDefaultTemp = "134";
    protected String defaultCoolTemp = "62";
    protected String defaultHeatTemp = "85";
    protected String defaultCurrentTemp = "77";
    /**
     * Set by loadSensorState from the sensor description: hasStoredUnit is false only for an empty
     * description, and storedCelsius is true only for "C", so a null or any other description
     * counts as stored Fahrenheit.
     */
    protected boolean storedCelsius;
    protected boolean hasStoredUnit;

    /**
     * Current sensor record, fetched again by loadSensorState, setTempFlag and update; it is null
     * when the lookup finds nothing.
     */
    protected SensorInfo sensor;

    /**
     * The value returned here is written back by sendSetpoints with setLoTemp, and
     * getCoolValue's value with setHiTemp. Both must parse as whole numbers, or the setups throw
     * NumberFormatException.
     */
    protected abstract String getHeatValue(SensorInfo sensor);

    /**
     * Returns the raw cool setpoint in the sensor's stored unit; the setups convert it when the
     * display unit differs.
     */
    protected abstract String getCoolValue(SensorInfo sensor);

    /**
     * A null return makes sendSetpoints skip the config command; any other value is stored as the
     * sensor's enable code and sent.
     */
    protected abstract String getPolicyValue(SensorInfo sensor);

    /**
     * Passed to SeekArc.setSensorMode on every refresh.
     */
    protected abstract boolean isSensorModeEnabled();

    /**
     * Returns at least four values in the current display unit: [0] and [1] are the arc's minimum
     * and maximum, [2] goes to setLrestriction and caps the lower setpoint of non-trio sensors,
     * and [3] goes to setRrestriction and is the floor of their upper setpoint. It is read after
     * celsiusMode changes, so it may depend on isCelsiusMode.
     */
    protected abstract int[] getSeekArcRange();

    /**
     * Reacts to DeviceManager packets: a policy change asks the device for fresh data-control and
     * config, and the config reply then reloads the screen. Clearing isResumed before the reload
     * makes later packets ignored until the flag is set again, as onStart does when not logged in.
     */
    private Observer policyObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (!isResumed) return;
            Packet packet = (Packet) data;

            String groupName = packet.getGroupName();
            if ("SERVICE_POLICY".equals(groupName)) {
                DeviceCommandSender.getInstance().getSensorDataCtrl(opuUid, sensorUid);
                DeviceCommandSender.getInstance().getSensorConfig(opuUid, sensorUid);
            } else if ("SENSOR_CONFIG".equals(groupName)) {
                isResumed = false;
                // The reload touches views, so it is posted to the UI thread.
                runOnUiThread(() -> loadSensorState());
            }
        }
    };

    /**
     * Does nothing unless the sensor exists and has a current reading. With an empty description
     * there is no stored unit and the display unit comes from TemperatureUtils.isCelsiusUnit for
     * this sensor; otherwise the display starts in the stored unit.
     */
    private void loadSensorState() {
        if (!(getIntent() == null)) {
            sensor = ControlDeviceManager.getInstance().findSensorItem(opuUid, sensorUid);
            if (sensor != null && sensor.getCurrentTemp() != null) {
                String sensorTempUnits = sensor.getDescription();
                if ("".equals(sensorTempUnits)) {
                    hasStoredUnit = false;
                    celsiusMode = TemperatureUtils.isCelsiusUnit(this, sensorUid);
                } else {
                    hasStoredUnit = true;
                    storedCelsius = "C".equals(sensorTempUnits);
                    celsiusMode = storedCelsius;
                }
                updateTitle();
                refreshDisplay();
            }
        }
    }

    /**
     * The cool restriction is shown as the below value and the heat restriction as the above
     * value, both truncated to whole numbers.
     */
    private void updateRestrictionLabels() {
        belowDegreeText.setText(String.valueOf((int) seekArc.getCoolRestriction()));
        aboveDegreeText.setText(String.valueOf((int) seekArc.getHeatRestriction()));
    }

    private void updateLastUpdatedText() {
        lastUpdatedText.setText(String.format("%s %s", getString(R.string.last_updated), sensor.getRawValue()));
    }

    /**
     * Used when the sensor stores Celsius but Fahrenheit is shown. The reading and both setpoints
     * are converted before they are checked against the Fahrenheit range. The fallbacks are
     * already in Fahrenheit.
     */
    private void setupFahrenheitSeekArc() {
        String temp = sensor.getCurrentTemp();
        String heatValue = getHeatValue(sensor);
        String coolValue = getCoolValue(sensor);
        String currentTemp = TemperatureUtils.toFahrenheit(temp);
        String hi = TemperatureUtils.toFahrenheit(heatValue);
        String lo = TemperatureUtils.toFahrenheit(coolValue);
        unitText.setText(R.string.fahrenheit_abbr);

        // The range is in Fahrenheit here because refreshDisplay picks this method only when
        // celsiusMode is false.
        int[] range = getSeekArcRange();
        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);
        seekArc.setInterval(1);

        // A reading outside [min, max] is replaced by the default, not clamped.
        if (Integer.parseInt(currentTemp) < range[0] || Integer.parseInt(currentTemp) > range[1]) {
            currentTemp = defaultCurrentTemp;
        }
        degreesText.setText(currentTemp);
        seekArc.setCurrentTemperature(Integer.parseInt(currentTemp));

        // Trio and function-code sensors keep the heat value below the cool value and put it on
        // the cool restriction. Other sensors keep it above and put it on the heat restriction.
        // sendSetpoints reads them back with the same mapping.
        if (sensor.isWifiTrioSensor() || sensor.hasFunctionCode()) {
            // Example with a range of -22 to 203: heat 40 and cool 90 pass both checks, so the
            // cool restriction becomes 40 and the heat restriction 90; heat 95 with cool 90 fails
            // here and both fall back to 32 and 134.
            if (Integer.parseInt(hi) > range[1] || Integer.parseInt(hi) < range[0] || Integer.parseInt(hi) >= Integer.parseInt(lo)) {
                hi = minDefaultTemp;
                lo = maxDefaultTemp;
            }
            // Checked after the first reset, so a bad lo also resets hi and the pair never mixes a
            // default with a sensor value.
            if (Integer.parseInt(lo) > range[1] || Integer.parseInt(lo) < range[0] || Integer.parseInt(lo) <= Integer.parseInt(hi)) {
                lo = maxDefaultTemp;
                hi = minDefaultTemp;
            }
            seekArc.setCoolRestriction(Integer.parseInt(hi));
            seekArc.setHeatRestriction(Integer.parseInt(lo));
        } else {
            // Non-trio sensors need hi in [range[3], range[1]] and lo in [range[0], range[2]] with
            // lo below hi. Example: heat 80 and cool 60 stay, while heat 60 and cool 80 fall back
            // to 85 and 62.
            if (Integer.parseInt(hi) > range[1] || Integer.parseInt(hi) < range[3] || Integer.parseInt(hi) <= Integer.parseInt(lo)) {
                hi = defaultHeatTemp;
                lo = defaultCoolTemp;
            }
            if (Integer.parseInt(lo) < range[0] || Integer.parseInt(lo) > range[2] || Integer.parseInt(lo) >= Integer.parseInt(hi)) {
                lo = defaultCoolTemp;
                hi = defaultHeatTemp;
            }
            seekArc.setCoolRestriction(Integer.parseInt(lo));
            seekArc.setHeatRestriction(Integer.parseInt(hi));
        }
    }

    /**
     * The sensor check also guards updateLastUpdatedText, which reads the sensor's raw value.
     */
    private void updateTitle() {
        if (sensor != null) {
            actionBar.setTitle(sensor.getDisplayName());
            updateLastUpdatedText();
        }
    }

    /**
     * Reads both setpoints back from the arc with the same sensor-type mapping the setups used,
     * converts them to the sensor's stored unit, and rejects equal values or an order wrong for
     * the sensor type with an alert before anything is sent.
     */
    protected void sendSetpoints() {
        if (sensor != null) {
            String strHi = "";
            String strLo = "";
            int hi = 0;
            int lo = 0;
            // Without an arc both values stay 0, so the equal-values alert is shown and nothing is
            // sent.
            if (seekArc != null) {
                if (sensor.isWifiTrioSensor() || sensor.hasFunctionCode()) {
                    hi = (int) seekArc.getCoolRestriction();
                    lo = (int) seekArc.getHeatRestriction();
                } else {
                    hi = (int) seekArc.getHeatRestriction();
                    lo = (int) seekArc.getCoolRestriction();
                }
                // Example: a sensor storing Celsius shown in Fahrenheit converts both values to
                // Celsius, and one with no stored unit shown in Celsius converts them to
                // Fahrenheit. When display and stored units match, the values go out unchanged.
                // Conversion results must parse as whole numbers.
                if (hasStoredUnit && storedCelsius) {
                    if (!isCelsiusMode()) {
                        hi = Integer.valueOf(TemperatureUtils.toCelsius(String.valueOf(hi)));
                    }
                    if (!isCelsiusMode()) {
                        lo = Integer.valueOf(TemperatureUtils.toCelsius(String.valueOf(lo)));
                    }
                } else {
                    if (isCelsiusMode()) {
                        hi = Integer.valueOf(TemperatureUtils.toFahrenheit(String.valueOf(hi)));
                    }
                    if (isCelsiusMode()) {
                        lo = Integer.valueOf(TemperatureUtils.toFahrenheit(String.valueOf(lo)));
                    }
                }
                strHi = String.valueOf(hi);
                strLo = String.valueOf(lo);
            }
            // Trio and function-code sensors need hi below lo, thermostats need hi above lo, and
            // other sensors accept either order as long as the values differ.
            if (hi == lo) {
                DragonUiHelper.createAlertDialog(this, -1, R.string.temp_connot_same, R.string.ok, null).show();
            } else if (hi > lo && (sensor.isWifiTrioSensor() || sensor.hasFunctionCode())) {
                DragonUiHelper.createAlertDialog(this, -1, R.string.tmep_low_above_high, R.string.ok, null).show();
            } else if (hi < lo && sensor.isThermostat()) {
                DragonUiHelper.createAlertDialog(this, -1, R.string.tmep_low_above_high, R.string.ok, null).show();
            } else {
                // hi is stored as loTemp and lo as hiTemp, so the next refresh reads the same pair
                // through getHeatValue and getCoolValue.
                sensor.setLoTemp(strHi);
                sensor.setHiTemp(strLo);
                // The pair goes out with LOW_TEMP set to hi and HIGH_TEMP set to lo.
                ControlDeviceManager.getInstance().sendSensorControl(opuUid, sensorUid, buildTempKeys(), buildTempPair(strHi, strLo));

                // Send the policy value only when the subclass provides one
                String versionPolicy = getPolicyValue(sensor);
                if (sensor != null && versionPolicy != null) {
                    sensor.setEnableCode(versionPolicy);
                    DeviceCommandSender.getInstance().setSensorConfig(opuUid, sensorUid, versionPolicy);
                }
                refreshTimer.show();
            }
        }
    }

    public TextView getCenterTitleText() {
        return centerTitleText;
    }

    /**
     * Values from buildTempPair are matched to these keys by index.
     */
    protected ArrayList<String> buildTempKeys() {
        ArrayList<String> records = new ArrayList<String>();
        records.add("LOW_TEMP");
        records.add("HIGH_TEMP");
        return records;
    }

    public TextView getLeftTitleText() {
        return leftTitleText;
    }

    public TextView getRightTitleText() {
        return rightTitleText;
    }

    public boolean isCelsiusMode() {
        return celsiusMode;
    }

    /**
     * Used when the raw values are already in the display unit: the stored unit matches the
     * display, or there is no stored unit and Fahrenheit is shown. Values are checked against the
     * range without conversion, and the interval is set to 2 instead of the 1 used by the
     * converting setups.
     */
    protected void setupSeekArcForUnit(boolean useCelsius) {
        String temp;
        String heatValue;
        String coolValue;
        temp = sensor.getCurrentTemp();
        heatValue = getHeatValue(sensor);
        coolValue = getCoolValue(sensor);
        String hi;
        String lo;
        String currentTemp;

        if (useCelsius) {
            unitText.setText(R.string.celsius_abbr);
        } else {
            unitText.setText(R.string.fahrenheit_abbr);
        }

        int[] range = getSeekArcRange();

        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);
        seekArc.setInterval(2);

        // The raw reading must parse as a whole number, or parseInt throws.
        currentTemp = Integer.parseInt(temp) < range[0] || Integer.parseInt(temp) > range[1] ? defaultCurrentTemp : temp;
        degreesText.setText(currentTemp);
        seekArc.setCurrentTemperature(Integer.parseInt(currentTemp));

        if (sensor.isWifiTrioSensor() || sensor.hasFunctionCode()) {
            // Same rules as the converting setups, but a passing pair is copied from the raw heat
            // and cool values in the else branches.
            if (Integer.parseInt(heatValue) > range[1] || Integer.parseInt(heatValue) < range[0] || Integer.parseInt(heatValue) >= Integer.parseInt(coolValue)) {
                hi = minDefaultTemp;
                lo = maxDefaultTemp;
            } else {
                hi = heatValue;
                lo = coolValue;
            }
            if (Integer.parseInt(lo) > range[1] || Integer.parseInt(lo) < range[0] || Integer.parseInt(lo) <= Integer.parseInt(hi)) {
                lo = maxDefaultTemp;
                hi = minDefaultTemp;
            }
            seekArc.setCoolRestriction(Integer.parseInt(hi));
            seekArc.setHeatRestriction(Integer.parseInt(lo));
        } else {
            if (Integer.parseInt(heatValue) > range[1] || Integer.parseInt(heatValue) < range[3] || Integer.parseInt(heatValue) <= Integer.parseInt(coolValue)) {
                hi = defaultHeatTemp;
                lo = defaultCoolTemp;
            } else {
                hi = heatValue;
                lo = coolValue;
            }
            if (Integer.parseInt(lo) < range[0] || Integer.parseInt(lo) > range[2] || Integer.parseInt(lo) >= Integer.parseInt(hi)) {
                lo = defaultCoolTemp;
                hi = defaultHeatTemp;
            }
            seekArc.setCoolRestriction(Integer.parseInt(lo));
            seekArc.setHeatRestriction(Integer.parseInt(hi));
        }

    }

    /**
     * Used when Celsius is shown but the raw values are Fahrenheit, meaning stored Fahrenheit or
     * no stored unit. The reading, setpoints and every fallback are converted before the checks,
     * so all comparisons use the Celsius range from getSeekArcRange.
     */
    protected void setupCelsiusSeekArc() {
        String temp = sensor.getCurrentTemp();
        String heatValue = getHeatValue(sensor);
        String coolValue = getCoolValue(sensor);
        String currentTemp = TemperatureUtils.toCelsius(temp);
        String hi = TemperatureUtils.toCelsius(heatValue);
        String lo = TemperatureUtils.toCelsius(coolValue);
        unitText.setText(R.string.celsius_abbr);

        int[] range = getSeekArcRange();
        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);
        seekArc.setInterval(1);

        // An out-of-range reading falls back to the Fahrenheit default converted to Celsius.
        if (Integer.parseInt(currentTemp) < range[0] || Integer.parseInt(currentTemp) > range[1]) {
            currentTemp = TemperatureUtils.toCelsius(defaultCurrentTemp);
        }
        degreesText.setText(currentTemp);
        seekArc.setCurrentTemperature(Integer.parseInt(currentTemp));

        if (sensor.isWifiTrioSensor() || sensor.hasFunctionCode()) {
            if (Integer.parseInt(hi) > range[1] || Integer.parseInt(hi) < range[0] || Integer.parseInt(hi) >= Integer.parseInt(lo)) {
                hi = TemperatureUtils.toCelsius(minDefaultTemp);
                lo = TemperatureUtils.toCelsius(maxDefaultTemp);
            }
            if (Integer.parseInt(lo) > range[1] || Integer.parseInt(lo) < range[0] || Integer.parseInt(lo) <= Integer.parseInt(hi)) {
                lo = TemperatureUtils.toCelsius(maxDefaultTemp);
                hi = TemperatureUtils.toCelsius(minDefaultTemp);
            }
            seekArc.setCoolRestriction(Integer.parseInt(hi));
            seekArc.setHeatRestriction(Integer.parseInt(lo));
        } else {
            if (Integer.parseInt(hi) > range[1] || Integer.parseInt(hi) < range[3] || Integer.parseInt(hi) <= Integer.parseInt(lo)) {
                hi = TemperatureUtils.toCelsius(defaultHeatTemp);
                lo = TemperatureUtils.toCelsius(defaultCoolTemp);
            }
            if (Integer.parseInt(lo) < range[0] || Integer.parseInt(lo) > range[2] || Integer.parseInt(lo) >= Integer.parseInt(hi)) {
                lo = TemperatureUtils.toCelsius(defaultCoolTemp);
                hi = TemperatureUtils.toCelsius(defaultHeatTemp);
            }
            seekArc.setCoolRestriction(Integer.parseInt(lo));
            seekArc.setHeatRestriction(Integer.parseInt(hi));
        }
    }

    /**
     * Converts what the arc shows to the new unit instead of rereading the sensor's setpoints, so
     * unsent drags are kept. The reading is taken from the sensor and converted only when its
     * stored unit differs, while both restrictions are converted from the old display unit and put
     * back after the range is reset. celsiusMode must already hold the new unit, as setTempFlag
     * arranges, so getSeekArcRange returns the new range; calling this with the unit already shown
     * would convert the restrictions a second time.
     */
    public void applyUnitChange(boolean useCelsius) {
        if (useCelsius) {
            if (seekArc != null) {
                String temp = sensor.getCurrentTemp();
                String currentTemp;
                String strHi;
                String strLo;
                String coolCelsius;
                String heatCelsius;

                // No stored unit counts as Fahrenheit, so the reading is converted as well.
                if (hasStoredUnit) {
                    if (!storedCelsius) {
                        currentTemp = TemperatureUtils.toCelsius(temp);
                    } else {
                        currentTemp = temp;
                    }
                } else {
                    currentTemp = TemperatureUtils.toCelsius(temp);
                }

                seekArc.setCurrentTemperature(Integer.parseInt(currentTemp));

                // strHi holds the cool restriction and strLo the heat restriction; each goes back
                // to the restriction it came from.
                strHi = String.valueOf((int) seekArc.getCoolRestriction());
                strLo = String.valueOf((int) seekArc.getHeatRestriction());

                coolCelsius = TemperatureUtils.toCelsius(strHi);
                heatCelsius = TemperatureUtils.toCelsius(strLo);
                int[] range = getSeekArcRange();
                seekArc.setMaxValue(range[1]);
                seekArc.setMinValue(range[0]);
                seekArc.setLrestriction(range[2]);
                seekArc.setRrestriction(range[3]);
                seekArc.setInterval(1);

                if (sensor.isWifiTrioSensor() || sensor.hasFunctionCode()) {
                    seekArc.setCoolRestriction(Integer.parseInt(coolCelsius));
                    seekArc.setHeatRestriction(Integer.parseInt(heatCelsius));
                } else {
                    seekArc.setCoolRestriction(Integer.parseInt(coolCelsius));
                    seekArc.setHeatRestriction(Integer.parseInt(heatCelsius));
                }

                // Thumbs are repositioned and the labels refreshed so both show the converted
                // values.
                seekArc.updateThumbPositions();
                seekArc.invalidate();
                updateRestrictionLabels();

                degreesText.setText(currentTemp);
                unitText.setText(R.string.celsius_abbr);
            }
        } else {
            if (seekArc != null) {
                String temp = sensor.getCurrentTemp();
                String currentTemp;
                String fahrenheit;
                String coolFahrenheit;
                String heatFahrenheit;

                // The raw reading is Celsius only when the stored unit is Celsius.
                if (hasStoredUnit && storedCelsius) {
                    currentTemp = TemperatureUtils.toFahrenheit(temp);
                } else {
                    currentTemp = temp;
                }
                seekArc.setCurrentTemperature(Integer.parseInt(currentTemp));
                // From here on, temp holds the cool restriction, not the reading.
                temp = String.valueOf((int) seekArc.getCoolRestriction());
                fahrenheit = String.valueOf((int) seekArc.getHeatRestriction());

                coolFahrenheit = TemperatureUtils.toFahrenheit(temp);
                heatFahrenheit = TemperatureUtils.toFahrenheit(fahrenheit);
                int[] range = getSeekArcRange();
                seekArc.setMaxValue(range[1]);
                seekArc.setMinValue(range[0]);
                seekArc.setLrestriction(range[2]);
                seekArc.setRrestriction(range[3]);
                seekArc.setInterval(2);

                if (sensor.isWifiTrioSensor() || sensor.hasFunctionCode()) {
                    seekArc.setCoolRestriction(Integer.parseInt(coolFahrenheit));
                    seekArc.setHeatRestriction(Integer.parseInt(heatFahrenheit));
                } else {
                    seekArc.setCoolRestriction(Integer.parseInt(coolFahrenheit));
                    seekArc.setHeatRestriction(Integer.parseInt(heatFahrenheit));
                }

                seekArc.updateThumbPositions();
                seekArc.invalidate();
                updateRestrictionLabels();

                degreesText.setText(currentTemp);
                unitText.setText(R.string.fahrenheit_abbr);
            }
        }
    }

    /**
     * Returns early without a sensor or reading. Chooses the setup from stored and display unit:
     * stored Celsius shown in Fahrenheit uses setupFahrenheitSeekArc, stored Fahrenheit or no
     * stored unit shown in Celsius uses setupCelsiusSeekArc, and matching units use
     * setupSeekArcForUnit. Each setup rereads the sensor's setpoints, so unsent arc changes are
     * dropped.
     */
    protected void refreshDisplay() {
        if (sensor == null || sensor.getCurrentTemp() == null) return;
        updateRestrictionLabels();
        seekArc.setSensorMode(isSensorModeEnabled());
        if (hasStoredUnit) {
            if (celsiusMode != storedCelsius) {
                if (celsiusMode) setupCelsiusSeekArc();
                else setupFahrenheitSeekArc();
            } else {
                setupSeekArcForUnit(celsiusMode);
            }
        } else if (celsiusMode) {
            setupCelsiusSeekArc();
        } else {
            setupSeekArcForUnit(false);
        }
        highlightUnitFlag(celsiusMode);
        // Thumbs, drawing and labels are refreshed after the setup has placed the restrictions.
        seekArc.updateThumbPositions();
        seekArc.invalidate();
        updateRestrictionLabels();
        updateLastUpdatedText();
    }

    /**
     * The selected unit is drawn opaque black and bold, the other light grey and normal.
     */
    public void highlightUnitFlag(boolean useCelsius) {
        if (useCelsius) {
            fahrenheitFlagText.setTextColor(0xffdddddd);
            fahrenheitFlagText.setTypeface(null, Typeface.NORMAL);
            celsiusFlagText.setTextColor(0xff000000);
            celsiusFlagText.setTypeface(null, Typeface.BOLD);
        } else {
            fahrenheitFlagText.setTextColor(0xff000000);
            fahrenheitFlagText.setTypeface(null, Typeface.BOLD);
            celsiusFlagText.setTextColor(0xffdddddd);
            celsiusFlagText.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Binds every view the rest of the class uses, so the layout must contain all of these ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_temperature_settings);

        actionBar = findViewById(R.id.action_bar);
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        lastUpdatedText = findViewById(R.id.last_trigger_time);
        degreesText = findViewById(R.id.temperature_degrees);
        unitText = findViewById(R.id.temperature_unit);
        ImageView unitChooser = findViewById(R.id.temperature_unit_choose);
        centerTitleText = findViewById(R.id.temperature_center_title);
        leftTitleText = findViewById(R.id.left_title);
        rightTitleText = findViewById(R.id.right_title);
        belowDegreeText = findViewById(R.id.temperature_below_degree);
        aboveDegreeText = findViewById(R.id.temperature_above_degree);
        celsiusFlagText = findViewById(R.id.temperature_c_flag);
        fahrenheitFlagText = findViewById(R.id.temperature_f_flag);
        Button button = findViewById(R.id.update_button);

        seekArc = findViewById(R.id.seekArc);
        // Every arc change, drag start and drag end refreshes the below and above labels.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, double progress, boolean fromUser) {
                updateRestrictionLabels();
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                updateRestrictionLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                updateRestrictionLabels();
            }
        });

        refreshTimer = new LockWaitDialog(this, 1000);

        // Without an intent both ids stay null.
        Intent intent = getIntent();
        if (intent != null) {
            opuUid = intent.getStringExtra("OPU_UID");
            sensorUid = intent.getStringExtra("SENSOR_UID");
            boolean isMine = intent.getBooleanExtra("IS_MINE", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers both observers before loading. When logged in the sensor loads at once; otherwise
     * isResumed is set so policyObserver handles packets and its config reply triggers the load.
     */
    @Override
    public void onStart() {
        super.onStart();
        DeviceManager.getInstance().addObserver(policyObserver);
        ControlDeviceManager.getInstance().addObserver(this);

        if (AppSession.isLoggedIn()) {
            loadSensorState();
        } else {
            isResumed = true;
        }
    }

    /**
     * Removes the observers added in onStart, so packets stop reaching the screen while it is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().deleteObserver(policyObserver);
        ControlDeviceManager.getInstance().deleteObserver(this);
    }

    /**
     * Returns false only when ProductTourManager.guardLogView blocks the action, which subclasses
     * use to skip their own follow-up. Any other view id returns true without sending.
     */
    public boolean onUpdateClick(View v) {
        if (ProductTourManager.guardLogView(this)) return false;
        if (v.getId() == R.id.update_button) {
            sendSetpoints();
        }
        return true;
    }

    /**
     * Flips the display unit and converts the arc in place. The mode changes before
     * applyUnitChange because that method reads the range for the new unit. Nothing happens
     * without a sensor reading.
     */
    public void setTempFlag(View v) {
        this.sensor = ControlDeviceManager.getInstance().findSensorItem(opuUid, sensorUid);
        if (sensor != null && sensor.getCurrentTemp() != null) {
            if (celsiusMode) {
                celsiusMode = false;
                highlightUnitFlag(false);
            } else {
                celsiusMode = true;
                highlightUnitFlag(true);
            }
            applyUnitChange(celsiusMode);
        }
    }

    /**
     * Stores the current display unit under the fixed prefix joined with deviceId; apply writes in
     * the background.
     */
    protected void saveUnitPreference(String deviceId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("temperature_unit_celsius" + deviceId, celsiusMode);
        editor.apply();
    }

    @Override
    public void update(Observable observable, Object data) {
        Packet packet = (Packet) data;

        // Only the data-control acknowledgment refreshes. It also closes the wait dialog opened by
        // sendSetpoints.
        if (packet.getGroupName().equalsIgnoreCase("SENSORDATACTRL_ACK")) {
            // If the lookup returns null, refreshDisplay returns early but the wait dialog is
            // still cancelled.
            runOnUiThread(() -> {
                sensor = ControlDeviceManager.getInstance().findSensorItem(opuUid, sensorUid);
                refreshDisplay();
                refreshTimer.cancel();
            });
        }
    }

    /**
     * Action id 0 selects Celsius and 1 Fahrenheit; any other id keeps the mode. Unlike
     * setTempFlag, this rebuilds the arc from the sensor's stored setpoints through
     * refreshDisplay.
     */
    @Override
    public void onItemClick(QuickActionPopup source, int pos, int actionId) {
        switch (actionId) {
            case 0:
                celsiusMode = true;
                break;
            case 1:
                celsiusMode = false;
                break;
            default:
                break;
        }

        refreshDisplay();
    }

    /**
     * Order must match the keys from buildTempKeys.
     */
    protected ArrayList<String> buildTempPair(String lowTemp, String highTemp) {
        ArrayList<String> tempRecords = new ArrayList<String>();
        tempRecords.add(lowTemp);
        tempRecords.add(highTemp);
        return tempRecords;
    }
}
