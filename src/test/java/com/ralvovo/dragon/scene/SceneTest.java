package com.ralvovo.dragon.scene;

import static com.ralvovo.dragon.health.comgo.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SceneTest extends CloudTest {

	/** A garage door, a roller and a lamp besides the home's lock and plug, all controllable (function 256). */
	@Before
	public void devicesOfEveryKind() {
		Home home = server.getHome();
		Home.Gateway g = home.gateway(20001);
		g.sensors.add(home.sensor(40011, "Garage", "10802", "Wifi Garage Opener", "11"));
		g.sensors.add(home.sensor(40012, "Blinds", "5300", "Roller", "12"));
		g.sensors.add(home.sensor(40013, "Hue Lamp", "5400", "", "13"));
		for (String uid : new String[] {"40005", "40011", "40012"})
			home.sensor(uid).functionCode = "256";
	}

	@Test
	public void scenesListRunCreateWithEachActionEditAndDelete() {
		OGFamilyAppActivity main = signIn();
		tap(main, main.getString(R.string.scene));
		SceneActivity scenes = follow(SceneActivity.class, 5000);
		View screen = scenes.getWindow().getDecorView();
		await("the scene list", () -> sceneRow(scenes, "Good night") != null, 10_000);

		sceneRow(scenes, "Good night").findViewById(R.id.imageActionScene).performClick();
		await("the scene run", () -> !server.getHome().sensor("40003").on, 5000);

		scenes.findViewById(R.id.action_bar).findViewById(R.id.gd_action_bar_item).performClick();
		await("a new scene", () -> find(screen, "Blinds") != null || deviceRow(scenes, "Blinds") != null, 5000);
		((EditText) scenes.findViewById(R.id.editTextSceneName)).setText("Evening");
		String[][] choices = {{"Home", "Stay"}, {"Living Room", "Off"}, {"Lamp Plug", "On"}, {"Garage", "Close"},
				{"Front Lock", "Unlock"}, {"Blinds", "Close"}, {"Hue Lamp", "Off"}};
		for (String[] c : choices)
			choose(scenes, c[0], c[1]);
		scenes.findViewById(R.id.action_bar).findViewById(R.id.gd_action_bar_item).performClick();
		await("the scene saved", () -> scene("Evening") != null && scene("Evening").steps.size() == 7, 5000);
		Map<String, String> actions = steps(scene("Evening"));
		assertEquals("ARM_STAY", actions.get("20001"));
		assertEquals("TURN_OFF_CAMERA", actions.get("30001"));
		assertEquals("TURN_ON_SWITCH", actions.get("40003"));
		assertEquals("CLOSE_DOOR", actions.get("40011"));
		assertEquals("UNLOCK", actions.get("40005"));
		assertEquals("CLOSE", actions.get("40012"));
		assertEquals("TURN_OFF_HUE", actions.get("40013"));
		await("the list again", () -> sceneRow(scenes, "Evening") != null, 5000);

		sceneRow(scenes, "Evening").findViewById(R.id.sceneItemLayout).performClick();
		await("the scene's settings", () -> scenes.findViewById(R.id.editTextSceneName) != null
				&& "Evening".equals(((EditText) scenes.findViewById(R.id.editTextSceneName)).getText().toString()), 5000);
		assertTrue(option(deviceRow(scenes, "Front Lock"), "Unlock").isChecked());
		assertTrue(option(deviceRow(scenes, "Home"), "Stay").isChecked());
		((CheckBox) deviceRow(scenes, "Living Room").findViewById(R.id.checkBoxDevice)).performClick();
		((EditText) scenes.findViewById(R.id.editTextSceneName)).setText("Late evening");
		scenes.findViewById(R.id.action_bar).findViewById(R.id.gd_action_bar_item).performClick();
		await("the scene changed with six steps", () -> scene("Late evening") != null && scene("Late evening").steps.size() == 6, 5000);
		assertFalse(steps(scene("Late evening")).containsKey("30001"));

		await("the list again", () -> sceneRow(scenes, "Good night") != null, 5000);
		sceneRow(scenes, "Good night").findViewById(R.id.imageRemove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("the scene removed", () -> scene("Good night") == null, 5000);
		assertEquals(null, sceneRow(scenes, "Good night"));
	}

	Home.Scene scene(String name) {
		for (Home.Scene s : server.getHome().scenes)
			if (name.equals(s.name))
				return s;
		return null;
	}

	@Test
	public void theProductTourListsScenesButMakesNone() {
		OGFamilyAppActivity main = signIn();
		// the grid shows three rows; the Demo tile is in the fourth, below them
		tile(main, R.string.demo);
		AlertDialog toTour = dialogSaying(main.getString(R.string.you_are_about_to_switch_to_free_tour_mode_), 5000);
		toTour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OGFamilyAppActivity tour = follow(OGFamilyAppActivity.class, 5000);
		await("the tour's scene tile", () -> find(tour.getWindow().getDecorView(), tour.getString(R.string.scene)) != null, 15_000);
		tap(tour, tour.getString(R.string.scene));
		SceneActivity scenes = follow(SceneActivity.class, 5000);

		scenes.findViewById(R.id.action_bar).findViewById(R.id.gd_action_bar_item).performClick();
		assertNotNull(dialogSaying(scenes.getString(R.string.not_available_in_product_tour), 2000));
		assertTrue(scenes.findViewById(R.id.editTextSceneName) == null || !scenes.findViewById(R.id.editTextSceneName).isShown());
		tour.findViewById(R.id.public_access_button).performClick();
		await("the tour left", () -> !com.ralvovo.model.ProductTourManager.isTourActive(), 5000);
	}

	static Map<String, String> steps(Home.Scene s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Map<String, String> step : s.steps)
			m.put(step.get("DEVICE_UID"), step.get("ACTION"));
		return m;
	}

	/** Ticks the device in the scene editor and picks its action. */
	static void choose(SceneActivity scenes, String device, String action) {
		View row = deviceRow(scenes, device);
		assertNotNull(device, row);
		((CheckBox) row.findViewById(R.id.checkBoxDevice)).performClick();
		option(row, action).performClick();
	}

	static RadioButton option(View row, String action) {
		RadioGroup group = row.findViewById(R.id.radioGroup);
		for (int i = 0; i < group.getChildCount(); i++)
			if (action.contentEquals(((RadioButton) group.getChildAt(i)).getText()))
				return (RadioButton) group.getChildAt(i);
		throw new AssertionError("no " + action + " option");
	}

	/** The editor's row of this device, scrolled into view. */
	static View deviceRow(SceneActivity scenes, String device) {
		RecyclerView list = scenes.findViewById(R.id.recyclerview);
		if (list == null || list.getAdapter() == null)
			return null;
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = row(list, i);
			TextView name = row.findViewById(R.id.textDeviceName);
			if (name != null && device.contentEquals(name.getText()))
				return row;
		}
		return null;
	}

	/** The list's row of this scene, or null. */
	static View sceneRow(SceneActivity scenes, String scene) {
		View name = find(scenes.getWindow().getDecorView(), scene);
		return name == null || name.getId() != R.id.textSceneName ? null : (View) name.getParent().getParent();
	}
}
