/*
 * Shows a popup list of a device's sensors above the clicked view. Each click requests fresh data
 * for every standard sensor, replaces the list adapter and measures the list so showAbove can
 * place the popup. pauseAdapter and resumeAdapter let the owner unregister and re-register the
 * current adapter.
 */
package com.ralvovo.dragon.adapter.arm;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.adapter.SensorVideoAdapter;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.SensorDataManager;

import java.util.ArrayList;

public class SwitchPopup implements View.OnClickListener {
	private String deviceId;
	private Activity activity;
	/**
	 * Height of all list rows and dividers, set in onClick and read by showAbove to work out the
	 * popup's vertical offset.
	 */
	private int listHeight;
	private SensorVideoAdapter adapter;

	public SwitchPopup(Activity act, String deviceId) {
		activity = act;
		this.deviceId = deviceId;
	}

	/**
	 * Does nothing until the first click has created an adapter.
	 */
	public void pauseAdapter() {
		if (adapter != null) {
			adapter.unregister();
		}
	}

	public void resumeAdapter() {
		if (adapter != null) {
			adapter.register();
		}
	}

	@Override
	public void onClick(View v) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		final PopupWindow popWindow;
		View popupView = inflater.inflate(R.layout.popup_switch, null);
		ListView list = (ListView) popupView.findViewById(R.id.switchList);
		Button btn = (Button) popupView.findViewById(R.id.popupCancel);
		ArrayList<Object> list_objects = SensorDataManager.getInstance().getSensorsOf(deviceId);
		// A data request goes out for each standard SensorInfo entry; entries of other types are
		// shown but not requested.
		for (Object obj : list_objects) {
			if (obj instanceof SensorInfo) {
				SensorInfo sinfo = (SensorInfo) obj;
				if (sinfo.isStandardDevice()) {
					DeviceCommandSender.getInstance().getSensorDataCtrl(deviceId, sinfo.getSensorId());
				}
			}
		}
		// The old adapter is unregistered before it is replaced, so that only one adapter per
		// popup stays registered.
		if (adapter != null) {
			adapter.unregister();
		}
		adapter = new SensorVideoAdapter(activity, deviceId, list_objects);
		adapter.register();
		list.setAdapter(adapter);
		// Must come after setAdapter, because measureListHeight reads the adapter back from the
		// list and returns 0 without one.
		listHeight = measureListHeight(list);
		popWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popWindow.setOutsideTouchable(false);

		// This transparent background is replaced by a semi-transparent white one in showAbove,
		// before the popup is shown.
		popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		showAbove(v, popupView, popWindow);

	}

	private void showAbove(View v, View popupView, final PopupWindow popWindow) {
		Button btn = (Button) popupView.findViewById(R.id.popupCancel);
		int[] location = new int[2];
		// 获取在整个屏幕内的绝对坐标，注意这个值是要从屏幕顶端算起，也就是包括了通知栏的高度
		v.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
		// 获取自身的长宽高
		float padding = activity.getResources().getDimension(R.dimen.video_control_layout_padding);
		btn.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The popup's top is placed one padding above the view. For example, a view top at 800 px,
		// a button of 60 px, a list of 340 px and a padding of 16 give 800 - 400 - 16 = 384.
		int popupHeight = btn.getMeasuredHeight() + listHeight;

		// 计算在按钮上方显示需要设置的偏移量
		int yPos = rect.top - popupHeight - (int) padding;

		// 设置半透明白色背景
		ColorDrawable dw = new ColorDrawable(0xffffffff);
		dw.setAlpha(188);
		popWindow.setBackgroundDrawable(dw);
		// 设置进出动画
		popWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
		// The y offset is measured from the top of the window, and the view only supplies the
		// window token.
		popWindow.showAtLocation(v, Gravity.TOP, 0, yPos);
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// Closing the popup over the video screen in landscape switches immersive mode
				// back on.
				if (activity instanceof OGVideoActivity) {
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						DragonUiHelper.setImmersiveMode(activity);
					}
				}
			}
		});
	}

	private int measureListHeight(ListView v) {
		SensorVideoAdapter adapter = (SensorVideoAdapter) v.getAdapter();
		if (adapter == null) {
			return 0;
		}

		final int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View view = adapter.getView(i, null, v);
			// Measuring with 0 specs gives each row its unconstrained natural height.
			view.measure(0, 0);
			totalHeight += view.getMeasuredHeight();
		}
		// Dividers sit only between rows, so there are count - 1 of them. For example, three 50 px
		// rows and a 2 px divider give 150 + 4 = 154. An empty list gives 0.
		return totalHeight + v.getDividerHeight() * Math.max(count - 1, 0);
	}
}
