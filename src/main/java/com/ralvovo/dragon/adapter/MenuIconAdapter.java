/*
 * Binds a list of IndexedText entries to menu rows, each showing an icon and the entry's text; the
 * entry's index is used as the drawable resource id. Rows are recycled, with their two views
 * cached in a holder on the tag. The list is held by reference and owned by the caller.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.model.IndexedText;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class MenuIconAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<IndexedText> items;
    public MenuIconAdapter(Context context, ArrayList<IndexedText> items) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a null list or a position at or past its end.
        if (items != null && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuIconViewHolder holder;
        View rowView = convertView;

        if (convertView == null) {
            holder = new MenuIconViewHolder();

            // Inflating with a null parent means the layout root's own layout parameters are not
            // applied; the list supplies its defaults instead.
            rowView = inflater.inflate(R.layout.menu_list_item, null);
            holder.iconView = (ImageView)rowView.findViewById(R.id.icon);
            holder.textView = (TextView)rowView.findViewById(R.id.text);

            rowView.setTag(holder);
        } else {

            holder = (MenuIconViewHolder)convertView.getTag();
        }

        IndexedText item = items.get(position);
        if (item != null) {
            holder.iconView.setImageResource(item.index);
            holder.textView.setText(item.text);
        }

        return rowView;
    }

    final class MenuIconViewHolder {
        ImageView iconView;   // Icon image
        TextView textView;   // Menu title
    }
}
