/*
 * Shows each schedule entry from the ScheduleEditorState as an expandable row with an option list,
 * an optional index list, and an hour/minute/AM-PM wheel picker. onCreateViewHolder attaches click
 * and wheel listeners once per row view. Each listener reads the holder's current adapter position
 * when it fires. onBindViewHolder fills the labels, list adapters and wheel positions for the
 * element at that position. Edits are written straight back to the ScheduleElement objects in
 * provider.getSchedules(). Opening one panel closes some of the others, and opening a panel on the
 * last row posts a delayed scroll through the activity.
 */
package com.ralvovo.dragon.ui;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.wwalarmdragon.R;

import java.util.Calendar;
import java.util.Locale;

import util.log.Logger;

final class ScheduleDetailAdapter extends
        RecyclerView.Adapter<ScheduleDetailAdapter.ScheduleDetailViewHolder> {
    /**
     * Static, so every adapter instance posts its delayed scroll runnables through this one
     * Handler.
     */
    private static Handler handler = new Handler();
    /**
     * Supplies the schedule list, labels, sensor and schedule type, and time formatting; every row
     * reads and writes through it.
     */
    private ScheduleEditorState provider;
    private ScheduleDetailActivity activity;

    /**
     * Built once in the constructor and shared by all rows; onBindViewHolder attaches them to each
     * row's wheels.
     */
    private ArrayWheelAdapter<String> minuteAdapter;
    private ArrayWheelAdapter<String> monthAdapter;
    private ArrayWheelAdapter<String> periodAdapter;

    public static class ScheduleDetailViewHolder extends RecyclerView.ViewHolder {
        View removeButton;
        TextView optionTitle;
        TextView optionValue;
        TextView timeValue;
        ListView optionList;

        WheelVerticalView hourWheel;
        WheelVerticalView minuteWheel;
        WheelVerticalView unitWheel;

        ImageView optionArrow;
        ImageView timeArrow;

        View timeValueLayout;
        View optionLayout;
        View timeLayout;

        LinearLayout indexLayout;
        TextView indexTitle;
        TextView indexValue;
        ImageView indexArrow;
        ListView indexList;

        public ScheduleDetailViewHolder(View v) {
            super(v);

            removeButton = v
                    .findViewById(R.id.schedule_detail_item_remove);
            optionTitle = (TextView) v
                    .findViewById(R.id.schedule_detail_item_option_title);
            optionValue = (TextView) v
                    .findViewById(R.id.schedule_detail_item_option_value);
            timeValue = (TextView) v.findViewById(R.id.schedule_detail_item_time_value);

            optionList = (ListView) v.findViewById(R.id.schedule_detail_item_option_list_view);

            hourWheel = (WheelVerticalView) v.findViewById(R.id.schedule_detail_item_hour);
            minuteWheel = (WheelVerticalView) v.findViewById(R.id.schedule_detail_item_minute);
            unitWheel = (WheelVerticalView) v.findViewById(R.id.schedule_detail_item_clock_unit);

            optionArrow = (ImageView) v
                    .findViewById(R.id.schedule_detail_item_option_arrow_image);
            timeArrow = (ImageView) v.findViewById(R.id.schedule_detail_item_time_arrow_image);

            timeValueLayout = v.findViewById(R.id.schedule_detail_item_time_value_layout);
            optionLayout = v.findViewById(R.id.schedule_detail_item_option_layout);
            timeLayout = v.findViewById(R.id.schedule_detail_item_time_layout);

            indexLayout = (LinearLayout) v.findViewById(R.id.index_layout);

            LinearLayout indexItem = (LinearLayout) v.findViewById(R.id.schedule_detail_item_index_layout);
            indexTitle = (TextView) v.findViewById(R.id.schedule_detail_item_index_title);
            indexValue = (TextView) v.findViewById(R.id.schedule_detail_item_index_value);

            indexArrow = (ImageView) v.findViewById(R.id.schedule_detail_item_index_arrow_image);
            indexList = (ListView) v.findViewById(R.id.schedule_detail_item_index_list_view);
        }
    }

    /**
     * The wheel adapters are built with activity as their context, so activity must be assigned
     * before initWheelAdapters runs; swapping these steps would hand the adapters a null context.
     */
    ScheduleDetailAdapter(ScheduleDetailActivity context,
                          ScheduleEditorState provider) {

        this.activity = context;
        this.provider = provider;
        initWheelAdapters();
    }

    /**
     * Compares the sensor type with the literal "5212"; a null id counts as no match, so such rows
     * hide the index section.
     */
    private boolean isModel5212() {
        String sensorType = provider.getSensorTypeId();
        return sensorType != null && sensorType.equals("5212");
    }

    /**
     * Builds the values behind the three wheels. There are twelve entries "01" to "12", shown on
     * the hour wheel despite the month names, and sixty entries "00" to "59". The last array holds
     * the locale's short names for the two halves of the day. For example, loop value 7 is stored
     * at index 6 as "07".
     */
    private void initWheelAdapters() {
        final String weekMonth[] = new String[12];
        final String minute[] = new String[60];
        final String utils[] = new String[2];
        final Calendar calendar = Calendar.getInstance();

        int month;
        for (month = 1; month <= 12; ++month) {
            weekMonth[month - 1] = String.format(Locale.getDefault(), "%02d", month);
        }
        for (int m = 0; m < 60; m++) {
            minute[m] = String.format(Locale.getDefault(), "%02d", m);
        }
        // Setting AM_PM before asking for its display name yields the locale's own text for that
        // half, so index 0 holds AM and index 1 holds PM.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        utils[0] = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT,
                Locale.getDefault());

        calendar.set(Calendar.AM_PM, Calendar.PM);
        utils[1] = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT,
                Locale.getDefault());


        // All three adapters render their items with the same centered layout and text view id.
        monthAdapter = new ArrayWheelAdapter<>(activity, weekMonth);
        monthAdapter.setItemResource(R.layout.wheel_text_centered);
        monthAdapter.setItemTextResource(R.id.text);
        minuteAdapter = new ArrayWheelAdapter<>(activity, minute);
        minuteAdapter.setItemResource(R.layout.wheel_text_centered);
        minuteAdapter.setItemTextResource(R.id.text);
        periodAdapter = new ArrayWheelAdapter<>(activity, utils);
        periodAdapter.setItemResource(R.layout.wheel_text_centered);
        periodAdapter.setItemTextResource(R.id.text);
    }

    /**
     * Listeners are attached here, once per created view, not on each bind. Each one calls
     * holder.getAdapterPosition() when it fires, so a recycled row acts on whichever element it
     * currently shows.
     */
    @Override
    public ScheduleDetailAdapter.ScheduleDetailViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View myView = inflater.inflate(R.layout.schedule_detail_item, viewGroup, false);
        final ScheduleDetailViewHolder holder = new ScheduleDetailViewHolder(myView);

        // For schedule type 1002 the whole option section is hidden and gets no click listener;
        // the index section is then left as the layout defines it.
        if (provider.getScheduleType() == 1002) {
            holder.optionLayout.setVisibility(View.GONE);
        } else {

            // Only for the "5212" sensor is the index section shown and made clickable; other
            // sensors hide it.
            if (isModel5212()) {
                bindSwitchButton(holder);
            } else {
                holder.indexLayout.setVisibility(View.GONE);
            }
            // Toggles the option list; opening it also closes the time picker and, for "5212", the
            // index list.
            holder.optionLayout.setOnClickListener(v -> {
                if (holder.optionList.getVisibility() == View.VISIBLE) {
                    DragonUiHelper.collapseView(holder.optionList);
                    holder.optionArrow.setImageResource(R.drawable.expand_right_view);
                } else {
                    holder.optionList.setVisibility(View.VISIBLE);
                    DragonUiHelper.setListViewHeight(holder.optionList);
                    holder.optionArrow.setImageResource(R.drawable.expand_down_view);
                    // Only on the last row, a scroll to the final item is posted 50 ms later,
                    // after this click handler has returned.
                    if (holder.getAdapterPosition() == getItemCount() - 1) {
                        handler.postDelayed(refreshRunnable, 50);
                    }
                    collapseView(holder.timeValueLayout, holder.timeArrow);
                    if (isModel5212()) {
                        collapseView(holder.indexList, holder.indexArrow);
                    }
                }
            });
        }

        // Toggles the time picker; opening it closes the index list for "5212" but leaves the
        // option list as it is.
        holder.timeLayout.setOnClickListener(v -> {
            if (holder.timeValueLayout.getVisibility() == View.VISIBLE) {
                DragonUiHelper.collapseView(holder.timeValueLayout);
                holder.timeArrow.setImageResource(R.drawable.expand_right_view);
            } else {
                holder.timeValueLayout.setVisibility(View.VISIBLE);
                holder.timeArrow.setImageResource(R.drawable.expand_down_view);
                if(isModel5212()) {
                    collapseView(holder.indexList, holder.indexArrow);
                }
                if (holder.getAdapterPosition() == getItemCount() - 1) {
                    handler.postDelayed(refreshRunnable, 50);
                }
            }
        });

        // One listener serves all three wheels. Any change re-reads all of them, formats the time
        // through the provider, shows it and stores it on the element.
        OnWheelChangedListener wheelListener = (wheel, oldValue, newValue) -> {
            int position = holder.getAdapterPosition();
            // A holder not tied to a data position, for example while its row is being removed,
            // reports NO_POSITION (-1), which get(position) could not handle.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            String time = provider.formatPickedTime(holder.hourWheel, holder.minuteWheel, holder.unitWheel);
            holder.timeValue.setText(time);
            provider.getSchedules().get(position).setTime(time);
        };

        holder.hourWheel.addChangingListener(wheelListener);
        holder.minuteWheel.addChangingListener(wheelListener);
        holder.unitWheel.addChangingListener(wheelListener);

        // Choosing an option stores the clicked row index as the element's type, and the label
        // shown afterwards is provider.getLabel of that index. The order of provider.getLabels()
        // therefore has to line up with those type values.
        holder.optionList
                .setOnItemClickListener((parent, view, position, id) -> {
                    ScheduleElement item = (ScheduleElement) parent.getItemAtPosition(position);
                    item.setType(position);

                    holder.optionValue.setText(provider.getLabel(item.getType()));
                    ((DeviceChoiceAdapter) holder.optionList.getAdapter()).notifyDataSetChanged();

                    // The list closes after a pick, so the header shows the new value.
                    DragonUiHelper.collapseView(holder.optionList);
                    holder.optionArrow.setImageResource(R.drawable.expand_right_view);
                });

        // The index list's click handler is wired only for "5212", the only rows where the index
        // section is visible.
        if (isModel5212()) {
            holder.indexList
                    .setOnItemClickListener((parent, view, position, id) ->
                            onIndexSelected(holder, parent, position)
                    );
        }

        View removeButton = holder.removeButton;
        // Removal is delegated to the provider, which owns the schedule list.
        removeButton.setOnClickListener(v -> {
            provider.removeSchedule(holder.getAdapterPosition());
        });
        DragonUiHelper.applyPressedFilter(removeButton);

        // Non-cyclic wheels stop at their ends, so the hour cannot wrap from "12" to "01" and the
        // minute cannot wrap from "59" to "00".
        holder.hourWheel.setCyclic(false);
        holder.minuteWheel.setCyclic(false);
        holder.unitWheel.setCyclic(false);

        return holder;
    }

    /**
     * Acts only on an open panel, so the arrow is reset only when something actually closes; used
     * to shut neighbouring panels.
     */
    private void collapseView(View view, ImageView arrow) {
        if (view.getVisibility() == View.VISIBLE) {
            DragonUiHelper.collapseView(view);
            arrow.setImageResource(R.drawable.expand_right_view);
        }
    }

    /**
     * Sets the index section's title, shows it and makes its header toggle the index list. Opening
     * the list closes both the time picker and the option list.
     */
    private void bindSwitchButton(final ScheduleDetailViewHolder schedule) {
        schedule.indexTitle.setText(R.string.switch_title);
        schedule.indexLayout.setVisibility(View.VISIBLE);
        schedule.indexLayout.setOnClickListener(v -> {
            if (schedule.indexList.getVisibility() == View.VISIBLE) {
                DragonUiHelper.collapseView(schedule.indexList);
                schedule.indexArrow.setImageResource(R.drawable.expand_right_view);
            } else {
                schedule.indexList.setVisibility(View.VISIBLE);
                DragonUiHelper.setListViewHeight(schedule.indexList);
                schedule.indexArrow.setImageResource(R.drawable.expand_down_view);
                if (schedule.getAdapterPosition() == getItemCount() - 1) {
                    handler.postDelayed(refreshRunnable, 50);
                }
                if (schedule.timeValueLayout.getVisibility() == View.VISIBLE) {
                    DragonUiHelper.collapseView(schedule.timeValueLayout);
                    schedule.timeArrow.setImageResource(R.drawable.expand_right_view);
                }

                if (schedule.optionList.getVisibility() == View.VISIBLE) {
                    DragonUiHelper.collapseView(schedule.optionList);
                    schedule.optionArrow.setImageResource(R.drawable.expand_right_view);
                }
            }
        });
    }

    /**
     * Posted after a panel expands on the last row; asks the activity to scroll to the final item.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            activity.scrollToLastItem();
        }
    };

    /**
     * The new state comes from provider.getNameAt(position), not from the list row. The shown text
     * is provider.getValueName of that state. The list adapter is then refreshed so its rows
     * redraw against the element's new state.
     */
    private void onIndexSelected(ScheduleDetailViewHolder schedule, AdapterView<?> parent, int position) {
        ScheduleElement item = (ScheduleElement) parent.getItemAtPosition(position);

        item.setState(this.provider.getNameAt(position));
        Logger.log("ScheduleElement index = %s", item.getState());
        schedule.indexValue.setText(this.provider.getValueName(item.getState()));
        ((DeviceIndexAdapter) schedule.indexList.getAdapter()).notifyDataSetChanged();
        DragonUiHelper.collapseView(schedule.indexList);

        schedule.indexArrow.setImageResource(R.drawable.expand_right_view);
    }

    /**
     * Runs on every bind or rebind. A new DeviceChoiceAdapter is created around the current
     * element each time, so the option list edits that element.
     */
    @Override
    public void onBindViewHolder(ScheduleDetailViewHolder view, int i) {
        ScheduleElement item = provider.getSchedules().get(i);

        // For type 1002 the option texts are left unset because that section is hidden.
        if (provider.getScheduleType() != 1002) {
            view.optionTitle.setText(provider.getTitle());
            view.optionValue.setText(provider.getLabel(item.getType()));
        }

        view.timeValue.setText(item.getTimeDisplay());

        DeviceChoiceAdapter myAdapter = new DeviceChoiceAdapter(
                provider.getLabels(), item);
        view.optionList.setAdapter(myAdapter);

        DragonUiHelper.setListViewHeight(view.optionList);

        // For "5212", the index list is rebuilt from the switch labels for this schedule type. Its
        // current text is derived from the element's state.
        if (isModel5212()) {
            DeviceIndexAdapter indexAdapter = new DeviceIndexAdapter(
                    provider.getScheduleType(),
                    ScheduleElement.getSwitchOptionLabels(activity, provider.getScheduleType()),
                    item
            );
            view.indexList.setAdapter(indexAdapter);

            DragonUiHelper.setListViewHeight(view.indexList);
            view.indexValue.setText(provider.getValueName(item.getState()));
        }
        // The shared adapters are re-attached to this row's wheels before setPickedTime moves the
        // wheels to the element's stored time.
        view.hourWheel.setViewAdapter(monthAdapter);
        view.minuteWheel.setViewAdapter(minuteAdapter);
        view.unitWheel.setViewAdapter(periodAdapter);

        provider.setPickedTime(item, view.hourWheel, view.minuteWheel, view.unitWheel);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when no provider is set, so an adapter without state shows no rows.
        return provider != null ? provider.getSchedules().size() : 0;
    }
}
