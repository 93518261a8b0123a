/*
 * Builds one ViewPager page per room of a SiteTree. Each page shows the room name and tag, with an
 * icon for the virtual, online or offline state, and a list of the room's sensors through
 * SensorAliasAdapter when there are any. Tapping the header starts targetActivity with "type" set
 * to "opu" and the room uid under "OPU_UID", taken from the OpuTag stored on the header.
 * getItemPosition returns POSITION_NONE, so setOpuList followed by notifyDataSetChanged rebuilds
 * all pages.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.model.Device;
import com.ralvovo.model.SiteTree;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class OpuPagerAdapter extends PagerAdapter implements OnClickListener {

	/**
	 * Activity opened by header taps, and also handed to each SensorAliasAdapter.
	 */
	@SuppressWarnings("rawtypes")
	private Class targetActivity;
	private Context context;
	private SiteTree opuList;
	private LayoutInflater inflater;

	@SuppressWarnings("rawtypes")
	public OpuPagerAdapter(Context context, SiteTree opuList, Class targetActivity) {
		this.context = context;
		this.opuList = opuList;
		this.targetActivity = targetActivity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOpuList(SiteTree opuList) {
		this.opuList = opuList;
	}

	@Override
	public int getCount() {
		if (opuList != null) {
			// Page count follows the number of rooms, so getRooms must not return null while a
			// tree is set.
			return opuList.getRooms().size();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Carries the room uid from instantiateItem to onClick on the header view.
	 */
	protected class OpuTag {
		String uid;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.opu_info_layout) {
			OpuTag tag = (OpuTag) v.getTag();
			Intent i = new Intent(context, targetActivity);
			String type = "opu";
			i.putExtra("type", type);
			i.putExtra("OPU_UID", tag.uid);
			context.startActivity(i);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = inflater.inflate(R.layout.alias_list, container, false);
		TextView opuName = (TextView) view.findViewById(R.id.opu_name);
		TextView opuAlias = (TextView) view.findViewById(R.id.opu_alias);
		ListView controlsList = (ListView) view
				.findViewById(R.id.controlsListView);
		LinearLayout opuLayout = (LinearLayout) view
				.findViewById(R.id.opu_info_layout);
		opuLayout.setOnClickListener(this);

		ArrayList<SiteTree.SiteRoom> sites = opuList.getRooms();
		// If the position has no room, the page keeps its empty template and the header gets no
		// tag.
		if (sites != null && sites.size() > position) {
			SiteTree.SiteRoom site = sites.get(position);
			OpuTag tag = new OpuTag();
			opuName.setText(site.getName());
			opuName.setTextColor(Color.BLACK);
			opuAlias.setText(site.getRoomTag());
			tag.uid = site.getUid();
			opuLayout.setTag(tag);
			// When reading the category throws, GENERAL is kept and the room is drawn as a regular
			// one.
			Device.Category category = Device.Category.GENERAL;
			try {
				category = site.getDevice().getCategory();
			} catch (Exception e) {

			}
			// Virtual rooms always get the virtual icon. Only offline non-virtual rooms get the
			// offline icon and grey text.
			if (Device.Category.VIRTUAL == category) {
				opuName.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.device_virtual_opu, 0, 0, 0);
			} else {
				if (site.isOnline()) {
					opuName.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.device_location, 0, 0, 0);
				} else {
					opuName.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.device_location_offline, 0, 0, 0);
					opuName.setTextColor(Color.GRAY);
				}
			}

			// The sensor list is hidden when the room has no sensors, rather than showing an empty
			// list.
			if (site.getSensors().size() > 0) {
				controlsList.setVisibility(View.VISIBLE);
				controlsList.setAdapter(new SensorAliasAdapter(context, site,
						targetActivity));
			} else {
				controlsList.setVisibility(View.GONE);
			}
		}

		// The page is inserted at index 0 of the container and returned as its own key.
		container.addView(view, 0);

		return view;
	}
}
