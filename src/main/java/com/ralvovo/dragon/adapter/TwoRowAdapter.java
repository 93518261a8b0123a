/*
 * Adapter that shows each BackupItem as a recycled two-line row, with the title on the first line
 * and the subtitle on the second.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.model.BackupItem;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class TwoRowAdapter extends BaseAdapter {
    private ArrayList<BackupItem> items;
    private LayoutInflater inflater;

    public TwoRowAdapter(Context context, ArrayList<BackupItem> items) {
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no null or range check, so callers must pass a position below getCount on a
        // non-null list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        TwoRowViewHolder holder;
        // A row and its two TextViews are inflated and looked up once, then kept in the tag
        // holder; recycled rows read them back instead of searching the view tree.
        if (convertView == null) {
            holder = new TwoRowViewHolder();
            // Inflated without a parent, so the layout root's own layout params are not applied.
            convertView = inflater.inflate(R.layout.simple_two_row_listitem,
                    null);
            holder.primaryText = (TextView) convertView
                    .findViewById(R.id.firstText);
            holder.secondaryText = (TextView) convertView
                    .findViewById(R.id.secondText);
            convertView.setTag(holder);
        } else {
            holder = (TwoRowViewHolder) convertView.getTag();
        }
        BackupItem selectedItem = items.get(position);
        holder.primaryText.setText(selectedItem.getTitle());
        holder.secondaryText.setText(selectedItem.getSubtitle());
        return convertView;
    }

    final class TwoRowViewHolder {
        TextView primaryText;
        TextView secondaryText;
    }
}
