/*
 * List adapter that shows one row per ServerEndpoint in a recycled two-text row, coloring the
 * first line by the endpoint's path value. setItems only replaces the list reference and does not
 * call notifyDataSetChanged itself.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.model.ServerEndpoint;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class ConferenceListAdapter extends BaseAdapter {

    private ArrayList<ServerEndpoint> items;
    private LayoutInflater inflater;

    public ConferenceListAdapter(Context c, ArrayList<ServerEndpoint> items) {
        this.items = items;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(final ArrayList<ServerEndpoint> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows appear until a list is supplied.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ConferenceViewHolder holder;
        // A row is inflated and its two TextViews are found only once, then cached in the tag
        // holder; recycled rows read the holder back instead of searching the view tree.
        if (convertView == null) {
            holder = new ConferenceViewHolder();
            convertView = inflater.inflate(R.layout.conference_list_item, null);
            holder.subjectText = (TextView) convertView.findViewById(R.id.subjectText);
            holder.hostnameText = (TextView) convertView.findViewById(R.id.hostnameText);
            convertView.setTag(holder);
        } else {
            holder = (ConferenceViewHolder) convertView.getTag();
        }
        ServerEndpoint item = items.get(position);
        holder.subjectText.setText(item.getPassword());
        holder.hostnameText.setText(item.getUsername());
        System.out.println("------------ meeting subject=" + item.getPassword() + " status=" + item.getPath());
        // A path of exactly "0" grays the subject, and any other value, empty included, turns it
        // blue; both branches set a color, so a recycled row never keeps the old one.
        if (item.getPath().equals("0"))
            holder.subjectText.setTextColor(Color.GRAY);
        else
            holder.subjectText.setTextColor(Color.BLUE);
        return convertView;
    }

    class ConferenceViewHolder {
        public TextView subjectText;
        public TextView hostnameText;
    }
}
