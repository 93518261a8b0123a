/*
 * Lists strings as checkable rows and checks a row when the state encoded from this adapter's mode
 * and the row position equals the ScheduleElement's current state. The mode is fixed at
 * construction, so one adapter always compares against one mode's encoding; rows are recycled
 * through a ViewHolder kept in the view tag.
 */
package com.ralvovo.dragon.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ralvovo.model.ScheduleElement;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

final class DeviceIndexAdapter extends BaseAdapter {
    private ArrayList<String> items;
    private int mode;
    private ScheduleElement state;

    final class ViewHolder {
        CheckedTextView checkedText;

        ViewHolder() {
        }
    }

    DeviceIndexAdapter(int mode, ArrayList<String> data, ScheduleElement state) {
        this.mode = mode;
        this.items = data;
        this.state = state;
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Every position returns the shared ScheduleElement rather than the row's text.
        return this.state;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.clickable_device_list_item, parent, false);
            viewHolder.checkedText = (CheckedTextView) convertView.findViewById(R.id.device_checked);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Positions at or past the list size skip binding, leaving a recycled row with its earlier
        // text and check mark.
        if (this.items.size() > position) {
            viewHolder.checkedText.setText(this.items.get(position));
            // The encoded value is compared with equals, so two distinct but equal encodings still
            // check the row.
            viewHolder.checkedText.setChecked(ScheduleElement.encodeState(this.mode, position).equals(this.state.getState()));
        }
        return convertView;
    }
}
