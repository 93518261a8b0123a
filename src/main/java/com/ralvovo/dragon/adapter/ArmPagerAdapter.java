/*
 * Builds one ViewPager page per device. Each page has four status images and three mode buttons.
 * instantiateItem inflates the page and picks the visible status image and the highlighted button
 * from the device's schedule, connected and offline state. It then wires the buttons to a
 * PasscodeWheelListener created for that device. Tapping any status image toggles the arm layout
 * through a single expanded flag held by the adapter. getItemPosition returns POSITION_NONE, so
 * every page is rebuilt when the data set changes, for example after setDevices.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.adapter.arm.PasscodeWheelListener;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.arm.OGSleepModeActivity;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class ArmPagerAdapter extends PagerAdapter {
	/**
	 * Device of the page most recently bound, reassigned on detail taps. instantiateItem reads it
	 * while building a page.
	 */
	private Device device;
	/**
	 * One flag for the whole adapter. When true, toggleDetails has hidden the layout.
	 */
	private boolean expanded = false;

	private OGArmActivity activity;
	private ArrayList<Device> devices;

	private LayoutInflater inflater;

	public ArmPagerAdapter(OGArmActivity activity, ArrayList<Device> devices) {
		this.activity = activity;
		this.devices = devices;
		this.inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The chosen button gets the black-corner background with textColor text, and the other two go
	 * transparent with black text; highlightArm and highlightStayMode follow the same pattern.
	 */
	public void highlightDisarm(Button armBtn, Button disArmBtn,
			Button stayModeBtn) {
		armBtn.setBackgroundResource(R.drawable.btn_transparent);
		disArmBtn.setBackgroundResource(R.drawable.btn_black_corner);
		stayModeBtn.setBackgroundResource(R.drawable.btn_transparent);
		armBtn.setTextColor(activity.getResources().getColor(R.color.black));
		disArmBtn.setTextColor(activity.getResources().getColor(
				R.color.textColor));
		stayModeBtn.setTextColor(activity.getResources()
				.getColor(R.color.black));
	}

	/**
	 * A null list gives zero pages.
	 */
	@Override
	public int getCount() {
		if (this.devices != null)
			return devices.size();
		else
			return 0;
	}

	/**
	 * Only swaps the list; pages are redrawn after notifyDataSetChanged, which rebuilds them all
	 * because of POSITION_NONE.
	 */
	public void setDevices(ArrayList<Device> devices) {
		this.devices = devices;
	}

	/**
	 * The key returned by instantiateItem is the page view itself, so it can be removed directly.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void highlightStayMode(Button armBtn, Button disArmBtn,
			Button stayModeBtn) {
		armBtn.setBackgroundResource(R.drawable.btn_transparent);
		disArmBtn.setBackgroundResource(R.drawable.btn_transparent);
		stayModeBtn.setBackgroundResource(R.drawable.btn_black_corner);
		armBtn.setTextColor(activity.getResources().getColor(R.color.black));
		disArmBtn.setTextColor(activity.getResources()
				.getColor(R.color.black));
		stayModeBtn.setTextColor(activity.getResources().getColor(
				R.color.textColor));
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = inflater.inflate(R.layout.arm_pages, container, false);

		ImageView armStatus = (ImageView) view.findViewById(R.id.armStatus);
		ImageView disarmStatus = (ImageView) view
				.findViewById(R.id.disarmStatus);
		ImageView stayModeStatus = (ImageView) view
				.findViewById(R.id.stayModeStatus);
		ImageView offlineStatus = (ImageView) view
				.findViewById(R.id.offlineStatus);

		final LinearLayout armLayout = (LinearLayout) view
				.findViewById(R.id.arm_layout);

		final Button armBtn = (Button) view.findViewById(R.id.armBtn);
		final Button disArmBtn = (Button) view.findViewById(R.id.disArmBtn);
		final Button stayModeBtn = (Button) view.findViewById(R.id.stayModeBtn);

		// Position is final so the click handlers below can look the device up again later.
		device = devices.get(position);
		// Mode taps on this page act on this page's device, independent of later changes to the
		// device field.
		final PasscodeWheelListener lockListener = new PasscodeWheelListener(
				activity, device);

		// All three status images share the same toggle.
		armStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDetails(armLayout);
			}
		});

		disarmStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDetails(armLayout);
			}
		});

		stayModeStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDetails(armLayout);
			}
		});

		// Lock modes: 0 = arm, 2 = disarm, 1 = stay
		armBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlight changes before the mode is passed on, so the buttons reflect the
				// tap right away.
				highlightArm(armBtn, disArmBtn, stayModeBtn);
				lockListener.selectLockMode(0);
			}
		});
		disArmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightDisarm(armBtn, disArmBtn, stayModeBtn);
				lockListener.selectLockMode(2);
			}
		});
		stayModeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				highlightStayMode(armBtn, disArmBtn, stayModeBtn);
				lockListener.selectLockMode(1);
			}
		});

		ImageButton sleepmodeDetailBtn = (ImageButton) view
				.findViewById(R.id.stay_mode_detail_btn);
		sleepmodeDetailBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The device is fetched again by position, because the field may by now hold
				// another page's device. The sleep-mode screen only opens for devices with a
				// schedule, keyed by address under "OPU_UID".
				device = devices.get(position);
				if (device.hasSchedule()) {
					Intent i = new Intent(activity, OGSleepModeActivity.class);
					i.putExtra("OPU_UID", device.getAddress());
					activity.startActivity(i);
				}
			}
		});

		// Exactly one status image becomes visible. No schedule shows offlineStatus; otherwise
		// connected shows armStatus, offline shows stayModeStatus, and anything else shows
		// disarmStatus.
		if (!device.hasSchedule())
			offlineStatus.setVisibility(View.VISIBLE);
		else if (device.isConnected())
			armStatus.setVisibility(View.VISIBLE);
		else if (device.isOffline())
			stayModeStatus.setVisibility(View.VISIBLE);
		else
			disarmStatus.setVisibility(View.VISIBLE);

		// The highlight uses the same connected-then-offline order, whether or not a schedule
		// exists.
		if (device.isConnected())
			highlightArm(armBtn, disArmBtn, stayModeBtn);
		else if (device.isOffline())
			highlightStayMode(armBtn, disArmBtn, stayModeBtn);
		else
			highlightDisarm(armBtn, disArmBtn, stayModeBtn);

		container.addView(view, 0);

		// Without a schedule the mode buttons stop responding, while the status images and the
		// detail button stay clickable.
		setButtonsClickable(device.hasSchedule(), armBtn, disArmBtn,
				stayModeBtn);

		return view;
	}

	public void setButtonsClickable(boolean hasSchedule, Button armBtn,
			Button disArmBtn, Button stayModeBtn) {
		armBtn.setClickable(hasSchedule);
		disArmBtn.setClickable(hasSchedule);
		stayModeBtn.setClickable(hasSchedule);
	}

	public void highlightArm(Button armBtn, Button disArmBtn, Button stayModeBtn) {
		armBtn.setBackgroundResource(R.drawable.btn_black_corner);
		disArmBtn.setBackgroundResource(R.drawable.btn_transparent);
		stayModeBtn.setBackgroundResource(R.drawable.btn_transparent);
		armBtn.setTextColor(activity.getResources().getColor(
				R.color.textColor));
		disArmBtn
				.setTextColor(activity.getResources().getColor(R.color.black));
		stayModeBtn.setTextColor(activity.getResources()
				.getColor(R.color.black));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Flips the shared flag: the first call hides the layout, and the next shows it again.
	 */
	public void toggleDetails(LinearLayout layout) {
		if (!expanded) {
			expanded = true;
			layout.setVisibility(View.GONE);
		} else {
			expanded = false;
			layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// Marks every page as changed, so notifyDataSetChanged destroys and re-instantiates all
		// pages.
		return POSITION_NONE;
	}
}
