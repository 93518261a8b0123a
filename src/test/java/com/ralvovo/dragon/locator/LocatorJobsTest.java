package com.ralvovo.dragon.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocatorJobsTest extends CloudTest {

	static void dump(View v, String ind) {
		String id = "";
		try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.isShown() ? "" : " (hidden)") + " " + v.getWidth() + "x" + v.getHeight() + (v.isEnabled() ? "" : " disabled"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	/** The GPS tile's page, and the map screen its locator row leads to. */
	private OGGoogleMapViewActivity openLocator() {
		tile(signedIn(), R.string.gps);
		OGLRGLocatorActivity locator = follow(OGLRGLocatorActivity.class, 5000);
		View pager = locator.findViewById(R.id.locatorPager);
		View[] row = new View[1];
		await("the locator on its gateway's page", () -> (row[0] = listRow(pager, "Grandpa's Locator")) != null, 5000);
		row[0].findViewById(R.id.disclosure_item_layout).performClick();
		// The row opens the map only where Google Play services are installed, which Robolectric has not:
		// the map screen is opened with the extras the row gives it.
		assertTrue(com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(locator) != com.google.android.gms.common.ConnectionResult.SUCCESS);
		android.content.Intent map = new android.content.Intent(locator, OGGoogleMapViewActivity.class)
				.putExtra("OPU_UID", "20001").putExtra("SENSOR_UID", "40007");
		return org.robolectric.Robolectric.buildActivity(OGGoogleMapViewActivity.class, map).setup().get();
	}

	@Test
	public void locatorMapTakesTheLocatorsPosition() {
		Home.Sensor locator = server.getHome().sensor("40007");
		OGGoogleMapViewActivity map = openLocator();
		// The map itself (play-services-maps) cannot draw under Robolectric; the screen keeps the position it shows.
		await("the locator's position", () -> map.getCurrentLocation().getLatitude() == 40.7128, 5000);
		assertEquals(-74.0060, map.getCurrentLocation().getLongitude(), 1e-9);
		locator.settings("LOCATION").put("LATITUDE", "40.7306");
		locator.settings("LOCATION").put("LONGITUDE", "-73.9866");
		barItem(map, 0);
		await("the new position on refresh", () -> map.getCurrentLocation().getLatitude() == 40.7306, 5000);
	}

	@Test
	public void geofenceListRenamesAFenceAndAddsOneThroughThePicker() {
		Home home = server.getHome();
		OGGoogleMapViewActivity map = openLocator();
		await("the locator's position", () -> map.getCurrentLocation().getLatitude() == 40.7128, 5000);
		map.findViewById(R.id.geofence).performClick();
		com.ralvovo.dragon.locator.geofence.OGGeofenceListActivity list = follow(com.ralvovo.dragon.locator.geofence.OGGeofenceListActivity.class, 5000);
		androidx.recyclerview.widget.RecyclerView fences = list.findViewById(R.id.schedule_detail_layout_parent_view);
		await("the fence", () -> fences.getChildCount() == 1, 5000);
		View fence = fences.getChildAt(0);
		assertEquals("1 Main Street", ((TextView) fence.findViewById(R.id.geofence_item_location_content)).getText().toString());

		fence.findViewById(R.id.geofence_item_name_layout).performClick();
		com.ralvovo.dragon.locator.geofence.OGGeofenceSaveActivity name = follow(com.ralvovo.dragon.locator.geofence.OGGeofenceSaveActivity.class, 5000);
		((android.widget.EditText) name.findViewById(R.id.edit_name)).setText("Grandpa's home");
		barItem(name, 0);
		returnTo(list, name);
		await("the new name at the server", () -> "Grandpa's home".equals(home.geofences.get(0).name), 5000);
		await("and in the list", () -> "Grandpa's home".contentEquals(((TextView) fences.getChildAt(0).findViewById(R.id.geofence_item_name_content)).getText()), 5000);

		barItem(list, 0);
		com.ralvovo.dragon.locator.geofence_picker.OGGeofenceMapPickerActivity picker = follow(com.ralvovo.dragon.locator.geofence_picker.OGGeofenceMapPickerActivity.class, 5000);
		com.ralvovo.dragon.locator.geofence.GeofenceElement added = picker.getIntent().getParcelableExtra("KEY_GEOFENCE_ELEMENT");
		assertEquals(40.7128, added.getLocation().getLatitude(), 1e-9);
		picker.findViewById(R.id.on_entry_radio_button).performClick();
		picker.onBackPressed();
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aSeventhGeofenceIsRefused() {
		Home home = server.getHome();
		for (int i = 0; i < 5; i++) {
			Home.Geofence f = new Home.Geofence();
			f.id = home.nextId();
			f.opuUid = 20001;
			f.sensorUid = 40007;
			f.name = "Fence " + i;
			f.address = "";
			f.lat = "40.71" + i;
			f.lon = "-74.00";
			f.radius = "100";
			f.eventType = "0";
			home.geofences.add(f);
		}
		OGGoogleMapViewActivity map = openLocator();
		map.findViewById(R.id.geofence).performClick();
		com.ralvovo.dragon.locator.geofence.OGGeofenceListActivity list = follow(com.ralvovo.dragon.locator.geofence.OGGeofenceListActivity.class, 5000);
		androidx.recyclerview.widget.RecyclerView fences = list.findViewById(R.id.schedule_detail_layout_parent_view);
		await("the six fences", () -> fences.getAdapter().getItemCount() == 6, 5000);
		barItem(list, 0);
		dialogSaying(list.getString(R.string.exceed_geofence_warning), 3000);
		assertEquals(6, fences.getAdapter().getItemCount());
	}
}
