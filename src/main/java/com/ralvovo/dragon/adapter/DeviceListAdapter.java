/*
 * Shows a list of cameras, one row per IpcamInfo, with an icon from DragonUiHelper, the display
 * name and an arrow. The arrow's visibility depends on the Device passed at construction, not on
 * the row's camera.
 */
package com.ralvovo.dragon.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<IpcamInfo> devices;
	private Device opu;

	/**
	 * ArrayList.clone copies the list but not its IpcamInfo objects, so later adds or removals on
	 * the caller's list are not seen here, while edits to the items themselves still are.
	 */
	DeviceListAdapter(Context context, ArrayList<IpcamInfo> list, Device opu) {
		devices = (ArrayList<IpcamInfo>) list.clone();
		this.opu = opu;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (devices != null) {
			return devices.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		// The holder is built once per inflated row and stored as the view's tag, so recycled rows
		// skip the findViewById lookups.
		if (convertView == null) {
			holder = new DeviceViewHolder();
			convertView = inflater.inflate(R.layout.cda_item_list, null);
			holder.deviceIcon = (ImageView) convertView
					.findViewById(R.id.device_icon);
			holder.displayText = (TextView) convertView
					.findViewById(R.id.displayText);
			holder.arrowView = (ImageView) convertView
					.findViewById(R.id.arrowView);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		IpcamInfo device = devices.get(position);
		holder.deviceIcon.setImageResource(DragonUiHelper.getCameraIcon(device));
		// Visibility and background are reset on every bind because a recycled row may still carry
		// the state of the camera it showed before.
		holder.displayText.setVisibility(View.VISIBLE);
		holder.arrowView.setVisibility(View.GONE);
		convertView.setBackgroundResource(android.R.color.transparent);
		// The check reads only opu, never the row's camera, so the arrow shows on every row or on
		// none.
		if (OGApplication.getInstance().getSessionManager()
				.isCurrentUser(opu.getModel())) {
			holder.arrowView.setVisibility(View.VISIBLE);
		}
		holder.displayText.setText(device.getDisplayName());
		// The camera id is kept as the text view's tag so it can be read back from that view.
		holder.displayText.setTag(device.getIpcamId());
		return convertView;
	}

	final class DeviceViewHolder {
		ImageView deviceIcon;
		TextView displayText;
		ImageView arrowView;

	}
}
