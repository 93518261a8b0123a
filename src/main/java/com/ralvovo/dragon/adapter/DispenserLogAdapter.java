/*
 * Shows a PillSchedule's slots as list rows, newest first, each with a taken or untaken icon and
 * the slot's time. getCount reports the schedule's slot count. getView reads the slot and note
 * arrays at the mirrored index, so both arrays need at least that many entries.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.model.PillSchedule;
import com.ralvovo.wwalarmdragon.R;

public class DispenserLogAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private PillSchedule log;

	public DispenserLogAdapter(Context context, PillSchedule log) {
		this.log = log;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null schedule gives zero rows, so getView, which reads log without a null check, is
		// never asked for a row.
		if (log != null) {
			return log.getSlotCount();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	final class ViewHolder {
		ImageView icon;
		TextView timeText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dispenser_log_list_item, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.taken_icon);
			holder.timeText = (TextView) convertView.findViewById(R.id.taken_trigger_Time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// newest entry first
		final int size = getCount();
		final String[] slots = log.getSlots();
		// Mirrors the position: with 5 slots, position 0 reads index 4 and position 4 reads index
		// 0.
		final int index = size - 1 - position;
		String time = slots[index];
		String note = log.getNotes()[index];
		// An empty time or note clears the icon and text before returning early, so a recycled
		// row does not keep its earlier content.
		if (time.equals("") || note.equals("")) {
			holder.icon.setImageDrawable(null);
			holder.timeText.setText("");
			return convertView;
		}
		// Only the note "1" shows the taken icon; any other non-empty note shows the untaken one.
		if (note.equals("1")) {
			holder.icon.setImageResource(R.drawable.pill_taken_check);
		} else {
			holder.icon.setImageResource(R.drawable.pill_untaken_check);
		}
		holder.timeText.setText(time);

		return convertView;
	}
}
