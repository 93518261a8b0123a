package com.ralvovo.dragon.adapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralvovo.dragon.CloudTest;
import com.ralvovo.dragon.OGFamilyAppActivity;
import com.ralvovo.standin.Frame;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Screens: signs in, opens a screen from the main screen's tiles or drawer (through
 * WaterfallGridAdapter's buttons and MenuAdapter's rows) and finds the rows the adapters drew.
 */
public abstract class ScreenTest extends CloudTest {
	protected OGFamilyAppActivity main;

	/** Signs in, waits for the gateway's header page and lets the first-start intro go by. */
	protected OGFamilyAppActivity home() {
		main = signedIn();
		await("the gateway's page", () -> text(main, "Home") != null, 15000);
		follow(com.ralvovo.dragon.OGNewReleaseIntro.class, 5000);
		return main;
	}

	/** Taps the main screen's tile with this title and brings up the screen it starts. */
	protected <T extends Activity> T tile(int title, Class<T> screen) {
		if (main == null)
			home();
		TextView label = text(main, main.getString(title));
		((ViewGroup) label.getParent().getParent()).findViewById(R.id.grid_item_layout).performClick();
		return follow(screen, 5000);
	}

	/** Picks the drawer's item with this label and brings up the screen it starts. */
	protected <T extends Activity> T drawer(int label, Class<T> screen) {
		drawer(main == null ? home() : main, label);
		return follow(screen, 5000);
	}

	/** The screen the app opened from the current one, which is paused and stopped as Android would. */
	protected static <T extends Activity> T next(Activity current, Class<T> screen) {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(current);
		T opened = follow(screen, 5000);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(current);
		return opened;
	}

	/** Lets the live view bind its timeout service and get the binder the service gives, as Android would. */
	protected static void bindTimeoutService() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent bind = new android.content.Intent(app, com.ralvovo.dragon.service.StartMediaTimeoutCheckService.class);
		android.os.IBinder binder = org.robolectric.Robolectric.buildService(com.ralvovo.dragon.service.StartMediaTimeoutCheckService.class, bind)
				.create().get().onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new android.content.ComponentName(app, com.ralvovo.dragon.service.StartMediaTimeoutCheckService.class), binder);
	}

	/** Taps a dialog's button and lets the dialog hand the tap on. */
	protected static void press(android.app.AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last request of this group the server got from the app, waited for. */
	protected Frame sent(String group) {
		List<Frame> all = new ArrayList<>();
		await(group, () -> !(all.addAll(server.getRequests(group)) ? all : all).isEmpty(), 5000);
		return all.get(all.size() - 1);
	}

	protected static TextView text(Activity a, String text) {
		return text(a.getWindow().getDecorView(), text);
	}

	/** The shown TextView (or Button) with exactly this text, or null. */
	protected static TextView text(View root, String text) {
		return find(root, TextView.class, v -> v.isShown() && text.contentEquals(v.getText()));
	}

	protected static <V extends View> V find(View root, Class<V> type, Predicate<V> test) {
		if (type.isInstance(root) && test.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type, test);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The shown views with this id under root, in layout order. */
	protected static List<View> all(View root, int id) {
		List<View> out = new ArrayList<>();
		find(root, View.class, v -> {
			if (v.getId() == id && v.isShown())
				out.add(v);
			return false;
		});
		return out;
	}

	/** The row (the direct child of the list) that holds this view. */
	protected static View row(View inside) {
		View v = inside;
		while (!(v.getParent() instanceof AdapterView) && !(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
			v = (View) v.getParent();
		return v;
	}
}
