/*
 * Feeds a list view with DeviceInfo rows that each show a device id plus a CheckedTextView
 * carrying the label and checked state. Rows are recycled through a ViewHolder kept in the view
 * tag, so views are looked up only when a row is first inflated. The checked state is read from
 * the model on every bind, so a change to a DeviceInfo shows once the list rebinds.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.ralvovo.model.DeviceInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class SelectableListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DeviceInfo> items;

    public SelectableListAdapter(Context ctx, ArrayList<DeviceInfo> itemList) {
        context = ctx;
        items = itemList;
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The index is used as the id, so ids are not stable across list changes.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup group) {
        View sharedItem = view;
        // The inflater is fetched from the stored context on each call and used only when no
        // recycled view is available.
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = null;

        // check if all the view objects are created...
        if (sharedItem == null) {
            // attachToRoot false gives the row layout params from the parent without adding it;
            // the list view adds it.
            sharedItem = inflater.inflate(R.layout.clickable_device_list_item, group, false);
            holder = new ViewHolder();
            holder.idView = (TextView) sharedItem.findViewById(R.id.device_id);
            holder.checkedView = (CheckedTextView) sharedItem.findViewById(R.id.device_checked);

            sharedItem.setTag(holder);
        } else {
            holder = (ViewHolder) sharedItem.getTag();
        }

        // now we fill in our views...time to get data
        if (items.size() > 0) {
            // Runs only for a non-empty list, and the index comes from the list view within
            // getCount, so it is in range.
            DeviceInfo item = items.get(index);
            holder.idView.setText(item.getDeviceId());
            holder.checkedView.setText(item.getLabel());
            // Checked state is reapplied every time, so a recycled row never keeps a neighbour's
            // tick.
            holder.checkedView.setChecked(item.isChecked());
        }

        return sharedItem;
    }

    // used to make the viewing fast...caching
    public final class ViewHolder {
        /**
         * Public fields filled once when the row is inflated, then read through the view tag on
         * later binds.
         */
        public TextView idView;
        public CheckedTextView checkedView;
    }
}
