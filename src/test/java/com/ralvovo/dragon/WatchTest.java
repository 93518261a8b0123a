package com.ralvovo.dragon;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.wearable.WearableLink;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.wearable.service.WearDataLayerListenerService;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerView;
import com.ralvovo.dragon.widget.MenuItem2;
import com.ralvovo.wwalarmdragon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchTest extends CloudTest {

	static <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> p) {
		if (type.isInstance(v) && p.test(type.cast(v))) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, p);
				if (t != null) return t;
			}
		return null;
	}

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		signIn();
		WearableLink.get().pairNode("watch", "Watch");
		Robolectric.buildService(WearDataLayerListenerService.class).create();
		BoxLogger.getInstance("DragonWearActivity", 3).setEnabled(true);
		BoxLogger.getInstance("WearableCore", 3).setEnabled(true);
		DragonWearActivity watch = Robolectric.buildActivity(DragonWearActivity.class).setup().get();
		View root = watch.getWindow().getDecorView();
		await("watch home", () -> { LayerView s = find(root, LayerView.class, x -> true); return s != null && s.isShown() && s.getShownLayer() == LayerId.HOME; }, 25000);
		MenuItem2 arm = find(root, MenuItem2.class, m -> m.getItemId() == LayerId.ARM);
		System.out.println("ARMSTATE " + arm.getState());
		arm.performClick();
		await("arm layer", () -> find(root, LayerView.class, x -> true).getShownLayer() == LayerId.ARM, 10000);
		await("arm buttons", () -> watch.findViewById(R.id.armButtonArmed).hasOnClickListeners(), 10000);
		server.clearRequests();
		android.app.Dialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("BEFORE " + (before == null ? null : org.robolectric.Shadows.shadowOf((android.app.AlertDialog) before).getMessage()));
		watch.findViewById(R.id.armButtonArmed).performClick();
		await("passcode dialog on the phone", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		find(d.getWindow().getDecorView(), android.widget.EditText.class, x -> true).setText("1234");
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		try {
			await("armed", () -> false, 10000);
		} catch (AssertionError e) {
			System.out.println("TIMEOUT");
		}
		System.out.println("ARMSTATE " + arm.getState());
		System.out.println("REQS " + server.getRequestNames());
		System.out.println("DIALOG " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
	}
}
