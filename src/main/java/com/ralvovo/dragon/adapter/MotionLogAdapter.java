/*
 * Lists activity log entries, one row each. A row shows the date and start time taken from the
 * begin timestamp, the end time, and the count. Each timestamp is converted with Long.valueOf and
 * read as milliseconds since the epoch. It is formatted with the default locale and the device's
 * time zone.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.model.ActivityLogEntry;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MotionLogAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	private ArrayList<ActivityLogEntry> logs;

	public MotionLogAdapter(Activity activity, SensorInfo sensorinfo,
			ArrayList<ActivityLogEntry> logs) {
		context = activity;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.logs = logs;
	}

	/**
	 * Only replaces the list; the view updates after notifyDataSetChanged.
	 */
	public void setLogs(ArrayList<ActivityLogEntry> logs) {
		this.logs = logs;
	}

	@Override
	public int getCount() {
		if (logs != null) {
			return logs.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// A null list or an out-of-range position yields null.
		if (logs != null && logs.size() > position) {
			return logs.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.motion_sensor_logs_item,
					null);
			holder = new LogHolder();
			holder.dateView = (TextView) convertView
					.findViewById(R.id.log_date);
			holder.beginView = (TextView) convertView
					.findViewById(R.id.begin_time);
			holder.endView = (TextView) convertView.findViewById(R.id.end_time);
			holder.countView = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);

		} else {
			holder = (LogHolder) convertView.getTag();
		}
		// The entry is fetched through getItem.
		ActivityLogEntry log = (ActivityLogEntry) getItem(position);
		// Two formatters are built on every bind: one for the date and one for the 24-hour hours
		// and minutes.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy",
				Locale.getDefault());
		SimpleDateFormat stf = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		String date = sdf.format((new Date(Long.valueOf(log.getBeginTime()))));
		// Date and start time come from the same timestamp. The end shows only hours and minutes,
		// so an entry that runs into another day carries no second date.
		String begin = stf.format((new Date(Long.valueOf(log.getBeginTime()))));
		String end = stf.format((new Date(Long.valueOf(log.getEndTime()))));

		holder.dateView.setText(date);
		holder.beginView.setText(begin);
		holder.endView.setText(end);
		holder.countView.setText(String.valueOf(log.getCount()));
		return convertView;
	}

	class LogHolder {
		TextView dateView;
		TextView beginView;
		TextView endView;
		TextView countView;
	}
}
