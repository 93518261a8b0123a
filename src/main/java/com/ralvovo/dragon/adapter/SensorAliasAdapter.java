/*
 * Lists the devices of one SiteTree room with each device's name and value, greying out disabled
 * ones, and opens a caller-chosen activity for the tapped device. getView attaches a small record
 * with the room id, device note and device id to each row's clickable layout. The adapter's own
 * onClick reads that record to fill the intent extras. A null room yields an empty list.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.model.SiteTree;
import com.ralvovo.wwalarmdragon.R;

class SensorAliasAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context context;
	private Class targetClass;

	private LayoutInflater inflater;

	private SiteTree.SiteRoom sensorGroup = null;

	SensorAliasAdapter(Context context, SiteTree.SiteRoom group, Class dest)
	{
		this.context = context;
		this.sensorGroup = group;
		this.targetClass = dest;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return sensorGroup != null ? sensorGroup.getDevices().size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		if (sensorGroup != null && sensorGroup.getDevices().size() > position)
		{
			return sensorGroup.getDevices().get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SensorViewHolder holder;
		View rowView = convertView;

		// A recycled view is reused only if its tag holds this adapter's holder; otherwise a new
		// row is inflated.
		if (rowView == null || !(rowView.getTag() instanceof SensorViewHolder))
		{
			holder = new SensorViewHolder();

			rowView = inflater.inflate(R.layout.alias_sensor_item, parent, false);

			holder.infoLayout = (LinearLayout) rowView.findViewById(R.id.sensor_info_layout);
			holder.infoLayout.setOnClickListener(this);

			holder.nameText = (TextView) rowView.findViewById(R.id.sensor_name);
			// The layout's original colors are kept so an enabled sensor's name can be restored
			// after a recycled row was greyed.
			holder.nameColors = holder.nameText.getTextColors();
			holder.aliasText = (TextView) rowView.findViewById(R.id.sensor_alias);

			rowView.setTag(holder);
		}
		else
		{
			holder = (SensorViewHolder) rowView.getTag();
		}

		// populate the row view with data
		SiteTree.SiteDevice sensor = sensorGroup.getDevices().get(position);
		if (sensor != null)
		{
			holder.nameText.setText(sensor.getSensorName());

			if (!sensor.isEnabled())
			{
				// show greyed out if sensor is not enabled
				holder.nameText.setTextColor(Color.GRAY);
			}
			else
			{
				holder.nameText.setTextColor(holder.nameColors);
			}

			holder.aliasText.setText(sensor.getSensorValue());

			// for onClick to send correct data to next activity
			SensorIntentData sd = new SensorIntentData();
			// The room id goes out as "OPU_UID", the device note as "type" and the device id as
			// "SENSOR_UID".
			sd.opuUid = sensorGroup.getRoomId();
			sd.sensorType = sensor.getSensorNote();
			sd.sensorUid = sensor.getSensorId();
			holder.infoLayout.setTag(sd);
		}

		return rowView;
	}

	/**
	 * Opens the target activity for the clicked sensor item.
	 */
	@Override
	public void onClick(View v)
	{
		// Only clicks from a row's info layout are handled; that layout's tag was set by getView
		// on the latest bind.
		if (v.getId() == R.id.sensor_info_layout)
		{
			SensorIntentData sd = (SensorIntentData) v.getTag();

			Intent intent = new Intent(context, targetClass);
			intent.putExtra("type", sd.sensorType);
			intent.putExtra("OPU_UID", sd.opuUid);
			intent.putExtra("SENSOR_UID", sd.sensorUid);
			context.startActivity(intent);
		}
	}

	private class SensorIntentData
	{
		String sensorType;
		String opuUid;
		String sensorUid;
	}

	class SensorViewHolder
	{
		LinearLayout infoLayout;
		TextView nameText; // sensor name
		ColorStateList nameColors; // layout colors of nameText
		TextView aliasText; // sensor alias
	}
}
