/*
 * Backs an editable list of dispenser times, where each row shows the hours, minutes and AM/PM of
 * one DispenserTime plus a delete icon. addTime appends to the shared list, re-sorts it by minutes
 * since midnight as computed by toMinutes, then refreshes. The delete icon's listener removes its
 * row's index and shows a toast. A separate selected-index path lets callers remove an entry
 * without a row click.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvovo.model.DispenserTime;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class PillTimeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DispenserTime> times;
	/**
	 * Starts at 0 and changes only through setSelectedIndex, which ignores negative values.
	 */
	private int selectedIndex;
	private LayoutInflater inflater;

	public PillTimeAdapter(Context context, ArrayList<DispenserTime> times) {
		this.context = context;
		this.times = times;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The null check covers a null entry only. The index itself must be in range, or get throws.
	 */
	private void removeAt(int pIndex) {
		if (times != null && times.get(pIndex) != null) {
			times.remove(pIndex);
		}
	}

	/**
	 * sort the times ascending order - bubble sort
	 */
	private void sortByTime() {
		// Runs size passes of adjacent swaps, so the list ends ascending however unsorted it was.
		// For example, 1:30 PM (810) and 9:00 AM (540) swap on the first pass.
		for (int i = 0; i < times.size(); i++) {
			for (int j = 0; j < times.size() - 1; j++) {				
				if (toMinutes(times.get(j)) > toMinutes(times.get(j + 1))) {
					// then swap
					DispenserTime tempJ = times.get(j);
					times.set(j, times.get(j + 1));
					times.set(j + 1, tempJ);
				}
			}
		}
	}	

	@Override
	public int getCount() {
		return times != null ? times.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PillTimeHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			holder = new PillTimeHolder();
			rowView = inflater.inflate(R.layout.pill_dispenser_time_list, parent, false);

			holder.titleText = (TextView) rowView.findViewById(R.id.time_title);
			holder.hoursText = (TextView) rowView.findViewById(R.id.time_hours);
			holder.minutesText = (TextView) rowView.findViewById(R.id.time_minutes);
			holder.ampmText = (TextView) rowView.findViewById(R.id.time_ampm);
			holder.deleteImage = (ImageView) rowView.findViewById(R.id.time_delete_image);
			holder.titleLayout = (RelativeLayout) rowView.findViewById(R.id.time_title_relativelayout);
			rowView.setTag(holder);
		} else {
			holder = (PillTimeHolder) rowView.getTag();
		}
		// Listeners are rebuilt on each bind because the row may be recycled for another position.
		// The captured index is the one at bind time.
		holder.titleLayout.setTag(position);
		holder.deleteImage.setOnClickListener(new DeleteTimeClickListener(position));
		holder.titleText.setText(rowView.getContext().getString(R.string.time));
		holder.hoursText.setText(times.get(position).getHours());
		holder.minutesText.setText(times.get(position).getMinutes());
		holder.ampmText.setText(times.get(position).getAmPm());
		return rowView;
	}

	class DeleteTimeClickListener implements View.OnClickListener {
		private int position;

		public DeleteTimeClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Removing shifts later entries down one place. notifyDataSetChanged then rebinds the
			// rows, so their listeners pick up the new indexes.
			removeAt(position);
			notifyDataSetChanged();
			Toast toast = Toast.makeText(context, context.getResources().getString(R.string.pill_time_delete_notice), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();

		}
	}

	final class PillTimeHolder {
		TextView titleText;
		TextView hoursText;
		TextView minutesText;
		TextView ampmText;
		ImageView deleteImage;
		RelativeLayout titleLayout;
	}

	public void setSelectedIndex(int selectedIndex) {
		if (selectedIndex >= 0)
			this.selectedIndex = selectedIndex;
	}	

	/**
	 * Unlike the row delete, this does not notify the list, so the caller refreshes the view after
	 * it.
	 */
	public void removeSelected() {
		if (times != null && times.get(selectedIndex) != null) {		
			times.remove(selectedIndex);
		}

	}

	public ArrayList<DispenserTime> getTimes() {
		return times != null ? times : null;
	}
	
	/**
	 * Converts the time (Hours:Minutes AM/PM) to minutes
	 * @param times
	 * @return time in minutes
	 */
	private int toMinutes(DispenserTime times) {
		int time_in_min = 0;
		int hours = 0;
		int ampm = 0;
		// Hours and minutes are parsed from strings, so non-numeric text throws
		// NumberFormatException. AM/PM is compared to "AM" exactly, and any other value counts as
		// PM.
		hours = Integer.parseInt(times.getHours()) * 60; // hours in minutes
		// adds the minutes
		hours += Integer.parseInt(times.getMinutes());
		// adds 12 hours if it is 'PM'
		ampm = (times.getAmPm().equals("AM")) ? 0 : 12 * 60;
		// 12 AM maps to the first hour, so 12:10 AM gives 10 minutes rather than 730.
		if (times.getAmPm().equals("AM") && Integer.parseInt(times.getHours()) == 12) {
			hours = Integer.parseInt(times.getMinutes()); // 12:10 a.m = 10 minutes in
													// pillDispenser
			ampm = 0;
		}
		// 12 PM is already past noon through its 12*60 hours term, so no offset is added. For
		// example, 12:15 PM gives 735, while 1:30 PM gives 90 + 720 = 810.
		if (!times.getAmPm().equals("AM") && Integer.parseInt(times.getHours()) == 12) {
			ampm = 0; // 12:xx p.m is already past noon
		}
		time_in_min = hours + ampm;
		return time_in_min;
	}
	
	public void addTime(DispenserTime time) {
		if (time != null && times != null) {
			times.add(time);
			sortByTime();
			notifyDataSetChanged();
		}
	}
}
