package com.ralvovo.dragon.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.dragon.device.ScreenTest;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's energy and health tiles: temperature pager and dials, thermostat, pill dispenser, heart-rate data. */
@RunWith(RobolectricTestRunner.class)
public class HealthAndTemperatureTest extends ScreenTest {

	@Test
	public void thermostatDialSetsItsPointsModeAndFan() {
		Home home = server.getHome();
		Home.Sensor thermostat = home.sensor(40050, "Hall Thermostat", "5700", "Thermostat", "50");
		home.gateway(20001).sensors.add(thermostat);
		OGFamilyAppActivity main = home();
		tile(main, R.string.energy);
		OGTemperatureActivity pager = follow(OGTemperatureActivity.class, 3000);
		await("the thermostat's row", () -> text(pager, "Hall Thermostat") != null, 3000);
		click(pager, "Hall Thermostat");
		OGNetXThermostatSettingsActivity dial = follow(OGNetXThermostatSettingsActivity.class, 3000);
		await("the room's degrees", () -> "72".contentEquals(((TextView) dial.findViewById(R.id.temperature_degrees)).getText()), 3000);
		assertTrue(((RadioButton) dial.findViewById(R.id.mode_auto_button)).isChecked());

		SeekArc arc = dial.findViewById(R.id.seekArc);
		// (the dial's upper thumb is the cooling point, its lower one the heating point)
		arc.setHeatRestriction(80);
		arc.setCoolRestriction(64);
		dial.findViewById(R.id.mode_cool_button).performClick();
		dial.findViewById(R.id.update_button).performClick();
		await("the new points at the thermostat", () -> "80".equals(thermostat.setting("CTRL", "COOL_DEGREE", ""))
				&& "64".equals(thermostat.setting("CTRL", "HEAT_DEGREE", "")), 3000);
		assertEquals("COOL", thermostat.setting("CTRL", "MODE", ""));
		assertEquals("FAN AUTO", thermostat.setting("CTRL", "FAN", ""));
	}
}
