/*
 * Adapter that lists sensors next to one Device's settings. Each row shows a type icon, the name,
 * a last-updated text, up to two status icons, a low-battery icon and an arrow. getView resets
 * every visibility before applying the per-sensor rules, so recycled rows carry nothing over, then
 * fills the texts and takes icon choices from DragonUiHelper. For sensors of unknown type, the
 * icon lookup also asks SensorDataManager for a reachable flag.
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

import app.control.SensorDataManager;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.hue.HueStatusMessage;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class SensorListAdapter extends BaseAdapter {

    private final class SensorViewHolder {
        private ImageView deviceIcon;

        private ImageView lowBatteryIcon;

        private TextView titleText;

        private TextView lastTriggerText;

        private ImageView arrowIcon;

        private ImageView status1Icon;
        private ImageView status2Icon;
    }

    private Context context;

    private LayoutInflater inflater;

    private ArrayList<SensorInfo> sensors;
    private Device settings;

    SensorListAdapter(Context context, ArrayList<SensorInfo> sensors, Device data) {
        this.context = context;
        // A shallow copy: later adds or removes on the caller's list do not change these rows,
        // though the SensorInfo objects are shared.
        this.sensors = (ArrayList<SensorInfo>) sensors.clone();
        this.settings = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setLastUpdated(final TextView text, final SensorInfo sensorInfo) {
        text.setVisibility(View.VISIBLE);
        String rawValue = sensorInfo.getRawValue();

        // A null or empty raw value clears the text; otherwise the localized label is followed
        // directly by the raw value, with nothing between them.
        if (FileUtils.isNullOrEmpty(rawValue)) {
            text.setText("");
        } else {
            text.setText(context.getString(R.string.last_updated) + rawValue);
        }
    }

    @Override
    public int getCount() {
        if (sensors != null) {
            return sensors.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Any exception while binding is printed, and the view is returned as far as it was bound.
        try {
            SensorViewHolder holder;
            if (convertView == null) {
                holder = new SensorViewHolder();
                convertView = inflater.inflate(R.layout.cda_sensor_item_list, null);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
                holder.lowBatteryIcon = (ImageView) convertView.findViewById(R.id.low_battery_icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.displayText);
                holder.lastTriggerText = (TextView) convertView.findViewById(R.id.lastTriggerTimeText);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrowView);
                holder.status1Icon = (ImageView) convertView.findViewById(R.id.device_status1_image_view);
                holder.status2Icon= (ImageView) convertView.findViewById(R.id.device_status2_image_view);

                convertView.setTag(holder);
            } else {
                holder = (SensorViewHolder) convertView.getTag();
            }

            SensorInfo sensor = sensors.get(position);

            // configure visibility
            holder.titleText.setVisibility(View.VISIBLE);
            // setLastUpdated, called below, makes this text visible again, so the hidden state
            // does not last for rows that reach it.
            holder.lastTriggerText.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);

            if (sensor.isDongle()) {
                holder.titleText.setVisibility(View.GONE);
            }

            // The arrow appears only when the session manager reports the current user for the
            // device's model and the device is not enabled.
            if (OGApplication.getInstance().getSessionManager().isCurrentUser(settings.getModel())
                    && (!settings.isEnabled())) {
                holder.arrowIcon.setVisibility(View.VISIBLE); // show arrow
            }

            holder.lowBatteryIcon.setVisibility(View.GONE); // hide low battery
            // icon by default

            if (sensor.isLineStateTwo()) {
                holder.lowBatteryIcon.setVisibility(View.VISIBLE);
            }

            holder.titleText.setText(sensor.getDisplayName());
            // The sensor id is kept in the title's tag.
            holder.titleText.setTag(sensor.getSensorId());
            setLastUpdated(holder.lastTriggerText, sensor);


            setStatusIcons(holder, sensor);
            bindDeviceIcon(holder.deviceIcon, sensor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private void bindDeviceIcon(final ImageView imageView, final SensorInfo sensorInfo) {
        if (sensorInfo.isUnknownType()) {
            // Unknown types are resolved through the hue status looked up by display text and
            // value; the reachable flag is "1" only when that status has a message whose state
            // reports reachable.
            HueStatusMessage status = SensorDataManager.getInstance().getHueStatus(sensorInfo.getDisplayText(), sensorInfo.getValue());
            String reachable = "0";
            if (status != null) {
                // Any exception while walking the nested status leaves reachable at "0".
                try {
                    if (status.getMessage() != null && status.getMessage().getState().getReachable()) {
                        reachable = "1";
                    }
                } catch (Exception e) {
                }
            }
            imageView.setImageResource(DragonUiHelper.getIconFor(sensorInfo.getTypeName(), sensorInfo.getTypeId(), reachable));
        } else {
            imageView.setImageResource(DragonUiHelper.getIcon(sensorInfo));
        }
    }

    private void setStatusIcons(SensorViewHolder holder, SensorInfo sensor) {
        setIconOrHide(holder.status1Icon, DragonUiHelper.getStatusIcon(1, sensor, true));
        // Only type id "5212" gets a second status icon; every other type hides it by passing 0.
        if (sensor.getTypeId().equals("5212")) {
            setIconOrHide(holder.status2Icon, DragonUiHelper.getStatusIcon(2, sensor, true));
        } else {
            setIconOrHide(holder.status2Icon, 0);
        }
    }

    private void setIconOrHide(final ImageView imageView, final int resId) {
        // Zero is never a valid resource id, so it serves as the hide signal; a valid id also
        // makes the view visible again after an earlier hide.
        if (resId != 0) {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
