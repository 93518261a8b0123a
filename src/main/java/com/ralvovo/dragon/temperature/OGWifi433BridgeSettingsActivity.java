/*
 * Reuses the trio-sensor screen for a bridge device, hiding the contact and motion toggles and
 * replacing how setpoints are shown and sent. sendSetpoints converts Celsius arc values to
 * Fahrenheit before checking and sending them, and setupCelsiusSeekArc converts the stored values
 * to Celsius for display. Both setup methods fall back to default values when the stored low or
 * high value is out of range or out of order. The arc range is narrower, 0 to 60 in Celsius or 32
 * to 140 in Fahrenheit.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.utils.TemperatureUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.ControlDeviceManager;

public class OGWifi433BridgeSettingsActivity extends OGTrioSensorSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLeftTitleText().setText(getString(R.string.temperature_below));
        getRightTitleText().setText(getString(R.string.temperature_above));

        // disable mode related values
        LinearLayout trioSensorLayout = (LinearLayout) findViewById(R.id.trio_sensor_layout);
        // INVISIBLE hides the toggle row but keeps its space in the layout, unlike GONE.
        trioSensorLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void sendSetpoints() {
        // With no seekArc both values stay 0 and are equal, so only the same-value alert is shown.
        if (sensor != null) {
            String lo = "";
            String hi = "";
            int heatValue = 0;
            int coolValue = 0;
            if (seekArc != null) {
                // The cool restriction becomes the lo value and the heat restriction the hi value;
                // in Celsius mode each is converted to Fahrenheit before the checks below.
                coolValue = (int) seekArc.getCoolRestriction();
                heatValue = (int) seekArc.getHeatRestriction();
                if (isCelsiusMode()) {
                    coolValue = Integer.valueOf(TemperatureUtils.toFahrenheit(String.valueOf(coolValue)));
                }
                if (isCelsiusMode()) {
                    heatValue = Integer.valueOf(TemperatureUtils.toFahrenheit(String.valueOf(heatValue)));
                }
                lo = String.valueOf(coolValue);
                hi = String.valueOf(heatValue);
            }
            // Equal values, or lo above hi, only raise an alert; only lo strictly below hi is
            // stored on the sensor, sent with the key and value lists, and stops refreshTimer.
            if (coolValue == heatValue) {
                DragonUiHelper.createAlertDialog(this,
                        -1, R.string.temp_connot_same, R.string.ok, null).show();
            } else if (coolValue > heatValue) {
                DragonUiHelper.createAlertDialog(this,
                        -1, R.string.tmep_low_above_high, R.string.ok, null).show();
            } else {
                sensor.setLoTemp(lo);
                sensor.setHiTemp(hi);
                ControlDeviceManager.getInstance().sendSensorControl(opuUid, sensorUid, buildTempKeys(), buildTempPair(lo, hi));
                refreshTimer.cancel();
            }
        }
    }

    @Override
    protected int[] getSeekArcRange() {
        // Returns 0, 60, 60, 0 in Celsius or 32, 140, 140, 32 in Fahrenheit.
        int minCelsiusValue = isCelsiusMode() ? 0 : 32;
        int maxCelsiusValue = isCelsiusMode() ? 60 : 140;
        int maxFahrenheitValue = !isCelsiusMode() ? 140 : 60;
        int minFahrenheitValue = isCelsiusMode() ? 0 : 32;
        return new int[]{minCelsiusValue, maxCelsiusValue, maxFahrenheitValue, minFahrenheitValue};
    }

    @Override
    protected void setupSeekArcForUnit(boolean isCelsiusManual) {
        // The stored strings are used as they are in either unit and must parse as whole numbers,
        // or parseInt throws NumberFormatException.
        String tempStr = sensor.getCurrentTemp();
        String loTempStr = getHeatValue(sensor);
        String hiTempStr = getCoolValue(sensor);

        if (isCelsiusManual) {
            unitText.setText(R.string.celsius_abbr);
        } else {
            unitText.setText(R.string.fahrenheit_abbr);
        }
        // range[0] and range[1] become min and max, and range[2] and range[3] become the left and
        // right restrictions; this arc moves in steps of 2.
        int[] range = getSeekArcRange();
        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);
        seekArc.setInterval(2);

        // A current temperature outside min to max is replaced by defaultCurrentTemp.
        if (Integer.parseInt(tempStr) >= range[0]
                && Integer.parseInt(tempStr) <= range[1]) { // in range (min,max)
            degreesText.setText(tempStr);
            seekArc.setCurrentTemperature(Integer.parseInt(tempStr));
        } else {
            tempStr = defaultCurrentTemp;
            degreesText.setText(tempStr);
            seekArc.setCurrentTemperature(Integer.parseInt(tempStr));
        }
        // If the low value is out of range or not below the high value, both reset to the
        // defaults; the next check does the same for the high value. E.g. in Fahrenheit a low of
        // "150" is above 140, so both become minDefaultTemp and maxDefaultTemp.
        if (
                (Integer.parseInt(loTempStr) > range[1])
                        || (Integer.parseInt(loTempStr) < range[0])
                        || (Integer.parseInt(loTempStr) >= Integer.parseInt(hiTempStr))
                ) {
            // out of range
            loTempStr = minDefaultTemp;
            hiTempStr = maxDefaultTemp;
        }

        if ((Integer.parseInt(hiTempStr) > range[1])  // out of range
                || (Integer.parseInt(hiTempStr) < range[0])
                || (Integer.parseInt(hiTempStr) <= Integer.parseInt(loTempStr))
                ) {
            // out of range
            loTempStr = minDefaultTemp;
            hiTempStr = maxDefaultTemp;
        }

        // The low value goes to the cool restriction and the high value to the heat restriction,
        // which is the order sendSetpoints reads them back as lo and hi.
        seekArc.setCoolRestriction(Integer.parseInt(loTempStr));
        seekArc.setHeatRestriction(Integer.parseInt(hiTempStr));
    }

    @Override
    protected void setupCelsiusSeekArc() {
        // The stored values are converted to Celsius before the range checks, and this arc moves
        // in steps of 1.
        String tempStr = this.sensor.getCurrentTemp();
        String heatDegree = getHeatValue(sensor);
        String coolDegree = getCoolValue(sensor);

        String tempCelciusStr = TemperatureUtils.toCelsius(tempStr);
        String heatCelsiusDegree = TemperatureUtils.toCelsius(heatDegree);
        String coolCelsiusDegree = TemperatureUtils.toCelsius(coolDegree);

        unitText.setText(R.string.celsius_abbr);
        int[] range = getSeekArcRange();
        seekArc.setMaxValue(range[1]);
        seekArc.setMinValue(range[0]);
        seekArc.setLrestriction(range[2]);
        seekArc.setRrestriction(range[3]);
        seekArc.setInterval(1);

        if (Integer.parseInt(tempCelciusStr) >= range[0]
                && Integer.parseInt(tempCelciusStr) <= range[1]) { // in range (min,max)
            degreesText.setText(tempCelciusStr);
            seekArc.setCurrentTemperature(Integer.parseInt(tempCelciusStr));
        } else {
            // An out-of-range current temperature falls back to defaultCurrentTemp converted to
            // Celsius.
            tempCelciusStr = TemperatureUtils.toCelsius(defaultCurrentTemp);
            degreesText.setText(tempCelciusStr);
            seekArc.setCurrentTemperature(Integer.parseInt(tempCelciusStr));
        }
        // Either value out of range or out of order resets both to the defaults converted to
        // Celsius.
        if ((Integer.parseInt(heatCelsiusDegree) > range[1])
                || (Integer.parseInt(heatCelsiusDegree) < range[0])
                || (Integer.parseInt(heatCelsiusDegree) >= Integer.parseInt(coolCelsiusDegree))
                ) {
            // out of range
            heatCelsiusDegree = TemperatureUtils.toCelsius(minDefaultTemp);
            coolCelsiusDegree = TemperatureUtils.toCelsius(maxDefaultTemp);
        }

        if ((Integer.parseInt(coolCelsiusDegree) > range[1])  // out of range
                || (Integer.parseInt(coolCelsiusDegree) < range[0])
                || (Integer.parseInt(coolCelsiusDegree) <= Integer.parseInt(heatCelsiusDegree))
                ) {
            // out of range
            heatCelsiusDegree = TemperatureUtils.toCelsius(minDefaultTemp);
            coolCelsiusDegree = TemperatureUtils.toCelsius(maxDefaultTemp);
        }

        // The converted heat value goes to the cool restriction and the converted cool value to
        // the heat restriction, matching the low/high order used by sendSetpoints.
        seekArc.setCoolRestriction(Integer.parseInt(heatCelsiusDegree));
        seekArc.setHeatRestriction(Integer.parseInt(coolCelsiusDegree));
    }
}
