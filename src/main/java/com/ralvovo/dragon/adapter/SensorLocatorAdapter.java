/*
 * Lists sensors by uid and opens a map for the tapped one. getView resolves each uid through
 * DeviceManager to a SensorInfo. For a known sensor it shows the name, coloured by line state, and
 * makes the row container clickable with the uid as its tag. onClick reads that tag and starts
 * either a Baidu map activity found by class name at run time, or the Google map activity after a
 * Play Services check. The map activity gets the constructor's uid and the sensor uid as extras.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.dragon.locator.OGGoogleMapViewActivity;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class SensorLocatorAdapter extends BaseAdapter implements View.OnClickListener {

	private final String tag = SensorLocatorAdapter.class.getSimpleName();

	private ArrayList<String> sensorUids;
	private Context context;
	private LayoutInflater inflater;
	private String opuUid;

	public SensorLocatorAdapter(Context context, ArrayList<String> uids, String opuUid) {
		this.context = context;
		this.sensorUids = uids;
		this.opuUid = opuUid;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (sensorUids != null)
			return sensorUids.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// A null list or an out-of-range position gives null rather than an exception.
		if (sensorUids != null && sensorUids.size() > position)
			return sensorUids.get(position);
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocatorViewHolder holder;
		if (convertView == null) {
			holder = new LocatorViewHolder();
			// Inflating against the parent without attaching gives the row the parent's layout
			// params.
			convertView = inflater.inflate(R.layout.locator_item, parent, false);
			holder.container = (LinearLayout)convertView.findViewById(R.id.disclosure_item_layout);
			holder.nameView = (TextView) convertView.findViewById(R.id.sensor_name);
			TextView valueView = (TextView) convertView.findViewById(R.id.sensor_value);
			convertView.setTag(holder);
		} else {
			holder = (LocatorViewHolder) convertView.getTag();
		}
		String uid = sensorUids.get(position);
		SensorInfo sensor = DeviceManager.getInstance().findSensor(uid);
		// An unknown uid clears the row's name, tag and listener and hides it.
		if (sensor != null) {
			holder.nameView.setText(sensor.getDisplayName());
			// FileUtils picks the text colour from whether the sensor's line state is active.
			holder.nameView.setTextColor(FileUtils.getTextColor(sensor.isLineStateActive(), context));
			holder.container.setVisibility(View.VISIBLE);
			// onClick learns which sensor was tapped from this tag.
			holder.container.setTag(uid);
			holder.container.setOnClickListener(this);
		} else {
			holder.nameView.setText("");
			holder.container.setTag(null);
			holder.container.setOnClickListener(null);
			holder.container.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View view) {

		// Only row containers get this listener, so the default branch has nothing to do.
		switch (view.getId()) {
		case R.id.disclosure_item_layout:

			// open the map view for the selected sensor
			String uid = (String)view.getTag();
			if (uid != null) {
				if (AppBuildType.SignUpConfig.useBaiduMap()) {
					try {
						// Looking the class up by name means it need not exist at compile time; if
						// it is missing or cannot start, the exception is printed and no map
						// opens.
						Class<?> clazz = Class.forName("com.ralvovo.dragon.locator.OGBaiduMapActivity");
						Intent intent = new Intent(context, clazz);
						intent.putExtra("OPU_UID", opuUid);
						intent.putExtra("SENSOR_UID", uid);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Check Google Play Service
					int errorCode = GooglePlayServicesUtil
							.isGooglePlayServicesAvailable(context);
					// Only SUCCESS opens the Google map; a recoverable error shows the Play
					// Services dialog with request code 10, and any other error is only logged.
					if (errorCode == ConnectionResult.SUCCESS) {
						// Start Services Google Map
						Intent intent = new Intent(context, OGGoogleMapViewActivity.class);
						intent.putExtra("OPU_UID", opuUid);
						intent.putExtra("SENSOR_UID", uid);
						context.startActivity(intent);
					} else if (GooglePlayServicesUtil
							.isUserRecoverableError(errorCode)) {
						// This cast needs the adapter to have been built with an Activity as its
						// context.
						GooglePlayServicesUtil.getErrorDialog(errorCode,
								(Activity) context, 10).show();
					} else {
						Log.e(tag, "No GooglePlayService avail on this phone");
					}
				}
			}
			break;
		default:
			break;
		}

	}

	final class LocatorViewHolder {
		LinearLayout container;
		TextView nameView;
	}
	

}
