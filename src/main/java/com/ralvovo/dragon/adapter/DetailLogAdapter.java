/*
 * Adapter that turns a list of lock log entries into rows, each showing a localized event message
 * and a formatted time. An entry's event type picks a string resource from a shared map, and the
 * entry's user code is formatted into that string. setItems only swaps the list reference.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.dragon.lock.zwave.LockLogEntry;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Locale;

public class DetailLogAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<LockLogEntry> items;

    private LayoutInflater inflater;

    public DetailLogAdapter(Context context, ArrayList<LockLogEntry> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(ArrayList<LockLogEntry> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list yield null instead of throwing, and getView
        // checks for that null.
        if (items != null && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup container) {
        DetailLogViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.detail_log_item, null);
            holder = new DetailLogViewHolder();
            holder.eventTypeText = (TextView) convertView.findViewById(R.id.event_type);
            holder.eventTimeText = (TextView) convertView.findViewById(R.id.event_time);
            convertView.setTag(holder);
        } else {
            holder = (DetailLogViewHolder) convertView.getTag();
        }
        LockLogEntry item = (LockLogEntry) getItem(position);
        if (item != null) {
            // The message resource is used as a format pattern under the default locale with the
            // user code as its only argument; a pattern without a placeholder simply ignores the
            // code.
            int messageId = DeviceResourceMaps.lockEventMessages.get(item.getEventType());
            String eventText = String.format(Locale.getDefault(), context.getString(messageId), item.getUserCode());
            holder.eventTypeText.setText(eventText);
            String timeStr = DateUtils.formatMillisDateTime(item.getTime());
            holder.eventTimeText.setText(timeStr);
        }
        return convertView;
    }
    
    private class DetailLogViewHolder {
        private TextView eventTypeText;

        private TextView eventTimeText;

    }
}
