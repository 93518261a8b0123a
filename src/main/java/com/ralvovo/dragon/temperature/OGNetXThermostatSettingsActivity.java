/*
 * Drives a thermostat setpoint screen: it shows the mode and fan segmented controls and a humidity
 * reading, hides the trio-sensor toggles and the alert rows, and labels the two setpoint sides as
 * cool and heat. refreshDisplay maps the sensor's mode and mode-detail strings onto the two
 * segmented groups and gates the auto button on the enabled flag. For an update, buildTempKeys and
 * buildTempPair produce parallel key and value lists, with the MODE and FAN values read back from
 * the checked buttons through buttonIdToSetting. After a successful update, celsiusMode is reset
 * from the sensor description.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvovo.dragon.ui.SegmentedGroup;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Locale;

public class OGNetXThermostatSettingsActivity extends BaseTemperatureSettingActivity {
    private LinearLayout thermostatLayout;
    private LinearLayout trioSensorLayout;
    private LinearLayout sendAlertLayout;
    private SegmentedGroup modeSegment;
    private SegmentedGroup fanSegment;
    private TextView belowTextView, aboveTextView;
    private LinearLayout humidityLayout;
    private TextView humidityText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCenterTitleText().setText(getString(R.string.temperature_setpoint_title));
        getLeftTitleText().setText(getString(R.string.cool));
        getLeftTitleText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.snowflake,0,0,0);
        getRightTitleText().setText(getString(R.string.heat));
        getRightTitleText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);

        thermostatLayout = (LinearLayout) findViewById(R.id.thermostat_layout);
        trioSensorLayout = (LinearLayout) findViewById(R.id.trio_sensor_layout);
        modeSegment = (SegmentedGroup) findViewById(R.id.thermostat_mode_segment);
        fanSegment = (SegmentedGroup) findViewById(R.id.thermostat_fan_segment);

        sendAlertLayout = (LinearLayout) findViewById(R.id.temperature_sendalert_linearlayout);
        belowTextView = (TextView) findViewById(R.id.temperature_below_textview);
        aboveTextView = (TextView) findViewById(R.id.temperature_above_textview);

        humidityLayout = (LinearLayout) findViewById(R.id.humidity_layout);
        humidityText = (TextView) findViewById(R.id.humidity);

        // The shared layout holds rows for several sensor kinds, and this screen keeps only the
        // thermostat and humidity rows.
        thermostatLayout.setVisibility(View.VISIBLE);
        trioSensorLayout.setVisibility(View.GONE);
        humidityLayout.setVisibility(View.VISIBLE);
        sendAlertLayout.setVisibility(View.GONE);

        // The lower limit label is reused as the heat-to caption and the upper limit label as the
        // cool-to caption.
        belowTextView.setText(getString(R.string.temperature_heat_to));
        aboveTextView.setText(getString(R.string.temperature_cool_to));
    }

    @Override
    protected boolean isSensorModeEnabled() {
        // False here goes with getPolicyValue returning null, since this screen has no contact or
        // motion toggles to encode.
        return false;
    }

    @Override
    protected void refreshDisplay() {
        super.refreshDisplay();

        // Stops before touching the segments, the humidity text and the auto button when there is
        // no sensor or no current temperature, so they keep what they showed before.
        if (this.sensor == null || this.sensor.getCurrentTemp() == null)
            return;

        if (this.sensor.getCurrentTemp() != null) {
            // An empty or unknown mode string falls back to the off button, and an empty or
            // unknown fan string falls back to the fan-on button, so each group gets one button to
            // check.
            int modeButtonId = modeButtonId(this.sensor.getMode());
            int fanBtnId = fanButtonId(this.sensor.getModeDetail());
            modeSegment.check(modeButtonId);
            fanSegment.check(fanBtnId);
        }

        // Humidity is taken from the sensor's degree-unit field and must parse as a whole number:
        // "45" is passed through the percentage format, while null or "45.5" throws and the text
        // shows "--" instead.
        String humidity = this.sensor.getDegreeUnit();
        try {
            String humidityFormat = getString(R.string.percentage);
            String humidityPercentage = String.format(Locale.getDefault(), humidityFormat, Integer.parseInt(humidity));
            humidityText.setText(humidityPercentage);
        }catch (Exception e) {
            humidityText.setText("--");
        }

        // The third child of the mode group is treated as the auto button; it is enabled at full
        // opacity only when the enabled flag is exactly "1", otherwise disabled and shown at 30%
        // opacity.
        RadioButton autoMode = (RadioButton) modeSegment.getChildAt(2);
        if (autoMode != null) {
            boolean hasAuto = "1".equals(this.sensor.getEnabledFlag());
            autoMode.setAlpha(hasAuto ? 1.0f : 0.3f);
            autoMode.setEnabled(hasAuto);
        }
    }

    @Override
    protected int[] getSeekArcRange() {
        // Returns min, max, then two more arc values: 5, 37, 32, 10 in Celsius or 41, 99, 90, 50
        // in Fahrenheit, each Celsius figure being the Fahrenheit one converted and rounded, e.g.
        // 50 F is 10 C.
        int minCelsiusValue = isCelsiusMode() ? 5 : 41;
        int maxCelsiusValue = isCelsiusMode() ? 37 : 99;
        int dcelsius = isCelsiusMode() ? 32 : 90;
        int ccelsius = isCelsiusMode() ? 10 : 50;
        return new int[]{minCelsiusValue, maxCelsiusValue, dcelsius, ccelsius};
    }

    @Override
    public boolean onUpdateClick(View v) {
        if (sensor != null) {
            // A failed base update returns false and leaves celsiusMode as it was; with no sensor
            // the method returns true without doing anything.
            boolean complete = super.onUpdateClick(v);
            if (!complete)
                return false;

            String unit = this.sensor.getDescription();
            // celsiusMode becomes true only when the description is exactly "C"; null or any other
            // text sets it false.
            celsiusMode = unit != null && unit.equals("C");

        }
        return true;
    }

    @Override
    protected String getHeatValue(SensorInfo sensor) {
        // The heat-side value is read from the sensor's cool degree field, and getCoolValue below
        // reads the heat degree field.
        return sensor.getCoolDegree();
    }

    @Override
    protected String getCoolValue(SensorInfo sensor) {
        return sensor.getHeatDegree();
    }

    @Override
    protected String getPolicyValue(SensorInfo sensor) {
        // No policy value is sent for this device, matching isSensorModeEnabled returning false.
        return null;
    }

    @Override
    protected ArrayList<String> buildTempKeys() {
        // The key order must line up with buildTempPair, which appends the mode value and then the
        // fan value after the base pair.
        ArrayList<String> features = new ArrayList<>();
        features.add("COOL_DEGREE");
        features.add("HEAT_DEGREE");
        features.add("MODE");
        features.add("FAN");
        return features;
    }

    @Override
    protected ArrayList<String> buildTempPair(String heat, String cool) {
        ArrayList<String> value = super.buildTempPair(heat, cool);

        // Any id that buttonIdToSetting does not list, including the mode-off button, is sent as
        // "OFF".
        int modeBtnId = modeSegment.getCheckedRadioButtonId();
        String modeValue = buttonIdToSetting(modeBtnId);
        value.add(modeValue);

        int fanBtnId = fanSegment.getCheckedRadioButtonId();
        String fanValue = buttonIdToSetting(fanBtnId);
        value.add(fanValue);

        return value;
    }

    private String buttonIdToSetting(int btnId) {
        // "OFF" is the default, so the mode-off button and any unlisted id map to it; fan buttons
        // map to strings prefixed with "FAN ", e.g. the circulate button gives "FAN CIRCULATE".
        String value = "OFF";
        switch (btnId) {
            case R.id.mode_auto_button:
                value = "AUTO";
                break;
            case R.id.mode_cool_button:
                value = "COOL";
                break;
            case R.id.mode_heat_button:
                value = "HEAT";
                break;
            case R.id.fan_auto_button:
                value = "FAN AUTO";
                break;
            case R.id.fan_circulate_button:
                value = "FAN CIRCULATE";
                break;
            case R.id.fan_on_button:
                value = "FAN ON";
                break;
        }
        return value;
    }

    private int fanButtonId(String btnName) {
        // Fan-on is returned both for a null or empty name and for any name the switch does not
        // list.
        int btnId = R.id.fan_on_button;
        if (FileUtils.isNullOrEmpty(btnName)) return btnId;
        switch (btnName) {
            case "FAN AUTO":
                btnId = R.id.fan_auto_button;
                break;
            case "FAN CIRCULATE":
                btnId = R.id.fan_circulate_button;
                break;
            case "FAN ON":
                btnId = R.id.fan_on_button;
                break;
        }
        return btnId;
    }

    private int modeButtonId(String btnName) {
        // Mode-off is returned both for a null or empty name and for any name the switch does not
        // list.
        int btnId = R.id.mode_off_button;
        if (FileUtils.isNullOrEmpty(btnName)) return btnId;
        switch (btnName) {
            case "AUTO":
                btnId = R.id.mode_auto_button;
                break;
            case "COOL":
                btnId = R.id.mode_cool_button;
                break;
            case "HEAT":
                btnId = R.id.mode_heat_button;
                break;
            case "OFF":
                btnId = R.id.mode_off_button;
                break;
        }
        return btnId;
    }
}
