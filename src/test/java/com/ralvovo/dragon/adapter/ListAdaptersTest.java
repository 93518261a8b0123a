package com.ralvovo.dragon.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.OGNetworkLogActivity;
import com.ralvovo.dragon.OGNetworkTestActivity;
import com.ralvovo.model.DrawerItem;
import com.ralvovo.dragon.temperature.OGTemperatureActivity;
import com.ralvovo.standin.Frame;
import com.ralvovo.standin.Home;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lists of the tiles' screens: what each row shows and what a tap sends or opens. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest extends ScreenTest {

	@Test
	public void energyRowsSwitchTheSwitchesAndDimTheDimmers() {
		OGTemperatureActivity energy = tile(R.string.energy, OGTemperatureActivity.class);
		await("the plug's row", () -> text(energy, "Lamp Plug") != null, 3000);
		View plug = row(text(energy, "Lamp Plug"));
		assertTrue(((ToggleButton) plug.findViewById(R.id.switchBtn1)).isChecked());
		assertFalse(shown(plug.findViewById(R.id.switchBtn2)));
		plug.findViewById(R.id.switchBtn1).performClick();
		Frame off = sent("SENSORDATACTRL");
		assertEquals("40003", off.get("SENSOR_UID"));
		await("the plug off", () -> !server.getHome().sensor("40003").on, 5000);

		SeekBar dimmer = row(text(energy, "Ceiling Light")).findViewById(R.id.dimmerSeekBar);
		server.clearRequests();
		dimmer.setProgress(40);
		shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
		Frame dim = sent("SENSORDATACTRL");
		assertEquals("40004", dim.get("SENSOR_UID"));
		assertEquals("40", dim.get("CTRLVALUE"));

		server.setOnline(40004, false);
		await("the dimmer greyed", () -> {
			TextView name = text(energy, "Ceiling Light");
			return name != null && !row(name).findViewById(R.id.dimmerSeekBar).isEnabled();
		}, 5000);
	}

	@Test
	public void speedTestListPicksAGatewayAndShowsItsTimings() {
		OGNetworkTestActivity test = drawer(R.string.network_speed_test, OGNetworkTestActivity.class);
		ListView agents = test.findViewById(R.id.agentListView);
		assertEquals(3, agents.getAdapter().getCount());
		CheckedTextView gateway = (CheckedTextView) agents.getAdapter().getView(0, null, agents);
		assertEquals("Home", gateway.getText().toString());
		assertTrue(gateway.isEnabled());
		assertEquals("Front Porch", ((TextView) agents.getAdapter().getView(2, null, agents)).getText().toString());

		agents.performItemClick(agents.getChildAt(0), 0, 0);
		test.findViewById(R.id.test_button).performClick();
		assertFalse(agents.getAdapter().isEnabled(1));
		await("the test completed", () -> test.getString(R.string.test_completed).contentEquals(((TextView) test.findViewById(R.id.wait_text)).getText()), 15000);
		// the test ends with the relay's upload reports and link; the pings' answers (TEST_PING) come on their own
		await("the ping's time", () -> ((TextView) test.findViewById(R.id.ping_result_text)).getText().length() > 0, 5000);
		assertTrue(((TextView) test.findViewById(R.id.upload_result_text)).getText().length() > 0);
		assertTrue(agents.getAdapter().isEnabled(1));

		// the sign-in's own timings, as the network log shows them: each step, then the last ten rounds
		ListView menu = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i) instanceof DrawerItem && "NetworkLog".equals(((DrawerItem) menu.getAdapter().getItem(i)).label))
				menu.performItemClick(null, i, i);
		TextView logView = follow(OGNetworkLogActivity.class, 3000).findViewById(R.id.editText);
		String log = logView.getText().toString();
		// the values are wall-clock milliseconds (a round still open reads negative): only the layout is checked
		assertTrue(log, log.matches("\ndnsresolve\t\tN\ngooglednsresolve\t\tN\nsocket\t\tN\nping\t\tN\nconnect\t\tN\nipdlist\t\tN\nsp\t\tN\n(\tN){10}"
				.replace("N", "-?\\d+")));
		// the open screen shows the log again when the next keep-alive round (every 20 s) ends
		logView.setText("");
		await("the log shown again after a keep-alive round", () -> logView.getText().length() > 0, 25000);
	}

	@Test
	public void userAndContactRowsOpenTheUserAndCallTheContact() {
		com.ralvovo.dragon.account.OGUsersActivity users = tile(R.string.users, com.ralvovo.dragon.account.OGUsersActivity.class);
		await("the member and the contact", () -> text(users, "Bob Jones") != null && find(users.getWindow().getDecorView(), TextView.class,
				v -> v.isShown() && v.getText().toString().startsWith("Alice")) != null, 5000);
		View bob = row(text(users, "Bob Jones"));
		assertTrue(shown(bob.findViewById(R.id.call_icon)));
		bob.findViewById(R.id.call_icon).performClick();
		android.content.Intent dial = shadowOf(users).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+5550199", dial.getDataString());

		row(find(users.getWindow().getDecorView(), TextView.class, v -> v.isShown() && v.getText().toString().startsWith("Alice"))).performClick();
		com.ralvovo.dragon.account.OGAuthorizedModifyUsersActivity alice = follow(com.ralvovo.dragon.account.OGAuthorizedModifyUsersActivity.class, 3000);
		assertEquals("1", alice.getIntent().getStringExtra("FLAG"));
		assertEquals("20001", alice.getIntent().getStringExtra("OPU_UID"));
	}
}
