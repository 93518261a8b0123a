/*
 * Shows each string of a list as a checkable row and checks the row whose position equals the type
 * of a shared ScheduleElement. Rows are recycled through a ViewHolder stored as the view's tag, so
 * each inflated row has its CheckedTextView looked up once.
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

final class DeviceChoiceAdapter extends BaseAdapter {
    private ArrayList<String> items;
    private ScheduleElement state;

    final class ViewHolder {
        CheckedTextView checkedText;

        ViewHolder() {
        }
    }

    /**
     * The list and state are kept by reference, so changes made to them later appear when rows are
     * next bound.
     */
    DeviceChoiceAdapter(ArrayList<String> data, ScheduleElement state) {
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
        // Every position returns the same ScheduleElement, not the row's string.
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
        if (this.items.size() > 0) {
            viewHolder.checkedText.setText(this.items.get(position));
            // At most one row is checked, and only when the type lies in 0 to size minus 1; e.g.
            // type 2 checks the third row.
            viewHolder.checkedText.setChecked(position == this.state.getType());
        }
        return convertView;
    }
}
