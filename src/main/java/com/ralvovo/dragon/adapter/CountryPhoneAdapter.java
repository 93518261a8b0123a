/*
 * Adapter that lists plain strings, one per row, in the title TextView of an inflated row layout.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.wwalarmdragon.R;

import java.util.List;

public class CountryPhoneAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> items;

    public CountryPhoneAdapter(Context c, List<String> items) {
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list must be non-null; there is no empty fallback here.
        return items.size();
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
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        if (view == null) {
            // Inflating against the parent without attaching gives the row the parent's layout
            // params; a recycled view is reused, and its TextView is looked up again by id on each
            // bind.
            v = inflater.inflate(R.layout.country_phone_item, parent, false);
        }
        String item = items.get(position);
        TextView textView = (TextView) v.findViewById(R.id.title);
        textView.setText(String.valueOf(item));
        return v;
    }
}
