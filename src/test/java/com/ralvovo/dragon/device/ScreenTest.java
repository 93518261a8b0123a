package com.ralvovo.dragon.device;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.wwalarmdragon.R;

/** Tests on the main screen's drawer and tiles, and lookups of what a screen shows. */
public abstract class ScreenTest extends CloudTest {

	/** Signs in and waits for the gateway list. */
	protected OGFamilyAppActivity home() {
		return signedIn();
	}

	/** Taps row i of a list. */
	protected static void row(AdapterView<?> list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** Picks row i of a one-setting picker (a SingleSelectActivity). */
	protected static void pick(Activity picker, int i) {
		row(picker.findViewById(R.id.single_select_list), i);
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void confirm() {
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The value a setting has in the stand-in server's state. */
	protected String setting(long uid, String group, String key) {
		return server.getHome().node(String.valueOf(uid)).setting(group, key, null);
	}

	/** Waits for the app's first request of that group at the stand-in server. */
	protected com.ralvovo.standin.Frame awaitRequest(String group) {
		await(group, () -> !server.getRequests(group).isEmpty(), 3000);
		return server.getRequests(group).get(0);
	}

	/** Waits until the server holds that setting. */
	protected void awaitSetting(long uid, String group, String key, String value) {
		await(group + " " + key + "=" + value, () -> value.equals(setting(uid, group, key)), 5000);
	}

	/** The first view of that class under root. */
	protected static <V extends View> V first(View root, Class<V> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = first(((ViewGroup) root).getChildAt(i), type);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The shown text view under root whose text is that. */
	protected static TextView text(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText()) && root.isShown())
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView v = text(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	protected static TextView text(Activity a, CharSequence text) {
		return text(a.getWindow().getDecorView(), text);
	}

	/** Clicks the shown view with that text, or its nearest clickable parent. */
	protected static void click(Activity a, CharSequence label) {
		View v = text(a, label);
		if (v == null)
			throw new AssertionError("no '" + label + "' on " + a.getClass().getSimpleName());
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	/** The next Intent the app started with this action (a chooser, a browser: not screens of the app). */
	protected static android.content.Intent startedAction(String action, long millis) {
		android.content.Intent[] next = new android.content.Intent[1];
		await(action, () -> {
			while ((next[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (action.equals(next[0].getAction()))
					return true;
			return false;
		}, millis);
		return next[0];
	}

	/** Runs the main looper for a while. */
	protected static void idle(long millis) {
		try {
			await("", () -> false, millis);
		} catch (AssertionError e) {
			// the time is up
		}
	}
}
