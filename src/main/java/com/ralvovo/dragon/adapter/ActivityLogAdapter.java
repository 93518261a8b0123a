/*
 * Binds a list of activity log entries to rows that show each entry's date-time and, for some
 * sensor kinds, an opened or closed label. getView looks up each entry's sensor in the
 * DeviceManager singleton to decide whether the state label appears. It reuses recycled rows
 * through a view holder kept on the row's tag. The list passed in or set later is held by
 * reference, so the caller owns it and must notify the adapter after changing or replacing it.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.model.ActivityLog;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class ActivityLogAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ActivityLog> items;

    public ActivityLogAdapter(Context context, ArrayList<ActivityLog> items) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Only swaps the reference; the list view redraws once the caller calls notifyDataSetChanged.
     */
    public void setItems(ArrayList<ActivityLog> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the list is null or position is at or past its
        // size.
        if (items != null && items.size() > position) {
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
        ActivityLogViewHolder holder;
        View rowView;

        // A row is inflated only when no recycled one is given; its two text views are cached in a
        // holder on the row's tag so later binds skip findViewById.
        if (convertView == null) {
            holder = new ActivityLogViewHolder();

            rowView = inflater.inflate(R.layout.activity_logs_item, parent, false);
            holder.timeText = (TextView) rowView.findViewById(R.id.log_data_time);
            holder.stateText = (TextView) rowView.findViewById(R.id.log_alarm_state);

            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ActivityLogViewHolder) convertView.getTag();
        }

        ActivityLog item = items.get(position);
        String sensorId = item.getSensorId();
        SensorInfo sensor = DeviceManager.getInstance().findSensor(sensorId);
        // The state is shown only when DeviceManager knows the log's sensor.
        if (sensor != null) {
            holder.timeText.setText(item.getDateTime());
            // Only magnetic-like and Wifi Trio sensors show a state: an entry in alarm state reads
            // as opened in orange, any other as closed in green.
            if (sensor.isMagneticLike() || sensor.isWifiTrioSensor()) {
                holder.stateText.setVisibility(View.VISIBLE);
                if (item.isAlarmState()) {
                    holder.stateText.setText(context.getResources().getString(R.string.opened));
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.activity_chart_orange));
                } else {
                    holder.stateText.setText(context.getResources().getString(R.string.closed));
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.activity_chart_green));
                }
            } else {
                // Hiding is set on every bind because a recycled row may still show the label from
                // an earlier entry.
                holder.stateText.setVisibility(View.GONE);
            }
        } else {
            holder.timeText.setText(item.getDateTime());
            holder.stateText.setVisibility(View.GONE);
        }

        return rowView;
    }

    final class ActivityLogViewHolder {
        TextView timeText;   // Time
        TextView stateText;  // Open or Closed
    }
}
