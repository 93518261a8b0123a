/*
 * Adapts the temperature screen to a sensor that also reports humidity: it hides the trio layout,
 * shows a humidity field, reads setpoints from loTemp and hiTemp, sends no policy value and turns
 * sensor mode on. After an unblocked update click it saves the display unit for the sensor id.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.Locale;

public class OGZwaveHTSensorSettingActivity extends BaseTemperatureSettingActivity {
    private TextView humidityText;

    @Override
    protected String getHeatValue(SensorInfo sensor) {
        // The lower setpoint lives in loTemp, which sendSetpoints writes back with setLoTemp.
        return sensor.getLoTemp();
    }

    @Override
    protected String getCoolValue(SensorInfo sensor) {
        return sensor.getHiTemp();
    }

    @Override
    protected String getPolicyValue(SensorInfo sensor) {
        return null;
    }

    @Override
    protected boolean isSensorModeEnabled() {
        return true;
    }

    /**
     * Celsius spans -30 to 95 and Fahrenheit -22 to 203; indices 2 and 3 repeat the max and min,
     * so non-trio setpoint limits are the arc's ends.
     */
    @Override
    protected int[] getSeekArcRange() {
        int[] range = {0, 0, 0, 0};

        range[0] = isCelsiusMode() ? -30 : -22;
        range[1] = isCelsiusMode() ? 95 : 203;
        range[2] = isCelsiusMode() ? range[1] : range[1];
        range[3] = isCelsiusMode() ? range[0] : range[0];

        return range;
    }

    /**
     * When the base returns early for a missing sensor, the format call throws and is caught,
     * leaving "--".
     */
    @Override
    protected void refreshDisplay() {
        super.refreshDisplay();

        String humidity = "--";
        try {
            humidity = String.format(Locale.getDefault(), getString(R.string.percentage), sensor.getDegreeUnit());
        } catch (Exception e) {
            // keep the placeholder when the value cannot be formatted
        }
        humidityText.setText(humidity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLeftTitleText().setText(getString(R.string.temperature_below));
        getRightTitleText().setText(getString(R.string.temperature_above));

        findViewById(R.id.trio_sensor_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.humidity_layout).setVisibility(View.VISIBLE);
        humidityText = findViewById(R.id.humidity);
    }

    /**
     * Saves the unit whenever the base did not block the click, even if sendSetpoints rejected the
     * values.
     */
    @Override
    public boolean onUpdateClick(View v) {
        if (!super.onUpdateClick(v)) return false;

        saveUnitPreference(sensor.getSensorId());
        return true;
    }
}
