/*
 * Binds a list of events to rows that each show a snapshot thumbnail and the event description.
 * The thumbnail is JPEG bytes fetched from EventManager by camera id and snapshot id, decoded on
 * every bind. Rows are recycled through a ViewHolder stored in the view tag, so findViewById runs
 * only when a row is first inflated.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.OpuEvent;

import app.control.EventManager;
import com.ralvovo.wwalarmdragon.R;


import java.util.ArrayList;

@Deprecated
public class EventListAdapter extends BaseAdapter {
    private ArrayList<OpuEvent> events;
    private LayoutInflater inflater;


    public EventListAdapter(Context context, ArrayList<OpuEvent> results, OpuDevice member) {
        events = results;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        if (events != null) {
            return events.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered or an entry
        // is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false gives the row correct layout params
            // without adding it; the ListView adds it itself.
            convertView = inflater.inflate(R.layout.event_item_list, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.event_camera_icon);
            holder.text = (TextView) convertView.findViewById(R.id.eventItemText);
            convertView.setTag(holder);
        } else {
            // Get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }

        OpuEvent event = events.get(position);
        if (event != null) {
            // get image
            byte[] image = EventManager.getInstance().getJpeg(event.getCameraId(), event.getSnapshotId());
            if (image != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                holder.icon.setImageBitmap(bmp);
            } else {
                // The blank drawable is set explicitly so a recycled row does not keep the
                // previous event's picture.
                holder.icon.setImageResource(R.drawable.ipcam_blank);
            }

            holder.text.setText(event.getDescription());
        }

        return convertView;
    }

    /**
     * Holds the two child views looked up once per inflated row and reused while that row is
     * recycled.
     */
    final class ViewHolder {
        ImageView icon;
        TextView text;
    }

}
