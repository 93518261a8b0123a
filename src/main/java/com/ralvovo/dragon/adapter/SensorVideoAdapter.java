/*
 * Builds a list of device controls for one hub, binding each SensorInfo row to a switch, roller,
 * dimmer, opener, lock, Hue light or doorbell control by its type checks. Each bound control gets
 * a listener that is given the hub and sensor id. Rows refresh on SENSORDATACTRL_ACK packets from
 * the SensorDataManager observer and on Hue status callbacks, both posted through the Handler. The
 * constructor sets the Hue callback and requests Hue status. register also adds the observer, and
 * unregister removes both, so the two should be called in pairs.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.adapter.arm.DoorLockClickListener;
import com.ralvovo.dragon.adapter.arm.GarageDoorClickListener;
import com.ralvovo.dragon.adapter.arm.LockToggleListener;
import com.ralvovo.dragon.adapter.arm.OpenDoorClickListener;
import com.ralvovo.dragon.adapter.arm.RollerSeekBarListener;
import com.ralvovo.dragon.adapter.arm.TogglePressListener;
import com.ralvovo.dragon.adapter.arm.ToggleClickListener;
import com.ralvovo.dragon.automation.HueBrightnessSeekListener;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.hue.HueList;
import com.ralvovo.model.hue.HueStatusMessage;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.SensorDataManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class SensorVideoAdapter extends BaseAdapter implements SensorDataManager.HueCallback, Observer {

	private Context context;
	private String hubId;
	private LayoutInflater inflater;
	private ArrayList<Object> items;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the adapter.
	 * The callbacks use it to run notifyDataSetChanged on that thread.
	 */
	private final Handler handler;

	public SensorVideoAdapter(Context context, String hubId, ArrayList<Object> items) {
		this.context = context;
		this.hubId = hubId;
		this.items = items;
		this.handler = new Handler();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only the Hue callback is set here. Sensor packets are not observed until register is
		// called.
		SensorDataManager.getInstance().setCallback(this);
		refreshStatusRequests();
	}

	/**
	 * Sends one Hue status request per distinct display text among unknown-type sensors. When two
	 * sensors share a display text, only the first one is requested.
	 */
	private void refreshStatusRequests() {
		Map<String, SensorInfo> requested = new HashMap<String, SensorInfo>();
		for (Object obj : items) {
			if (obj instanceof SensorInfo) {
				SensorInfo sensor = (SensorInfo) obj;
				if (sensor.isUnknownType() && !requested.containsKey(sensor.getDisplayText())) {
					requested.put(sensor.getDisplayText(), sensor);
					DeviceCommandSender.getInstance().getHueStatus(hubId, sensor.getDisplayText(), sensor.getSensorId(), "0");
				}
			}
		}
	}

	private void bindSwitchItem(SensorItemHolder holder, boolean reachable, SensorInfo sensor) {
		boolean twoLineSwitchDevice = sensor.getTypeId() != null && sensor.getTypeId().equals("5212");//Hack for 2 line switch model
		// A single listener serves both channels. Each button is tagged with its own id before the
		// shared listener is attached.
		ToggleClickListener clickListener = new ToggleClickListener(context, hubId, sensor.getSensorId(), true);

		holder.switchLayout.setVisibility(View.VISIBLE);
		holder.switchText.setText(sensor.getDisplayName());

		if (twoLineSwitchDevice) {
			holder.secondChannelButton.setVisibility(View.VISIBLE);
			holder.firstChannelButton.setBackgroundResource(R.drawable.switch_btn1);
			holder.secondChannelButton.setBackgroundResource(R.drawable.switch_btn2);
		} else {
			holder.secondChannelButton.setVisibility(View.GONE);
			holder.firstChannelButton.setBackgroundResource(R.drawable.switch_btn);
		}

		// When the device is unreachable, the buttons are disabled, but their checked state and
		// any listener from an earlier bind are left as they were.
		if (!reachable) {
			holder.switchText.setTextColor(context.getResources().getColor(R.color.light_gray));
			holder.firstChannelButton.setEnabled(false);
			holder.secondChannelButton.setEnabled(false);
		} else {
			holder.switchText.setTextColor(context.getResources().getColor(R.color.black));
			holder.firstChannelButton.setEnabled(true);
			holder.firstChannelButton.setTag(R.id.switchBtn1);
			holder.firstChannelButton.setOnClickListener(clickListener);

			if (twoLineSwitchDevice) {
				holder.secondChannelButton.setEnabled(true);
				holder.secondChannelButton.setTag(R.id.switchBtn2);
				holder.secondChannelButton.setOnClickListener(clickListener);
				try {
					// For two-channel devices the value is a JSON object whose keys "1" and "2"
					// hold each channel's state as strings. A parse failure, a missing key or a
					// non-string value unchecks both buttons.
					JSONObject object = new JSONObject(sensor.getValue());
					holder.firstChannelButton.setChecked(isOn((String) object.get("1")));
					holder.secondChannelButton.setChecked(isOn((String) object.get("2")));
				} catch (Exception e) {
					holder.firstChannelButton.setChecked(false);
					holder.secondChannelButton.setChecked(false);
					e.printStackTrace();
				}
			} else {
				// A single-channel value is read directly: null or "0" means off, and anything
				// else means on.
				holder.firstChannelButton.setChecked(isOn(sensor.getValue()));
			}
		}
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		SensorItemHolder holder;
		View rowView = view;
		if (rowView == null) {
			holder = new SensorItemHolder();
			rowView = inflater.inflate(R.layout.automation_sensor_in_video_item, viewGroup, false);

			holder.switchText = (TextView) rowView.findViewById(R.id.switchText);
			holder.firstChannelButton = (ToggleButton) rowView.findViewById(R.id.switchBtn1);
			holder.secondChannelButton = (ToggleButton) rowView.findViewById(R.id.switchBtn2);

			holder.dimmerText = (TextView) rowView.findViewById(R.id.dimmerText);
			holder.dimmerLayout = (LinearLayout) rowView.findViewById(R.id.dimmerLayout);
			holder.switchLayout = (LinearLayout) rowView.findViewById(R.id.switchLayout);
			holder.dimmerSeekBar = (SeekBar) rowView.findViewById(R.id.dimmerSeekBar);

			holder.openerLayout = (LinearLayout) rowView.findViewById(R.id.openerLayout);
			holder.openerText = (TextView) rowView.findViewById(R.id.openerText);
			holder.openerBtn = (ToggleButton) rowView.findViewById(R.id.openerBtn);
			holder.doorLockerLayout = (LinearLayout) rowView.findViewById(R.id.door_locker_Layout);
			holder.doorLockerText = (TextView) rowView.findViewById(R.id.doorLockerText);
			holder.doorLockerBtn = (ToggleButton) rowView.findViewById(R.id.doorLockerBtn);
			holder.hueLayout = rowView.findViewById(R.id.hue_layout);
			holder.hueName = (TextView) rowView.findViewById(R.id.hue_name);
			holder.hueSeekBar = (SeekBar) rowView.findViewById(R.id.hue_seek_bar);

			holder.doorbellLayout = (LinearLayout) rowView.findViewById(R.id.doorbell_layout);
			holder.doorbellName = (TextView) rowView.findViewById(R.id.doorbell_name);
			holder.doorbellBtn = (ToggleButton) rowView.findViewById(R.id.doorbell_btn);
			holder.rollerText = (TextView) rowView.findViewById(R.id.rollerText);
			holder.rollerLayout = (LinearLayout) rowView.findViewById(R.id.rollerLayout);
			holder.rollerSeekBar = (SeekBar) rowView.findViewById(R.id.rollerSeekBar);
			holder.familyAsystOpenerLayout = (LinearLayout) rowView.findViewById(R.id.familyAsystOpenerLayout);

			rowView.setTag(holder);
		} else {
			holder = (SensorItemHolder) rowView.getTag();
		}

		// Every layout is hidden first, so a recycled row shows only the control for its current
		// sensor. Only the first matching type check below is bound, and rows holding other object
		// types are returned without binding.
		Object object = items.get(i);
		SensorInfo sensor = (object instanceof SensorInfo) ? (SensorInfo) object : null;
		if (sensor != null) {
			// Reachability comes from SensorDataManager for every type except Hue lights, which
			// replace it with the reachable flag from their cached status.
			boolean reachable = SensorDataManager.getInstance().isDeviceReachable(sensor);
			String readValue = sensor.getValue();
			holder.switchLayout.setVisibility(View.GONE);
			holder.dimmerLayout.setVisibility(View.GONE);
			holder.openerLayout.setVisibility(View.GONE);
			holder.doorLockerLayout.setVisibility(View.GONE);
			holder.hueLayout.setVisibility(View.GONE);
			holder.doorbellLayout.setVisibility(View.GONE);
			holder.rollerLayout.setVisibility(View.GONE);
			holder.familyAsystOpenerLayout.setVisibility(View.GONE);
			if (sensor.isSwitch()) {
				bindSwitchItem(holder, reachable, sensor);
			} else if (sensor.isCurtain()) {
				bindRollerItem(holder, reachable, sensor);
			} else if (sensor.isDimmer()) {
				bindDimmerItem(holder, reachable, sensor);
			} else if (sensor.hasAlarmFlags()) {
				holder.openerLayout.setVisibility(View.VISIBLE);
				holder.openerText.setText(sensor.getDisplayName());
				holder.openerBtn.setEnabled(reachable);
				if (!reachable) {
					holder.openerText.setTextColor(context.getResources().getColor(R.color.light_gray));
				} else {
					holder.openerText.setTextColor(context.getResources().getColor(R.color.black));
					holder.openerBtn.setOnClickListener(new ToggleClickListener(context, hubId, sensor.getSensorId(), false));
				}
			} else if (sensor.isDoorLock()) {
				holder.doorLockerLayout.setVisibility(View.VISIBLE);
				holder.doorLockerText.setText(sensor.getDisplayName());
				if (!reachable) {
					holder.doorLockerText.setTextColor(context.getResources().getColor(R.color.light_gray));
					holder.doorLockerBtn.setEnabled(false);
				} else {
					holder.doorLockerText.setTextColor(context.getResources().getColor(R.color.black));
					holder.doorLockerBtn.setEnabled(true);
					holder.doorLockerBtn.setOnClickListener(new DoorLockClickListener(context, hubId, sensor.getSensorId(), true));
				}
				holder.doorLockerBtn.setChecked(isOn(readValue));
			} else if (sensor.isWifiGarageOpener()) {
				bindOpenerItem(holder, reachable, sensor);
			} else if (sensor.isLockStateSensor()) {
				holder.doorLockerLayout.setVisibility(View.VISIBLE);
				holder.doorLockerText.setText(sensor.getDisplayName());
				if (!reachable) {
					holder.doorLockerText.setTextColor(context.getResources().getColor(R.color.light_gray));
					holder.doorLockerBtn.setEnabled(false);
				} else {
					holder.doorLockerText.setTextColor(context.getResources().getColor(R.color.black));
					holder.doorLockerBtn.setEnabled(true);
					holder.doorLockerBtn.setOnClickListener(new LockToggleListener(context, hubId, sensor.getSensorId(), true));
				}
				holder.doorLockerBtn.setChecked(isOn(readValue));
			} else if (sensor.isUnknownType()) {
				holder.hueLayout.setVisibility(View.VISIBLE);
				holder.hueName.setText(sensor.getDisplayName());
				// Any null along the status chain (message, state, brightness or reachable) is
				// caught and shown as unreachable. A missing cached status is treated the same
				// way.
				HueStatusMessage hueStatus = SensorDataManager.getInstance().getHueStatus(sensor.getDisplayText(), sensor.getValue());
				if (hueStatus != null) {
					try {
						holder.hueSeekBar.setProgress(hueStatus.getMessage().getState().getBri().intValue());
						reachable = hueStatus.getMessage().getState().getReachable();
					} catch (NullPointerException e) {
						e.printStackTrace();
						reachable = false;
					}
				} else {
					reachable = false;
				}
				if (reachable) {
					holder.hueName.setTextColor(context.getResources().getColor(R.color.black));
					holder.hueSeekBar.setEnabled(true);
					holder.hueSeekBar.setOnSeekBarChangeListener(new HueBrightnessSeekListener(hubId, sensor.getDisplayText(), sensor.getSensorId(), sensor.getValue()));
				} else {
					holder.hueName.setTextColor(context.getResources().getColor(R.color.light_gray));
					holder.hueSeekBar.setEnabled(false);
				}
			} else if (sensor.isDoorBell()) {
				holder.doorbellLayout.setVisibility(View.VISIBLE);
				holder.doorbellName.setText(sensor.getDisplayName());
				if (reachable) {
					holder.doorbellName.setTextColor(context.getResources().getColor(R.color.black));
					holder.doorbellBtn.setEnabled(true);
					holder.doorbellBtn.setOnClickListener(new TogglePressListener(hubId, sensor.getSensorId()));
				} else {
					holder.doorbellName.setTextColor(context.getResources().getColor(R.color.light_gray));
					holder.doorbellBtn.setEnabled(false);
				}
			}
		}
		return rowView;
	}

	/**
	 * Removes both the observer and the callback. register restores them and re-sends the Hue
	 * status requests.
	 */
	public void unregister() {
		SensorDataManager.getInstance().deleteObserver(this);
		SensorDataManager.getInstance().setCallback(null);
	}

	public void register() {
		SensorDataManager.getInstance().addObserver(this);
		SensorDataManager.getInstance().setCallback(this);
		refreshStatusRequests();
	}

	private boolean isOn(String value) {
		return (value != null) && !value.equals("0");
	}

	@Override
	public void update(Observable observable, Object o) {
		// The argument is cast to Packet without a check, so this observable must notify with
		// Packet objects. Only the SENSORDATACTRL_ACK group triggers a refresh.
		Packet packet = (Packet) o;
		String group = packet.getGroupName();
		if (group.equals("SENSORDATACTRL_ACK")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Control acks and bridge lists cause no action here. Only Hue status messages refresh the
	 * rows.
	 */
	@Override
	public void onControlAck(final String message) {
	}

	@Override
	public void onHueBridgeList(HueList list) {
	}

	@Override
	public void onHueStatus(HueStatusMessage message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Null or non-numeric values leave the progress at 0. Dimmers share RollerSeekBarListener with
	 * roller rows.
	 */
	private void bindDimmerItem(SensorItemHolder holder, boolean reachable, SensorInfo sensor) {
		holder.dimmerLayout.setVisibility(View.VISIBLE);
		int progress = 0;
		try {
			progress = Integer.parseInt(sensor.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.dimmerSeekBar.setProgress(progress);
		holder.dimmerText.setText(sensor.getDisplayName());

		if (!reachable) {
			// The progress was already set above, and this overrides it, so only reachable dimmers
			// show their level.
			holder.dimmerSeekBar.setProgress(0);
			holder.dimmerText.setTextColor(context.getResources().getColor(R.color.light_gray));
			holder.dimmerSeekBar.setEnabled(false);
		} else {
			holder.dimmerSeekBar.setEnabled(true);
			holder.dimmerText.setTextColor(context.getResources().getColor(R.color.black));
			holder.dimmerSeekBar.setOnSeekBarChangeListener(new RollerSeekBarListener(hubId, sensor));
		}
	}

	private void bindOpenerItem(SensorItemHolder holder, boolean reachable, SensorInfo sensor) {
		// Type id 10802 uses the three-button layout inside familyAsystOpenerLayout. Every other
		// opener uses the single toggle in openerLayout.
		if ("10802".equals(sensor.getTypeId())) {
			View layoutView = holder.familyAsystOpenerLayout.findViewById(R.id.familyAsystOpenerButtonLayout);
			holder.familyAsystOpenerLayout.setVisibility(View.VISIBLE);
			TextView openerTextView = (TextView) layoutView.findViewById(R.id.family_asyst_opener_name);
			openerTextView.setText(sensor.getDisplayName());
			ImageButton openDoor = (ImageButton) layoutView.findViewById(R.id.family_asyst_opener_open_btn);
			ImageButton stopDoor = (ImageButton) layoutView.findViewById(R.id.family_asyst_opener_stop_btn);
			ImageButton closeDoor = (ImageButton) layoutView.findViewById(R.id.family_asyst_opener_close_btn);
			// All three buttons follow reachability together, and listeners are attached only when
			// the device is reachable.
			openDoor.setEnabled(reachable);
			closeDoor.setEnabled(reachable);
			stopDoor.setEnabled(reachable);
			if (!reachable) {
				openerTextView.setTextColor(context.getResources().getColor(R.color.light_gray));
			} else {
				// One OpenDoorClickListener handles open, close and stop. Each button carries its
				// own id as its tag before the listener is set.
				OpenDoorClickListener listener = new OpenDoorClickListener(hubId, sensor.getSensorId());
				openDoor.setTag(R.id.family_asyst_opener_open_btn);
				closeDoor.setTag(R.id.family_asyst_opener_close_btn);
				stopDoor.setTag(R.id.family_asyst_opener_stop_btn);
				openDoor.setOnClickListener(listener);
				closeDoor.setOnClickListener(listener);
				stopDoor.setOnClickListener(listener);
			}
		} else {
			holder.openerLayout.setVisibility(View.VISIBLE);
			holder.openerText.setText(sensor.getDisplayName());
			holder.openerBtn.setEnabled(reachable);
			if (!reachable) {
				holder.openerText.setTextColor(context.getResources().getColor(R.color.light_gray));
			} else {
				holder.openerText.setTextColor(context.getResources().getColor(R.color.black));
				holder.openerBtn.setOnClickListener(new GarageDoorClickListener(hubId, sensor.getSensorId()));
			}
		}
	}

	/**
	 * Follows the same flow as bindDimmerItem using the roller views, and also tags the seek bar
	 * with its own id. Unparsable values show 0, and unreachable rollers are reset to 0 and
	 * disabled.
	 */
	private void bindRollerItem(SensorItemHolder holder, boolean reachable, SensorInfo sensor) {
		holder.rollerLayout.setVisibility(View.VISIBLE);
		holder.rollerSeekBar.setTag(R.id.rollerSeekBar);
		int progress = 0;
		try {
			progress = Integer.parseInt(sensor.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.rollerSeekBar.setProgress(progress);
		holder.rollerText.setText(sensor.getDisplayName());

		if (!reachable) {
			holder.rollerSeekBar.setProgress(0);
			holder.rollerText.setTextColor(context.getResources().getColor(R.color.light_gray));
			holder.rollerSeekBar.setEnabled(false);
		} else {
			holder.rollerSeekBar.setEnabled(true);
			holder.rollerText.setTextColor(context.getResources().getColor(R.color.black));
			holder.rollerSeekBar.setOnSeekBarChangeListener(new RollerSeekBarListener(hubId, sensor));
		}
	}

	/**
	 * Caches every control view of the shared row layout, so getView looks each one up once per
	 * inflated row. Each sensor type uses only its own subset.
	 */
	private final class SensorItemHolder {
		private TextView switchText;
		private ToggleButton firstChannelButton;
		private ToggleButton secondChannelButton;
		private SeekBar dimmerSeekBar;
		private TextView dimmerText;
		private LinearLayout dimmerLayout;
		private LinearLayout switchLayout;
		private LinearLayout openerLayout;
		private TextView openerText;
		private ToggleButton openerBtn;
		private TextView doorLockerText;
		private ToggleButton doorLockerBtn;
		private LinearLayout doorLockerLayout;
		private View hueLayout;
		private TextView hueName;
		private SeekBar hueSeekBar;
		private LinearLayout doorbellLayout;
		private TextView doorbellName;
		private ToggleButton doorbellBtn;
		private SeekBar rollerSeekBar;
		private TextView rollerText;
		private LinearLayout rollerLayout;
		private LinearLayout familyAsystOpenerLayout;
	}
}
