/*
 * Builds one ViewPager page per Device, titled with the firmware of the matching device held by
 * DeviceManager and listing the device's bundles through PillDispenserAdapter. The device's
 * address is the key used to find that stored device. getItemPosition answers POSITION_NONE for
 * every page, so calling notifyDataSetChanged after setOpus makes the pager drop and rebuild all
 * pages.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.control.DeviceManager;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class DispenserPagerAdapter extends PagerAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Device> opus;

	public DispenserPagerAdapter(Context context, ArrayList<Device> opus) {
		this.context = context;
		this.opus = opus;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Does not notify the pager; follow it with notifyDataSetChanged so the pages are rebuilt from
	 * the new list.
	 */
	public void setOpus(ArrayList<Device> opus) {
		this.opus = opus;
	}

	@Override
	public int getCount() {
		if (opus != null) {
			return opus.size();
		}
		return 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.dispenser_list, container, false);
		TextView opuTitle = (TextView)view.findViewById(R.id.opuTitle);
		ListView controlsList = (ListView)view.findViewById(R.id.controlsListView);
		RelativeLayout noZwaveLayout = (RelativeLayout) view.findViewById(R.id.no_zwave_sensor);
		
		Device opu = opus.get(position);
		// A null entry still gets its page added to the container, with title and list left as
		// inflated.
		if (opu == null) {
			container.addView(view, 0);
			return view;
		}
		String opuUid = opu.getAddress();
		Device dbOpu = DeviceManager.getInstance().findOpuByUid(opuUid);
		if (dbOpu != null) {
			// A virtual stored device gets the virtual icon. Otherwise a device without a schedule
			// gets the location icon, and a scheduled one keeps the title icon as inflated.
			if (Device.Category.VIRTUAL == dbOpu.getCategory()) {
				DragonUiHelper.setVirtualOpuIcon(context, opuTitle);
			} else if (dbOpu != null && !dbOpu.hasSchedule()) {
				DragonUiHelper.setLocationIcon(context, opuTitle);
			}
		}
		opuTitle.setText((dbOpu != null) ? dbOpu.getFirmware() : "");
		// With no bundles, the list is hidden and the no-sensor layout is shown in its place.
		if (opu.getBundleCount() > 0) {
			controlsList.setAdapter(new PillDispenserAdapter(context, opu.getBundles(), opuUid));
			noZwaveLayout.setVisibility(View.GONE);
		} else {
			controlsList.setVisibility(View.GONE);
			noZwaveLayout.setVisibility(View.VISIBLE);
		}
		container.addView(view, 0);
		return view;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
