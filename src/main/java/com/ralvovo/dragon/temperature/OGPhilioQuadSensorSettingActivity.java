/*
 * Drives the setpoint screen for a sensor with contact and motion toggles plus an illumination
 * reading. The low and high temperature fields supply the two arc ends, and the toggles are kept
 * in a bit mask: refreshDisplay reads the sensor's enable code and sets each toggle from its bit,
 * while getPolicyValue ORs the checked toggles back into a decimal string. A successful update
 * also saves the unit preference under the sensor id.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.Locale;

public class OGPhilioQuadSensorSettingActivity extends BaseTemperatureSettingActivity {
    /**
     * One bit per toggle by index: index 0 is contact with bit 1, index 1 is motion with bit 2.
     */
    private int[] sensorFlags;
    private ToggleButton motionToggle;
    private ToggleButton contactToggle;

    // Illumination
    private TextView illuminationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLeftTitleText().setText(getString(R.string.temperature_below));
        getRightTitleText().setText(getString(R.string.temperature_above));

        // init sensor mode related values
        sensorFlags = new int[]{1, 2};

        LinearLayout trioSensorLayout = (LinearLayout) findViewById(R.id.trio_sensor_layout);
        trioSensorLayout.setVisibility(View.VISIBLE);

        // init mode related values
        contactToggle = (ToggleButton) findViewById(R.id.enable_contact_sensor_toggle);
        motionToggle = (ToggleButton) findViewById(R.id.enable_motion_sensor_toggle);

        // Illumination
        View illuminationLayout = findViewById(R.id.illumination_layout);
        illuminationLayout.setVisibility(View.VISIBLE);
        illuminationText = (TextView) findViewById(R.id.illumination);
    }

    @Override
    protected boolean isSensorModeEnabled() {
        return true;
    }

    @Override
    protected String getHeatValue(SensorInfo sensor) {
        return sensor.getLoTemp();
    }

    @Override
    protected String getCoolValue(SensorInfo sensor) {
        return sensor.getHiTemp();
    }

    @Override
    protected int[] getSeekArcRange() {
        // Returns min, max, then two more arc values: -30, 95, 95, -30 in Celsius or -22, 203,
        // 203, -22 in Fahrenheit; -22 F is -30 C and 203 F is 95 C.
        int minCelsiusValue = isCelsiusMode() ? -30 : -22;
        int maxCelsiusValue = isCelsiusMode() ? 95 : 203;
        int maxFahrenheitValue = !isCelsiusMode() ? 203 : 95;
        int minFahrenheitValue = !isCelsiusMode() ? -22 : -30;
        return new int[]{minCelsiusValue, maxCelsiusValue, maxFahrenheitValue, minFahrenheitValue};
    }

    @Override
    protected void refreshDisplay() {
        super.refreshDisplay();
        // Illumination
        String illuminationPercentage = "-- %";
        // Illumination must parse as a whole number; a null or non-numeric value, or any other
        // failure, leaves the text as "-- %".
        try {
            String illuminationFormat = getString(R.string.percentage);
            int illumination = Integer.valueOf(sensor.getIllumination());
            illuminationPercentage = String.format(Locale.getDefault(), illuminationFormat, illumination);
        } catch (Exception e) {
            // do nothing
        }
        illuminationText.setText(illuminationPercentage);

        // -1 marks the case where there is no usable enable code: no sensor, no current
        // temperature, or a blank or non-numeric code all return here and leave both toggles as
        // they were.
        int mode = -1;
        if (this.sensor != null && this.sensor.getCurrentTemp() != null
                && FileUtils.hasText(this.sensor.getEnableCode())) {
            try {
                mode = Integer.valueOf(this.sensor.getEnableCode());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (mode == -1)
            return;

        // E.g. an enable code of "3" checks both toggles, "2" checks only motion and "0" unchecks
        // both.
        for (int i = 0; i < sensorFlags.length; i++) {
            boolean active = (sensorFlags[i] & mode) != 0;
            if (i == 0) { // contact sensor
                contactToggle.setChecked(active);
            } else if (i == 1) { // motion sensor
                motionToggle.setChecked(active);
            }
        }
    }

    @Override
    protected String getPolicyValue(SensorInfo sensor) {
        // Contact checked alone gives "1" and both checked give "3"; the sensor argument is not
        // read.
        int curValue = 0;
        for (int i = 0; i < sensorFlags.length; i++) {
            int flag = 0;
            if (i == 0 && contactToggle.isChecked()) { // contact sensor
                flag = sensorFlags[i];
            } else if (i == 1 && motionToggle.isChecked()) { // motion sensor
                flag = sensorFlags[i];
            }
            curValue |= flag;
        }
        return String.valueOf(curValue);
    }

    @Override
    public boolean onUpdateClick(View v) {
        // The unit preference is saved only after the base update reports success.
        boolean complete = super.onUpdateClick(v);
        if (!complete)
            return false;
        saveUnitPreference(sensor.getSensorId());
        return true;
    }
}
