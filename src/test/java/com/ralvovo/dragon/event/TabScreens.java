package com.ralvovo.dragon.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The videogram screen is a TabActivity whose tabs are activities. Robolectric's own shadows keep
 * tab specs without adding their indicators or starting their activities; these let the real
 * TabHost and TabActivity run, and start each tab's activity inside its parent as the platform's
 * LocalActivityManager does.
 */
public final class TabScreens {

	private TabScreens() {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		private Activity parent;
		private final Map<String, ActivityController<Activity>> started = new LinkedHashMap<>();
		private String current;
		private boolean resumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		/** A tab's activity, started (again when its intent changed or clears the top) inside the parent. */
		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<Activity> screen = started.get(id);
			if (screen == null || !intent.filterEquals(screen.getIntent()) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				if (screen != null)
					screen.pause().stop().destroy();
				screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				shadowOf(screen.get()).setParent(parent);
				// created at once; started and resumed with the parent (at once when it is resumed)
				screen.create();
				started.put(id, screen);
			} else if (!id.equals(current)) {
				screen.newIntent(intent);
			}
			if (resumed && current != null && !current.equals(id))
				started.get(current).pause();
			current = id;
			if (resumed)
				bringUp(screen);
			return screen.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : started.get(current).get();
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		private static void bringUp(ActivityController<Activity> screen) {
			try {
				screen.start().postCreate(null).resume(); // shown in the parent's tab, not a window of its own
			} catch (RuntimeException e) {
				screen.resume(); // started before: only resumed again
			}
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null)
				bringUp(started.get(current));
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null)
				started.get(current).pause();
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null)
				started.get(current).stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<Activity> screen : started.values())
				screen.pause().stop().destroy();
			started.clear();
		}
	}
}
