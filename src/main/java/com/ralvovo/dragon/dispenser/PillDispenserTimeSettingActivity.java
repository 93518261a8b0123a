/*
 * Lets the user pick a dispense time on three wheels (hours 1 to 12, minutes in quarter hours,
 * AM/PM) and returns it to the caller. The caller can preset the wheels through the HOUR, MINUTE
 * and AMPM extras, and the check item returns the chosen texts under the same keys with RESULT_OK.
 * The wheels are built only on the first onResume; later resumes just rebind the action bar
 * listener, so the user's wheel positions are kept.
 */
package com.ralvovo.dragon.dispenser;

import android.content.Intent;
import android.os.Bundle;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

public class PillDispenserTimeSettingActivity extends BaseActivity {

    private ActionBar actionBar;

    private String hour = "7";
    private String minute = "00";
    private String ampm = "AM";

    private WheelVerticalView hourWheel;
    private WheelVerticalView minuteWheel;
    private WheelVerticalView ampmWheel;

    ArrayWheelAdapter<String> hourAdapter;
    ArrayWheelAdapter<String> minuteAdapter;
    ArrayWheelAdapter<String> ampmAdapter;

    private void setActionBarListener() {
        ActionBar.OnActionBarListener listener = new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int position) {
                // Position -1 finishes with RESULT_OK and no data, so a caller can tell it from a
                // confirmed pick only by the missing extras.
                if (position == -1) {
                    PillDispenserTimeSettingActivity.this.setResult(RESULT_OK);
                    PillDispenserTimeSettingActivity.this.finish();
                } else {
                    ActionItem item = PillDispenserTimeSettingActivity.this.actionBar.getItem(position);

                    int pos = item.getPosition();

                    // Items are matched by the id given to addItemOfType, not by their index in
                    // the bar.
                    if (pos == R.id.action_bar_check) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();

                        // Each extra is the adapter's text at the wheel's current index, e.g. hour
                        // index 6 returns "7" and minute index 0 returns "45".
                        bundle.putString("HOUR", (String) PillDispenserTimeSettingActivity.this.hourAdapter.getItemText(PillDispenserTimeSettingActivity.this.hourWheel.getCurrentItem()));
                        bundle.putString("MINUTE", (String) PillDispenserTimeSettingActivity.this.minuteAdapter.getItemText(PillDispenserTimeSettingActivity.this.minuteWheel.getCurrentItem()));
                        bundle.putString("AMPM", (String) PillDispenserTimeSettingActivity.this.ampmAdapter.getItemText(PillDispenserTimeSettingActivity.this.ampmWheel.getCurrentItem()));

                        intent.putExtras(bundle);

                        PillDispenserTimeSettingActivity.this.setResult(RESULT_OK, intent);
                        PillDispenserTimeSettingActivity.this.finish();
                    }
                }
            }
        };

        this.actionBar.setOnActionBarListener(listener);
        this.actionBar.setTitle(PillDispenserTimeSettingActivity.this.getString(R.string.pill_dispense_time));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pill_dispenser_time_setting);
        this.hourWheel = (WheelVerticalView) this.findViewById(R.id.time_hours_wheel);
        this.minuteWheel = (WheelVerticalView) this.findViewById(R.id.time_minutes_wheel);
        this.ampmWheel = (WheelVerticalView) this.findViewById(R.id.time_ampm_wheel);

        this.actionBar = (ActionBar) findViewById(R.id.action_bar);

        // The check item is added only when the bar has no right button, so it is not added twice.
        if (this.actionBar.getRightBtn() == null) {
            this.actionBar.addItemOfType(ActionItem.ActionType.Check,R.id.action_bar_check);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bar is looked up again and its listener reset on every resume, before the early
        // return below.
        this.actionBar = (ActionBar) this.findViewById(R.id.action_bar);
        setActionBarListener();

        // A non-null hour adapter means the wheels already exist; rebuilding them would reset them
        // to the intent's values.
        if (this.hourAdapter != null) {
            return;
        }

        Intent intent = getIntent();

        // Missing extras fall back to 7:00 AM, the same values the fields start with.
        this.hour = (intent.getStringExtra("HOUR") != null) ? intent.getStringExtra("HOUR") : "7";
        this.minute = (intent.getStringExtra("MINUTE") != null) ? intent.getStringExtra("MINUTE") : "00";
        this.ampm = (intent.getStringExtra("AMPM") != null) ? intent.getStringExtra("AMPM") : "AM";

        setupHourWheel(this.hourWheel);
        setupMinuteWheel(this.minuteWheel);
        setupAmPmWheel(this.ampmWheel);
    }

    private void setupAmPmWheel(WheelVerticalView amPmWheel) {
        String[] data = {"AM", "PM"};

        this.ampmAdapter = new ArrayWheelAdapter<>(this, data);
        this.ampmAdapter.setItemResource(R.layout.wheel_text_centered);
        this.ampmAdapter.setItemTextResource(R.id.text);

        amPmWheel.setViewAdapter(this.ampmAdapter);

        // Any value other than "AM" or "PM" leaves the wheel at its default item.
        if (this.ampm.equals("AM")) {
            amPmWheel.setCurrentItem(0);
        }  else if (this.ampm.equals("PM")) {
            amPmWheel.setCurrentItem(1);
        }
    }

    private void setupHourWheel(WheelVerticalView hourWheel) {
        String[] data = this.createRange(1, 12);

        this.hourAdapter = new ArrayWheelAdapter<>(this, data);
        this.hourAdapter.setItemResource(R.layout.wheel_text_centered);
        this.hourAdapter.setItemTextResource(R.id.text);

        hourWheel.setViewAdapter(this.hourAdapter);
        // Hour text maps to index hour - 1 because the data starts at 1: "7" gives index 6. A
        // non-numeric hour throws NumberFormatException out of onResume.
        hourWheel.setCurrentItem(Integer.parseInt(this.hour) - 1);
    }

    private void setupMinuteWheel(WheelVerticalView minuteWheel) {
        // The order starts at "45", so "00" sits at index 1; the index mapping below must match
        // this array, and any other minute leaves the wheel at its default.
        String[] data = {"45", "00", "15", "30"};

        this.minuteAdapter = new ArrayWheelAdapter<>(this, data);
        this.minuteAdapter.setItemResource(R.layout.wheel_text_centered);
        this.minuteAdapter.setItemTextResource(R.id.text);

        minuteWheel.setViewAdapter(this.minuteAdapter);

        if (this.minute.equals("45")) {
            minuteWheel.setCurrentItem(0);
        } else if (this.minute.equals("00")) {
            minuteWheel.setCurrentItem(1);
        } else if (this.minute.equals("15")) {
            minuteWheel.setCurrentItem(2);
        } else if (this.minute.equals("30")) {
            minuteWheel.setCurrentItem(3);
        }
    }

    /**
     * Builds the inclusive range as strings: createRange(1, 12) gives "1" to "12", and min greater
     * than max gives an empty array.
     */
    private String[] createRange(int min, int max) {
        List<String> a = new ArrayList<>();

        for (int i = min; i <= max; i++ ) {
            a.add(String.valueOf(i));
        }

        return a.toArray(new String[a.size()]);
    }

}
