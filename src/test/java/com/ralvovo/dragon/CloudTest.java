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
		pointAtServer();
	}

	/** The app's server settings (a dev build's preferences) point at the stand-in; again after the app cleared them. */
	protected void pointAtServer() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("c4miserver", server.getAddress()).putString("c4mislave", server.getAddress())
				.putString("c4missl", "0").putString("c4miweb", server.getWebUrl())
				.putString("c4mi_webstore", server.getWebUrl()).commit();
	}

	/** The screens the test brought up, closed again after it so they stop observing the app's managers. */
	private static final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

	/**
	 * Each test has a new Application: androidx keeps the view-model factory (and its Application) statically, and
	 * the file provider the roots (the data folder) of the first Application that shared a file.
	 */
	@Before
	public void forgetViewModelFactory() throws ReflectiveOperationException {
		java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
		factory.setAccessible(true);
		factory.set(null, null);
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
	}

	/** The media-start watchdog the video screens bind runs as Android runs it: the binding gets its own binder. */
	@Before
	public void bindServices() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent watchdog = new Intent(app, com.ralvovo.dragon.service.StartMediaTimeoutCheckService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(watchdog, watchdog.getComponent(), Robolectric
				.buildService(com.ralvovo.dragon.service.StartMediaTimeoutCheckService.class, watchdog).create().get().onBind(watchdog));
	}

	@After
	public void stopServer() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = opened.get(i);
			try {
				screen.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or never resumed
			}
		}
		opened.clear();
		// the app goes to the background as at the end of a use: the next test starts it afresh
		OGApplication.getInstance().getSessionManager().onForegroundChanged(false);
		MessageSender.getInstance().tearDownConnection();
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

	/**
	 * The next Activity of this class the app started, built and brought up as Android would. Screens
	 * started meanwhile by others (the main screen's release notes after sign-in) are passed over.
	 */
	protected static <T extends Activity> T follow(Class<T> expected, long millis) {
		Intent next = started(expected, millis);
		if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null)
			throw new AssertionError(expected.getSimpleName() + " is not in the manifest: Android would not start it");
		return bringUp(expected, next);
	}

	/** Builds and brings up a screen for this Intent (null: a plain launch), closed again after the test. */
	protected static <T extends Activity> T bringUp(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** The screen built anew, as Android does when the phone turns. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T recreate(T screen) {
		for (ActivityController<?> controller : opened)
			if (controller.get() == screen)
				return (T) controller.recreate().get();
		throw new AssertionError(screen + " was not brought up by the test");
	}

	/** The Intent of the next Activity of this class the app started, not built (a screen of another part: only that it opens). */
	protected static Intent started(Class<? extends Activity> expected, long millis) {
		Intent[] next = new Intent[1];
		java.util.List<String> others = new java.util.ArrayList<>();
		try {
			await("start of " + expected.getSimpleName(), () -> {
				while ((next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (next[0].getComponent() != null && expected.getName().equals(next[0].getComponent().getClassName()))
						return true;
					others.add(String.valueOf(next[0].getComponent()));
				}
				return false;
			}, millis);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + (others.isEmpty() ? "" : "; started " + others));
		}
		return next[0];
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
		opened.add(login);
		typeAndSignIn(login.get(), USER, PASSWORD);
		return follow(OGFamilyAppActivity.class, 15000);
	}

	/**
	 * Signs in and waits until the app has handled the sign-in's device list: the main screen comes up before the IPDLIST
	 * answer is handled (on a thread of its own), which builds the managers' lists from it (agents, sensors, health devices,
	 * groups, activity map) and at its end asks each gateway's service policy. Screens read those lists as they open.
	 */
	protected OGFamilyAppActivity signedIn() {
		OGFamilyAppActivity main = signIn();
		await("the sign-in's device list", () -> !server.getRequests("GET_SERVICE_POLICY").isEmpty(), 15000);
		return main;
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

	/** The row (as its adapter draws it) that shows this text, in any ListView under the view; null if none. */
	protected static View listRow(View root, String text) {
		if (root instanceof android.widget.ListView && ((android.widget.ListView) root).getAdapter() != null) {
			android.widget.ListView list = (android.widget.ListView) root;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				if (hasText(v, text))
					return v;
			}
		} else if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = listRow(((android.view.ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Whether a TextView under the view shows text containing this. */
	protected static boolean hasText(View v, String text) {
		if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (hasText(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The alert dialog showing this message (other screens may show theirs meanwhile). */
	protected static android.app.AlertDialog dialogSaying(String message, long millis) {
		android.app.AlertDialog[] found = new android.app.AlertDialog[1];
		await("a dialog saying " + message, () -> {
			for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
				if (d instanceof android.app.AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))
					return (found[0] = (android.app.AlertDialog) d) != null;
			return false;
		}, millis);
		return found[0];
	}

	protected static boolean shown(View view) {
		return view != null && view.isShown();
	}
}
