/*
 * Lists SleepModeProfile entries as rows with an icon, a name and a check box that turns the
 * profile on or off. getView derives the check state from the profile, and the click listener
 * writes the new state back into that same profile object, so callers read the edited list back
 * through getItems. Profiles whose isEnabled is true keep their state as a bit mask in the status
 * code; the others keep "1" or "0" in the status field. The icon comes from the profile's level
 * when DeviceManager knows the sensor, and from the profile's settings otherwise.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.control.DeviceManager;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SleepModeProfile;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class SleepModeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<SleepModeProfile> items;

	public SleepModeAdapter(Context context, ArrayList<SleepModeProfile> items) {
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the list without notifying; call notifyDataSetChanged afterwards so the rows and
	 * their listeners use the new list.
	 */
	public void setItems(ArrayList<SleepModeProfile> items) {
		this.items = items;
	}

	public ArrayList<SleepModeProfile> getItems() {
		return items;
	}
	
	private class SleepToggleClickListener implements View.OnClickListener {
		/**
		 * Row index captured at bind time; onClick reads items at this index when clicked, so it
		 * refers to whatever list items holds at that moment.
		 */
		int position;
		SleepToggleClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			CheckBox checkbox = (CheckBox) view;
			boolean isChecked = checkbox.isChecked();
			SleepModeProfile profile = items.get(position);
			boolean isOldProfile = profile.isEnabled();
			if (isOldProfile) {
				// Example: a level-8 profile writes "8" when checked and "0" when unchecked;
				// getView then reads 8 & 8 = 8 as on and 8 & 0 = 0 as off.
				profile.setStatusCode(isChecked ? Integer.toString(profile.getLevel()) : "0");
			} else {
				profile.setStatus(isChecked ? "1" : "0");
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sleep_mode_item, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.device_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.displayNameTextView);
			holder.toggle = (CheckBox) convertView.findViewById(R.id.sleepToggleBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any failure while binding is printed and swallowed; the row's name, check state and
		// click listener are cleared, though a recycled row can keep the previous profile's icon.
		try {
			SleepModeProfile profile = items.get(position);
			boolean status = false;
			// A found sensor picks the icon from the profile's level and whether its line state is
			// active. A level outside getIconResource's cases returns 0, which falls back to the
			// generic device icon.
			SensorInfo sensor = DeviceManager.getInstance().findSensor(profile.getUid());
			if (sensor != null) {
				int iconResId = getIconResource(profile.getLevel(), sensor.isLineStateActive());
                if (iconResId == 0) {
                    iconResId = DragonUiHelper.getDeviceIcon(sensor, false);
                }
                holder.icon.setImageResource(iconResId);
			} else {
				int iconResId = DragonUiHelper.getIconFor(profile.getSettingsTertiary(), profile.getSettingsSecondary(), "1", false);
				holder.icon.setImageResource(iconResId);
			}

			if (profile.isEnabled()) {
				// A status code that is not an integer throws here and is handled by the catch
				// below.
				int statusCode = Integer.parseInt(profile.getStatusCode());
				// The profile counts as on when its level shares any bit with the status code; for
				// example, level 4 with code "6" gives 4 & 6 = 4, so it is on.
				status = (profile.getLevel() & statusCode) > 0;
			} else {
				status = profile.getStatus().equals("1");
			}

			holder.nameText.setText(profile.getSettingsPrimary());
			holder.toggle.setChecked(status);
			holder.toggle.setOnClickListener(new SleepToggleClickListener(position));
		} catch (Exception e) {
			e.printStackTrace();
			holder.nameText.setText("");
			holder.toggle.setChecked(false);
			holder.toggle.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * Maps a single-bit level to an online or offline drawable according to isAlert. Levels 4,
	 * 256, 1024 and 2048 share the camera PIR pair, and any unlisted level returns 0.
	 */
	private int getIconResource(int level, boolean isAlert) {
		int iconResource = 0;
		switch (level) {
			case 1 : {iconResource = isAlert ? R.drawable.device_contact_sensor_off : R.drawable.device_contact_sensor_offline; break;}
			case 2 : {iconResource = isAlert ? R.drawable.device_wifi_motion : R.drawable.device_wifi_motion_offline; break;}
			case 8 : {iconResource = isAlert ? R.drawable.device_garagetilt_off : R.drawable.device_garagetilt_offline; break;}
			case 16 : {iconResource = isAlert ? R.drawable.device_sonic_heat : R.drawable.device_sonic_heat_offline; break;}
			case 32 : {iconResource = isAlert ? R.drawable.device_panic : R.drawable.device_panic_offline; break;}
			case 64 : {iconResource = isAlert ? R.drawable.device_wifi_remote : R.drawable.device_wifi_remote_offline; break;}
			case 128 : {iconResource = isAlert ? R.drawable.device_waterleak_sensor : R.drawable.device_waterleak_sensor_offline; break;}
			case 512 : {iconResource = isAlert ? R.drawable.device_camera_sound_on : R.drawable.device_camera_sound_offline; break;}
			case 4096 : {iconResource = isAlert ? R.drawable.device_wifi_garage_door_opener : R.drawable.device_wifi_garage_door_opener_offline; break;}
			case 4 : {iconResource = isAlert ? R.drawable.device_camera_pir_on : R.drawable.device_camera_pir_offline; break;}
			case 256 : {iconResource = isAlert ? R.drawable.device_camera_pir_on : R.drawable.device_camera_pir_offline; break;}
			case 1024 : {iconResource = isAlert ? R.drawable.device_camera_pir_on : R.drawable.device_camera_pir_offline; break;}
			case 2048 : {iconResource = isAlert ? R.drawable.device_camera_pir_on : R.drawable.device_camera_pir_offline; break;}
			case 1<<29 : {iconResource = isAlert ? R.drawable.device_camera_impact_on : R.drawable.device_camera_impact_offline; break;}
		}
		return iconResource;
	}
	
	final class ViewHolder {
		ImageView icon;
		TextView nameText;
		CheckBox toggle;
	}
}
