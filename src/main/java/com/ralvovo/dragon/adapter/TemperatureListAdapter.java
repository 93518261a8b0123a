/*
 * Binds a mixed list into temperature_item rows, each holding five sub-layouts. getView hides all
 * five and shows the one chosen by the SensorInfo's type: switch, Hue light, dimmer, temperature
 * disclosure or Nest structure. A row is online when the OPU found by opuUid has a schedule and
 * the sensor's line state is not "0"; offline rows are grayed and their controls disabled. Row
 * taps come back to this adapter's onClick, which reads the sensor stored as the tapped layout's
 * tag and starts the matching activity with the OPU and sensor ids as extras. Structure buttons
 * request a home or away change through HomeAwayController and flip the local mode at once.
 */
package com.ralvovo.dragon.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.control.DeviceManager;
import app.control.SensorDataManager;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.adapter.arm.RollerSeekBarListener;
import com.ralvovo.dragon.adapter.arm.ToggleClickListener;
import com.ralvovo.dragon.automation.HueActivity;
import com.ralvovo.dragon.automation.SmartPlugActivity;
import com.ralvovo.dragon.device.item.NestModel;
import com.ralvovo.dragon.device.item.NestStringSensor;
import com.ralvovo.dragon.temperature.OGNestThermostatActivity;
import com.ralvovo.dragon.temperature.OGNestThermostatListActivity;
import com.ralvovo.dragon.temperature.OGNetXThermostatSettingsActivity;
import com.ralvovo.dragon.temperature.OGPhilioQuadSensorSettingActivity;
import com.ralvovo.dragon.temperature.OGTrioSensorSettingsActivity;
import com.ralvovo.dragon.temperature.OGWifi433BridgeSettingsActivity;
import com.ralvovo.dragon.temperature.OGZwaveHTSensorSettingActivity;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.hue.HueStatusMessage;
import com.ralvovo.utils.TemperatureUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class TemperatureListAdapter extends BaseAdapter implements View.OnClickListener {

    @Deprecated
    class HomeAwayController {
        private NestModel controller;
        private Context context;
        private ProgressDialog progressDialog;

        /**
         * Message 1000 creates the progress dialog once, shows it and schedules 1001 for 2000 ms
         * later; 1001 dismisses the dialog. The dialog therefore stays up for a fixed two seconds,
         * whatever the away-mode request does. The no-argument Handler constructor binds it to the
         * Looper of the thread that creates the adapter.
         */
        @SuppressLint("HandlerLeak")
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000: {
                        if (null == progressDialog) {
                            progressDialog = new ProgressDialog(context, 5);
                            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                        }
                        progressDialog.show();
                        this.sendEmptyMessageDelayed(1001, 2000);
                        break;
                    }
                    case 1001: {
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                        break;
                    }
                }
            }
        };

        HomeAwayController(Context context) {
            this.controller = NestModel.getInstance();
            this.context = context;
        }

        /**
         * Tail is the current mode: "home" requests "away", and any other value requests "home". A
         * null tail requests "home".
         */
        void toggleMode(String sensorId, String tail) {
            // The dialog message is only queued here, so the dialog appears when the handler next
            // runs, after the request call below has been made.
            handler.sendEmptyMessage(1000);
            controller.setAwayMode(sensorId, "home".equals(tail) ?
                    "away" : "home");
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Object> items;
    private String opuUid;
	private HomeAwayController controller;
	/**
	 * Null when DeviceManager has no OPU for opuUid at construction time; it is then passed as it
	 * is in the IS_MINE extras.
	 */
	private Boolean isMine;

    /**
     * Package-private. The HomeAwayController gets the same context, so its progress dialog is
     * shown on that context.
     */
    TemperatureListAdapter(Context context, ArrayList<Object> items, String opuUid) {
        this.context = context;
        this.items = items;
        this.opuUid = opuUid;
        controller = new HomeAwayController(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // isMine compares the OPU's model with the session's current user; it is computed once
	    // here and not refreshed later.
	    final Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
	    if (opu != null) {
		    isMine = OGApplication.getInstance().getSessionManager().isCurrentUser(opu.getModel());
	    }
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
		// Bounds-checked, so an out-of-range position returns null; getView, by contrast, indexes
		// items directly.
		if (items != null  && items.size() > position) {
			return items.get(position);
		}
	    return null;
	}

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TemperatureViewHolder holder = null;

        if (convertView == null) {
            holder = new TemperatureViewHolder();
            convertView = inflater.inflate(R.layout.temperature_item, parent, false);
            holder.disclosureLayout = convertView.findViewById(R.id.disclosure_item_layout);
            holder.sensorName = convertView.findViewById(R.id.sensor_name);
            holder.sensorValue = convertView.findViewById(R.id.sensor_value);

            holder.switchLayout = convertView.findViewById(R.id.switchLayout);
            holder.switchText = convertView.findViewById(R.id.switchText);
            holder.switchBtn1 = convertView.findViewById(R.id.switchBtn1);
            holder.switchBtn2 = convertView.findViewById(R.id.switchBtn2);

            holder.dimmerText = convertView.findViewById(R.id.dimmerText);
            holder.dimmerLayout = convertView.findViewById(R.id.dimmerLayout);
            holder.dimmerSeekBar = convertView.findViewById(R.id.dimmerSeekBar);

            holder.hueLayout = convertView.findViewById(R.id.hue_layout);
            holder.hueName = convertView.findViewById(R.id.hue_name);
            SeekBar hueSeekBar = convertView.findViewById(R.id.hue_seek_bar);

            holder.structureLayout = convertView.findViewById(R.id.structureLayout);
            holder.structureText = convertView.findViewById(R.id.structureText);
            holder.structureBtn = convertView.findViewById(R.id.structureBtn);

            convertView.setTag(holder);
        } else {
            holder = (TemperatureViewHolder) convertView.getTag();
        }
        // Items that are not SensorInfo get no binding, and the row is returned as inflated or
        // recycled.
        Object obj = items.get(position);

        Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);

	    // Starts from the OPU's schedule flag; a missing OPU means offline.
	    boolean isOnline = (opu != null) ? opu.hasSchedule() : false;

        SensorInfo sensor = null;
        if (obj instanceof SensorInfo) {
            sensor = (SensorInfo) obj;
        }

        if (sensor != null) {
            // A line state of "0" marks this sensor offline even when its OPU is online.
            if (sensor.getLineState().equals("0")) {
                isOnline = false;
            }

            String sensorValue = sensor.getValue();

            // Every sub-layout is hidden first, so a recycled row shows only the one chosen below.
            holder.disclosureLayout.setVisibility(View.GONE);
            holder.switchLayout.setVisibility(View.GONE);
            holder.dimmerLayout.setVisibility(View.GONE);
            holder.hueLayout.setVisibility(View.GONE);
            holder.structureLayout.setVisibility(View.GONE);

	        // Control devices are tested in order as switch, unknown type (shown as a Hue light)
	        // and dimmer, and the first match wins. Any other control device is shown as a
	        // temperature row.
	        if (sensor.isControlDevice()) {
                if (sensor.isSwitch()) {
	                bindSwitch(holder, isOnline, sensor, sensorValue);
                } else if (sensor.isUnknownType()) {
                    holder.hueLayout.setVisibility(View.VISIBLE);
                    holder.hueName.setText(sensor.getDisplayName());
					HueStatusMessage hueLightValue = SensorDataManager.getInstance().getHueStatus(sensor.getDisplayText(), sensor.getValue());
					// Reachable only when a Hue status with a message exists and its state says
					// so. A missing status counts as unreachable, which grays and disables the
					// row.
					boolean isReachable = (hueLightValue != null && hueLightValue.getMessage() != null) ?
							hueLightValue.getMessage().getState().getReachable() : false;
					if (isReachable) {
						holder.hueName.setTextColor(context.getResources().getColor(R.color.black));
						holder.hueLayout.setEnabled(true);
					} else {
						holder.hueName.setTextColor(context.getResources().getColor(R.color.light_gray));
						holder.hueLayout.setEnabled(false);
					}
					holder.hueLayout.setOnClickListener(this);
                    holder.hueLayout.setTag(sensor);
                } else if (sensor.isDimmer()) {
                    holder.dimmerLayout.setVisibility(View.VISIBLE);
                    // A value that is not an integer prints its stack trace and leaves the seek
                    // bar at 0.
                    int progress = 0;
                    try {
                        progress = Integer.parseInt(sensorValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    holder.dimmerSeekBar.setProgress(progress);
                    holder.dimmerText.setText(sensor.getDisplayName());
                    // An offline dimmer shows 0 whatever its stored value, and the seek-bar
                    // listener is attached only when the dimmer is online.
                    if (!isOnline) {
                        holder.dimmerSeekBar.setProgress(0);
                        holder.dimmerText.setTextColor(context.getResources().getColor(R.color.light_gray));
                        holder.dimmerSeekBar.setEnabled(false);
                    } else {
                        holder.dimmerSeekBar.setEnabled(true);
                        holder.dimmerText.setTextColor(context.getResources().getColor(R.color.black));
                        holder.dimmerSeekBar.setOnSeekBarChangeListener(new RollerSeekBarListener(opuUid, sensor));
                    }
                    holder.dimmerLayout.setTag(sensor);
                } else {
                    holder.disclosureLayout.setVisibility(View.VISIBLE);
                    holder.sensorName.setText(sensor.getDisplayName());
                    // The sensor's own id is passed as the parent id that selects the user's unit
                    // preference.
                    String temp = formatTemperature(context, sensor, sensor.getCurrentTemp(), sensor.getSensorId());
                    holder.sensorValue.setText(temp);
                    // The click listener and tag are set only on the online path; offline, the
                    // layout is disabled instead.
                    if (!isOnline) {
                        holder.sensorName.setTextColor(context.getResources().getColor(R.color.light_gray));
                        holder.sensorValue.setTextColor(context.getResources().getColor(R.color.light_gray));
                        holder.disclosureLayout.setEnabled(false);
                    } else {
                        holder.sensorName.setTextColor(context.getResources().getColor(R.color.black));
                        holder.sensorValue.setTextColor(context.getResources().getColor(R.color.black));
                        holder.disclosureLayout.setEnabled(true);
                        holder.disclosureLayout.setOnClickListener(this);
                        holder.disclosureLayout.setTag(sensor);
                    }
                }
            } else if (sensor.isStructure()) {
                // Requires every structure sensor to be a NestStringSensor; the cast throws
                // otherwise.
                NestStringSensor structure = (NestStringSensor)sensor;

                String structureType = structure.getStructureMode();
                holder.structureLayout.setVisibility(View.VISIBLE);
                holder.structureText.setText(sensor.getDisplayName());
                holder.structureBtn.setBackgroundResource(R.drawable.nest_away_btn);
                // The layout listener is attached even when offline, so tapping the row still
                // opens the structure list.
                holder.structureLayout.setOnClickListener(this);
                if (!isOnline) {
                    holder.structureText.setTextColor(context.getResources().getColor(R.color.light_gray));
                    holder.structureBtn.setEnabled(false);
                    holder.structureBtn.setOnClickListener(null);
                } else {
                    holder.structureText.setTextColor(context.getResources().getColor(R.color.black));
                    holder.structureBtn.setEnabled(true);
		            // Example: mode "home" requests "away", sets the local mode to "away" and
		            // rebinds, so the button turns unchecked without waiting for a reply. Any
		            // other mode requests "home".
		            holder.structureBtn.setOnClickListener(view -> {
			            controller.toggleMode(structure.getSensorId(), structureType);
			            structure.setStructureMode("home".equals(structureType) ? "away" : "home");
			            notifyDataSetChanged();
		            });
                }
                // The button is checked for any non-null mode other than "away", including "home";
                // a null or "away" mode leaves it unchecked.
                if (structureType != null && !structureType.equals("away")) {
                    holder.structureBtn.setChecked(true);
                } else {
                    holder.structureBtn.setChecked(false);
                }

                holder.structureLayout.setTag(sensor);
            }
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Each clickable layout carries its bound sensor as its tag, set in getView or bindSwitch.
        Object target = v.getTag();
        switch(v.getId()) {
            case R.id.disclosure_item_layout: {
                if (target instanceof SensorInfo) {
                    SensorInfo sensor = (SensorInfo)target;
                    // The settings activity defaults to the NetX thermostat screen and is replaced
                    // by the first match, tested in order: type id 21052, Trio sensor, Wi-Fi
                    // bridge, type id 5900, type id 5919.
                    Class ac = OGNetXThermostatSettingsActivity.class;
                    if (sensor.getTypeId().equals("21052")) {
                        ac = OGNestThermostatActivity.class;
                    } else if (sensor.isWifiTrioSensor()) {
	                    ac = OGTrioSensorSettingsActivity.class;
                    } else if (sensor.isWifiBridge()) {
                        ac = OGWifi433BridgeSettingsActivity.class;
                    } else if (sensor.getTypeId().equals("5900")) {
	                    ac = OGPhilioQuadSensorSettingActivity.class;
                    } else if (sensor.getTypeId().equals("5919")) {
	                    ac = OGZwaveHTSensorSettingActivity.class;
                    }
                    Intent intent = new Intent(context, ac);
                    intent.putExtra("OPU_UID", opuUid);
                    intent.putExtra("SENSOR_UID", sensor.getSensorId());
	                intent.putExtra("IS_MINE", isMine);
                    context.startActivity(intent);
                }
                break;
            }
            // Opens SmartPlugActivity for a tap on the switch row; taps on the toggle buttons go
            // to their own ToggleClickListener.
            case R.id.switchLayout: {
                if (target instanceof SensorInfo) {
                    SensorInfo sensor = (SensorInfo)target;
                    Intent intent = new Intent(context, SmartPlugActivity.class);
                    intent.putExtra("OPU_UID", opuUid);
                    intent.putExtra("SENSOR_UID", sensor.getSensorId());
                    context.startActivity(intent);
                }
                break;
            }
            case R.id.structureLayout: {
                // Requires a NestStringSensor tag; any other tag does nothing.
                if (target instanceof NestStringSensor) {
                    NestStringSensor sensor = (NestStringSensor)target;
                    Intent intent = new Intent(context, OGNestThermostatListActivity.class);
                    intent.putExtra("OPU_UID", opuUid);
                    intent.putExtra("SENSOR_UID", sensor.getSensorId());
	                intent.putExtra("DISPLAYNAME", sensor.getDisplayName());
                    intent.putExtra("IS_MINE", isMine);
                    context.startActivity(intent);
                }
                break;
            }
	        case R.id.hue_layout: {
		        if (target instanceof SensorInfo) {
			        SensorInfo sensor = (SensorInfo) target;
			        Intent intent = new Intent(context, HueActivity.class);
			        intent.putExtra("OPU_UID", opuUid);
			        // The sensor's display text and value go out as the Hue bridge MAC and light
			        // index, the same pair getView uses to fetch the Hue status.
			        intent.putExtra("BRIDGE_MAC", sensor.getDisplayText());
			        intent.putExtra("SENSOR_UID", sensor.getSensorId());
			        intent.putExtra("HUE_INDEX", sensor.getValue());
			        context.startActivity(intent);
		        }
		        break;
	        }
        }
    }

    private void bindSwitch(TemperatureViewHolder holder, boolean isOnline, SensorInfo sensor, String sensorValue) {
	    // Type id 5212 gets two buttons, and its value holds a JSON object keyed "1" and "2". Any
	    // other type gets one button whose value is read directly.
	    final boolean isTwoSwitches = sensor.getTypeId() != null &&
			    sensor.getTypeId().equals("5212");
	    // One listener serves both buttons, and each button is tagged with its own view id before
	    // the listener is attached.
	    ToggleClickListener switchClickListener = new ToggleClickListener(context, opuUid, sensor.getSensorId(), true);

	    holder.switchLayout.setVisibility(View.VISIBLE);
	    holder.switchText.setText(sensor.getDisplayName());
	    if (isTwoSwitches) {
		    holder.switchBtn2.setVisibility(View.VISIBLE);
		    holder.switchBtn1.setBackgroundResource(R.drawable.switch_btn1);
		    holder.switchBtn2.setBackgroundResource(R.drawable.switch_btn2);
	    } else {
		    holder.switchBtn2.setVisibility(View.GONE);
		    holder.switchBtn1.setBackgroundResource(R.drawable.switch_btn);
	    }

	    // Offline buttons are disabled, and their checked state is left as the row last showed it.
	    if (!isOnline) {
		    holder.switchText.setTextColor(
				    context.getResources().getColor(R.color.light_gray)
		    );
		    holder.switchBtn1.setEnabled(false);
		    holder.switchBtn2.setEnabled(false);
	    } else {
		    holder.switchText.setTextColor(
				    context.getResources().getColor(R.color.black)
		    );
		    holder.switchBtn1.setEnabled(true);
		    holder.switchBtn1.setTag(R.id.switchBtn1);
		    holder.switchBtn1.setOnClickListener(switchClickListener);
		    if (isTwoSwitches) {
			    holder.switchBtn2.setEnabled(true);
			    holder.switchBtn2.setTag(R.id.switchBtn2);
			    holder.switchBtn2.setOnClickListener(switchClickListener);

			    try {
				    // Example: {"1":"1","2":"0"} checks the first button only. A missing key, a
				    // non-String value or invalid JSON throws, and both buttons are unchecked.
				    JSONObject obj = new JSONObject(sensorValue);
				    holder.switchBtn1.setChecked(isOn((String) obj.get("1")));
				    holder.switchBtn2.setChecked(isOn((String) obj.get("2")));
			    } catch (Exception e) {
				    holder.switchBtn1.setChecked(false);
				    holder.switchBtn2.setChecked(false);
				    e.printStackTrace();
			    }
		    } else {
			    holder.switchBtn1.setChecked(isOn(sensorValue));
		    }
	    }

	    // The layout's tag and listener route row taps to the switchLayout case in onClick.
	    holder.switchLayout.setTag(sensor);
	    holder.switchLayout.setOnClickListener(this);
    }

    /**
     * Holds the views of every sub-layout, so a recycled row can switch to another type without a
     * new findViewById pass.
     */
    final class TemperatureViewHolder {
        LinearLayout disclosureLayout;
        TextView sensorName;
        TextView sensorValue;

        ConstraintLayout switchLayout;
        TextView switchText;
        ToggleButton switchBtn1;
        ToggleButton switchBtn2;

        TextView dimmerText;
        LinearLayout dimmerLayout;
        SeekBar dimmerSeekBar;

        LinearLayout hueLayout;
        TextView hueName;

        RelativeLayout structureLayout;
        TextView structureText;
        ToggleButton structureBtn;
    }

    /**
     * Anything other than null or "0" counts as on, so "1" and "255" are both on.
     */
    private boolean isOn(String value) {
        return value != null && !value.equals("0");
    }

    /**
     * Returns "" for a null value. The suffix is Celsius when the user's preference for parentId
     * is Celsius or the sensor's description is "C". The value is converted only when the
     * preference is Celsius and the sensor does not report "C". Example: "72" from a sensor
     * described "F", with a Celsius preference, becomes TemperatureUtils.toCelsius("72") plus the
     * Celsius string. A "C" sensor under a Fahrenheit preference keeps its number with the Celsius
     * suffix.
     */
    static String formatTemperature(Context context, SensorInfo sensor, String sensorValue, String parentId) {
        boolean isCelsius = false;
        boolean sensorUseCelsius = false;
        if (null != sensorValue) {
            isCelsius = TemperatureUtils.isCelsiusUnit(context, parentId);
            String unit = sensor.getDescription();
            if (unit != null && unit.equals("C")) {
                sensorUseCelsius = true;
            }
            String name = (sensorUseCelsius || isCelsius) ? context.getResources().getString(R.string.celsius) : context.getResources().getString(R.string.fahrenheit);
            if (isCelsius && !sensorUseCelsius) {
                sensorValue = TemperatureUtils.toCelsius(sensorValue);
            }
            sensorValue = sensorValue + name;
        } else {
            sensorValue = "";
        }
        return sensorValue;
    }
}
