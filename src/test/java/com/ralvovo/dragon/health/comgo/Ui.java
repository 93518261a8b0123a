package com.ralvovo.dragon.health.comgo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the part's tests do on screens: find shown text, tap it, run the main looper's clock, reach list rows. */
public final class Ui {
	private Ui() {
	}

	/** Runs the main looper on its own clock (50 ms steps, a little real time for the network) until the condition holds. */
	public static void runFor(String what, BooleanSupplier condition, long virtualMillis) {
		for (long t = 0; !condition.getAsBoolean(); t += 50) {
			if (t > virtualMillis)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The row at this position of the list, scrolled into view. */
	public static View row(RecyclerView list, int position) {
		list.scrollToPosition(position);
		runFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	public static boolean showing(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the shown view with this text, or the nearest clickable view around it. */
	public static void tap(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, v);
		for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			View target = clickable(at);
			if (target != null) {
				target.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("nothing clickable around " + text);
	}

	public static View clickable(View v) {
		if (v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((ViewGroup) v).getChildAt(i));
				if (c != null)
					return c;
			}
		return null;
	}

	public static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown() && v.getHeight() > 0)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
