package com.ralvovo.dragon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.ralvovo.standin.CloudServer;
import com.ralvovo.wwalarmdragon.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import app.control.MessageSender;

/**
 * Base of the tests that run the app against the stand-in cloud server: a server on a free loopback port per test,
 * the app's server settings pointed at it, the main looper run while waiting for the app's answers.
 */
public abstract class CloudTest {
	protected static final String USER = "5550100", PASSWORD = "demo1234";

	protected CloudServer server;

	@Before
	public void startServer() throws Exception {
		server = new CloudServer(0).start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("c4miserver", server.getAddress()).putString("c4mislave", server.getAddress())
				.putString("c4missl", "0").putString("c4miweb", server.getWebUrl())
				.putString("c4mi_webstore", server.getWebUrl()).commit();
	}

	@After
	public void stopServer() {
		MessageSender.getInstance().disconnect2();
		server.close();
	}

	/** Runs the main looper until the condition holds; fails after the time. */
	protected static void await(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next Activity the app started, built and brought up as Android would. */
	protected static <T extends Activity> T follow(Class<T> expected, long millis) {
		Intent[] next = new Intent[1];
		await("start of " + expected.getSimpleName(), () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		if (!expected.getName().equals(next[0].getComponent().getClassName()))
			throw new AssertionError("started " + next[0].getComponent().getClassName() + ", not " + expected.getName());
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/** Types the user name and password into the login screen and presses Sign in. */
	protected static void typeAndSignIn(OGLoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.unameEdit)).setText(user);
		((EditText) login.findViewById(R.id.pwdEdit)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Signs in through the login screen and returns the main screen it opens. */
	protected OGFamilyAppActivity signIn() {
		ActivityController<OGLoginActivity> login = Robolectric.buildActivity(OGLoginActivity.class).setup();
		typeAndSignIn(login.get(), USER, PASSWORD);
		return follow(OGFamilyAppActivity.class, 15000);
	}

	/** Presses the main screen's tile with this title. */
	protected static void tile(OGFamilyAppActivity main, int title) {
		android.widget.ListAdapter tiles = ((android.widget.AbsListView) main.findViewById(R.id.grid_view)).getAdapter();
		for (int i = 0; i < tiles.getCount(); i++) {
			View tile = tiles.getView(i, null, main.findViewById(R.id.grid_view));
			if (main.getString(title).contentEquals(((android.widget.TextView) tile.findViewById(R.id.grid_item_title)).getText())) {
				tile.findViewById(R.id.grid_item_layout).performClick();
				return;
			}
		}
		throw new AssertionError("no tile " + main.getString(title));
	}

	/** Picks the drawer's item with this title. */
	protected static void drawer(OGFamilyAppActivity main, int title) {
		android.widget.ListView list = main.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof com.ralvovo.model.DrawerItem && main.getString(title).equals(((com.ralvovo.model.DrawerItem) item).label)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no drawer item " + main.getString(title));
	}

	/** Presses the action bar's item (-1: its home button). */
	protected static void barItem(Activity activity, int index) {
		com.ralvovo.dragon.actionbar.ActionBar bar = activity.findViewById(R.id.action_bar);
		(index == -1 ? bar.getmHomeButton() : bar.getItem(index).getView().findViewById(R.id.gd_action_bar_item)).performClick();
	}

	/** Hands the result the finished Activity set back to the one that started it for a result. */
	protected static void returnTo(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	protected static boolean shown(View view) {
		return view != null && view.isShown();
	}
}
