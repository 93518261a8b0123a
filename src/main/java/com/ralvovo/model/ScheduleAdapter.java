/*
 * Shows a ScheduleProvider's rows in a RecyclerView, inflating one schedule_simple_item per entry
 * in provider.getItems(). The title, value and optional switch label of each row come from the
 * provider by position. Tapping a row calls provider.onItemClick with the adapter's activity.
 */
package com.ralvovo.model;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.wwalarmdragon.R;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {

    /**
     * Looks up the four row views once when the holder is created, so binding can reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView valueView;
        public View parentView;
        private TextView switchView;
        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.schedule_simple_item_option_title);
            valueView = (TextView) itemView.findViewById(R.id.schedule_simple_item_option_value);
            switchView = (TextView) itemView.findViewById(R.id.schedule_simple_item_option_switch);
            parentView = itemView.findViewById(R.id.schedule_simple_item_parent_view);
        }
    }

    private ScheduleProvider provider;
    private Activity activity;

    public ScheduleAdapter(Activity activity, ScheduleProvider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleView.setText(provider.getTitle(position));
        holder.valueView.setText(provider.getValue(position));
        // The click ignores position, so every row makes the same onItemClick call.
        holder.parentView.setOnClickListener(v -> provider.onItemClick(activity));
        // GONE is set only in the else branch; the if branch sets the text without touching
        // visibility.
        if (provider.isSwitchVisible()) {
            holder.switchView.setText(provider.getSwitchLabel(position));
        } else {
            holder.switchView.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.schedule_simple_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (provider != null) {
            return provider.getItems().size();
        }
        return 0;
    }

}
