/*
 * Lets the user edit one pill dispenser's daily schedule of up to six times, each picked on its
 * own row of hour, ten-minute and AM/PM wheels, then sends the schedule to the device and stores
 * it locally. onCreate wires the views and keeps a clone of the stored PillSchedule as a baseline.
 * While changed is false, onStart reads the stored schedule, turns its "HHmm" strings into 12-hour
 * DispenserTime values, sorts them and fills rows 1 to 6 in that order. The add button reveals the
 * first hidden row and a delete icon hides its row, so row visibility decides which times count.
 * Saving packs the visible rows back into "HHmm" strings, rejects duplicate times and gaps under
 * 20 minutes, and then calls DeviceCommandSender and ComgoDataManager; leaving compares the same
 * packed strings with the baseline and asks to save when they differ.
 */
package com.ralvovo.dragon.dispenser;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.PillTimeAdapter;
import com.ralvovo.dragon.arm.OGArmScheduleRepeatPatternActivity;
import com.ralvovo.model.DispenserTime;
import com.ralvovo.model.PillSchedule;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ComgoDataManager;
import app.control.DeviceCommandSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * State lives in two places. The row views and wheels are what collectVisibleTimes and
 * saveSchedule read. A DispenserTime list behind PillTimeAdapter is what the result handlers and
 * the title case in onTouchClick edit. Which times get saved is decided by row visibility, not by
 * the contents of timeSlots.
 */
public class PillDispenserSettingActivity extends BaseActivity {
    /**
     * Filled by onStart from the stored slots and sorted by time of day. refreshViews applies
     * entry 0 to row 1, entry 1 to row 2, and so on.
     */
    private ArrayList<DispenserTime> times;
    /**
     * Backs the list view and both activity-result paths. Its size drives the enable toggle,
     * through the observer registered in onCreate and through onActivityResult.
     */
    private PillTimeAdapter timeAdapter;
    private ActionBar actionBar;
    private TextView repeatText;
    /**
     * Its checked state becomes enabledState, "1" or "0", when the page is left or saved.
     */
    private ToggleButton enableToggle;
    /**
     * Both ids come from the launching Intent's OPU_UID and SENSOR_UID extras, and they key every
     * read and write of the schedule.
     */
    private String opuUid = "";
    private String sensorUid = "";
    /**
     * Passed unchanged to the device command and to the store. Only onStart sets it, from the
     * schedule's getAdsn.
     */
    private String scheduleName = "";
    /**
     * Holds one character per weekday. getRepeatText reads index 0 as Sunday, and "1" marks a
     * selected day. The default selects all seven days.
     */
    private String repeatDays = "1111111";
    /**
     * Status string. In refreshViews, "0" leaves the toggle off and any other value turns it on.
     */
    private String enabledState = "0";
    /**
     * Read from the schedule's getSerial in onStart.
     */
    private String mode = "";
    private TextView pendingText;

    private ViewGroup time1WheelView;
    private TextView time1Text;
    /**
     * Schedule times as 24-hour "HHmm" strings, with "" for unused entries. onStart replaces this
     * array with the stored one, and the wheel listeners write a row's time into that row's own
     * index. finishOrAskToSave and saveSchedule replace it with the packed visible times.
     */
    private String[] timeSlots = {"0700", "", "", "", "", ""};
    /**
     * When true, onStart skips reloading from the store, so edits survive a return from another
     * activity. It is set by opening the time editor and by finishOrAskToSave when that method
     * finds a difference.
     */
    private boolean changed = false;

    /**
     * Each row N has hour, minute and AM/PM wheels (hourWheelN, minuteWheelN, ampmWheelN), a
     * picker container timeNWheelView, a row timeNView, a label timeNText and a divider lineN.
     */
    private WheelVerticalView hourWheel1;
    private WheelVerticalView minuteWheel1;
    private WheelVerticalView ampmWheel1;

    private WheelVerticalView hourWheel2;
    private WheelVerticalView minuteWheel2;
    private WheelVerticalView ampmWheel2;

    private ViewGroup time3WheelView;
    private WheelVerticalView hourWheel3;
    private WheelVerticalView minuteWheel3;
    private WheelVerticalView ampmWheel3;
    private TextView time3Text;

    private ViewGroup time4WheelView;
    private WheelVerticalView hourWheel4;
    private WheelVerticalView minuteWheel4;
    private WheelVerticalView ampmWheel4;
    private TextView time4Text;

    private ViewGroup time5WheelView;
    private WheelVerticalView hourWheel5;
    private WheelVerticalView minuteWheel5;
    private WheelVerticalView ampmWheel5;
    private TextView time5Text;

    private ViewGroup time6WheelView;
    private WheelVerticalView hourWheel6;
    private WheelVerticalView minuteWheel6;
    private WheelVerticalView ampmWheel6;
    private TextView time6Text;

    /**
     * Filled as a side effect of formatSlotTime and read by areSlotsTwentyMinutesApart. An entry stays null
     * until its slot has been formatted once.
     */
    private Date[] slotDates = new Date[6];

    /**
     * Produces the stored form, so 7:30 PM becomes "1930".
     */
    private SimpleDateFormat timeFormat24 = new SimpleDateFormat("HHmm", Locale.getDefault());
    /**
     * Produces the label form, such as "07:30". formatSlotTime appends the locale's AM/PM marker
     * after a space.
     */
    private SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm", Locale.getDefault());

    private ViewGroup time1View;
    private ViewGroup time2View;
    private ViewGroup time3View;
    private ViewGroup time4View;
    private ViewGroup time5View;
    private ViewGroup time6View;
    private ViewGroup time2WheelView;

    private TextView time2Text;
    /**
     * Only finishOrAskToSave reads this. The values shown on the page come from the fresh read in
     * onStart, not from this object.
     */
    private PillSchedule schedule;
    /**
     * line0 is shown with any row and hidden when the last visible row is deleted. line1 to line6
     * follow their own rows.
     */
    private View line0;
    private View line1;
    private View line2;
    private View line3;
    private View line4;
    private View line5;
    private View line6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pill_dispenser_page);

        Intent intent = getIntent();
        // When an extra is absent, getStringExtra returns null, and null replaces the "" default.
        opuUid = intent.getStringExtra("OPU_UID");
        sensorUid = intent.getStringExtra("SENSOR_UID");
        try {
            // Works on a clone so the stored values stay as the baseline that finishOrAskToSave
            // compares against. A new PillSchedule stands in when nothing is stored for this
            // sensor.
            schedule = ComgoDataManager.getInstance().getPillByUid(sensorUid);
            if(schedule != null){
                schedule = schedule.clone();
            }else{
                schedule = new PillSchedule(sensorUid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Adds the check item only when the bar has no right button yet.
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        if (actionBar.getRightBtn() == null) {
            actionBar.addItemOfType(ActionItem.ActionType.Check,
                    R.id.action_bar_check);
        }
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int position) {
                //back
                if (position == -1) {
                    // Position -1 is the bar's back item.
                    finishOrAskToSave();
                    return;
                }

                // The item's own id, not its index in the bar, selects the action.
                switch (actionBar.getItem(position).getPosition()) {
                    case R.id.action_bar_check:
                        // When guardRename returns true, the save is skipped and the page stays
                        // open.
                        if (ProductTourManager.guardRename(PillDispenserSettingActivity.this)) return;
                        saveSchedule();
                        break;
                }

            }
        });

        times = new ArrayList<DispenserTime>();
        timeAdapter = new PillTimeAdapter(this, times);
        // Turns the enable toggle off once the adapter's list is empty. enableToggle is assigned
        // later in onCreate, so this callback must not fire before that assignment.
        timeAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if(timeAdapter.getTimes().size() < 1){
                    enableToggle.setChecked(false);
                }
            }
        });
        ListView list = (ListView) findViewById(R.id.pilldispensertimeListView);
        list.setAdapter(timeAdapter);

        ViewGroup repeatView = (ViewGroup)findViewById(R.id.repeatView);
        repeatView.setOnClickListener((e) -> {
            startActivityForResult(new Intent(this, OGArmScheduleRepeatPatternActivity.class), 0);
        });
        // The repeat view is hidden from the start. repeatDays therefore keeps the value read in
        // onStart, or "1111111" when nothing is stored.
        repeatView.setVisibility(View.GONE);

        ImageView add = (ImageView) findViewById(R.id.addView);
        // Reveals the first hidden row together with its dividers. A revealed row keeps whatever
        // its wheels last showed: either the hour set by initWheels or the time it had before it
        // was deleted. When all six rows are shown, findFirstHiddenSlot returns 0 and the
        // restriction notice appears instead.
        add.setOnClickListener((e) -> {
            int i = findFirstHiddenSlot();
            if(i == 1){
                line0.setVisibility(View.VISIBLE);
                time1View.setVisibility(View.VISIBLE);
                line1.setVisibility(View.VISIBLE);
            }else if(i == 2){
                line0.setVisibility(View.VISIBLE);
                time2View.setVisibility(View.VISIBLE);
                line2.setVisibility(View.VISIBLE);
            }else if(i == 3){
                line0.setVisibility(View.VISIBLE);
                time3View.setVisibility(View.VISIBLE);
                line3.setVisibility(View.VISIBLE);
            }else if(i == 4){
                line0.setVisibility(View.VISIBLE);
                time4View.setVisibility(View.VISIBLE);
                line4.setVisibility(View.VISIBLE);
            }else if(i == 5){
                line0.setVisibility(View.VISIBLE);
                time5View.setVisibility(View.VISIBLE);
                line5.setVisibility(View.VISIBLE);
            }else if(i == 6){
                line0.setVisibility(View.VISIBLE);
                time6View.setVisibility(View.VISIBLE);
                line6.setVisibility(View.VISIBLE);
            }else{
                DragonUiHelper.createAlertDialog(this,
                        R.string.notice,
                        R.string.pill_time_setting_restriction_notice,
                        R.string.ok,
                        (dialog, which) -> dialog.dismiss()).show();
            }
        });

        repeatText = (TextView) findViewById(R.id.repeatText);
        enableToggle = (ToggleButton)findViewById(R.id.enable_schedule_toggle);
        // Starts off. refreshViews sets the real state from enabledState during onStart.
        enableToggle.setChecked(false);

        pendingText = (TextView) findViewById(R.id.schedule_pending_text);

        time1Text = (TextView) findViewById(R.id.pill_dispenser_time1_Text);
        time2Text = (TextView) findViewById(R.id.pill_dispenser_time2_Text);
        time3Text = (TextView) findViewById(R.id.pill_dispenser_time3_Text);
        time4Text = (TextView) findViewById(R.id.pill_dispenser_time4_Text);
        time5Text = (TextView) findViewById(R.id.pill_dispenser_time5_Text);
        time6Text = (TextView) findViewById(R.id.pill_dispenser_time6_Text);

        line0 = findViewById(R.id.pill_dispenser_time_line0);
        line1 = findViewById(R.id.pill_dispenser_time_line1);
        line2 = findViewById(R.id.pill_dispenser_time_line2);
        line3 = findViewById(R.id.pill_dispenser_time_line3);
        line4 = findViewById(R.id.pill_dispenser_time_line4);
        line5 = findViewById(R.id.pill_dispenser_time_line5);
        line6 = findViewById(R.id.pill_dispenser_time_line6);

        // Runs after the labels are found, because the wheel listeners attached here write to
        // time1Text through time6Text.
        initWheels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 adds a new DispenserTime and code 2 replaces the selected one; both read
        // the HOUR, MINUTE and AMPM extras. A null data changes nothing.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    addTimeFromIntent(data);
                    // Results arrive on the main thread, so the runOnUiThread call inside
                    // addTimeFromIntent runs at once. The count therefore already includes an
                    // accepted time. A rejected duplicate leaves the count as it was.
                    if (timeAdapter.getTimes().size() > 0) {
                        enableToggle.setChecked(true);
                    }else{
                        enableToggle.setChecked(false);
                    }
                }
                break;
            case 2:
                if (data != null) {
                    updateTimeFromIntent(data);
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; finishOrAskToSave decides whether to prompt first.
        finishOrAskToSave();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate and again each time the page returns to the foreground.
        // While changed is false, each run reapplies the stored times to the first rows.
        if (!changed) {
            try {
                // This is a fresh read, not the clone from onCreate. When nothing is stored, the
                // fields keep their current values. On first start those are the defaults, with
                // timeSlots {"0700", "", ...}, so a new schedule opens with one 7:00 AM row.
                PillSchedule schedule = ComgoDataManager.getInstance().getPillByUid(sensorUid);
                if(schedule != null){
                    scheduleName = schedule.getAdsn();
                    repeatDays = schedule.getRepeat();
                    timeSlots = schedule.getTimes();
                    enabledState = schedule.getStatus();
                    mode = schedule.getSerial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The rows are filled from this sorted list, so after a load row 1 holds the earliest
            // time.
            ArrayList<DispenserTime> times = parseTimeSlots();
            sortTimes(times);
            this.times = times;
            refreshViews();
        }
        // The title is refreshed even when the reload is skipped.
        updateTitle();
    }

    /**
     * The first switch handles the six delete icons and returns. Only ids not matched there reach
     * the second switch.
     */
    public void onTouchClick(View v) {
        switch (v.getId()) {
            case R.id.time1_delete_image:
                // line0 is hidden only when the five other rows are already gone, so it disappears
                // together with the last visible row.
                if(time2View.getVisibility() == View.GONE && time3View.getVisibility() == View.GONE && time4View.getVisibility() == View.GONE && time5View.getVisibility() == View.GONE && time6View.getVisibility() == View.GONE) {
                    line0.setVisibility(View.GONE);
                }
                // Hiding the row is the whole delete: the wheels keep their positions, and
                // collectVisibleTimes skips any row that is not VISIBLE. The picker is hidden too,
                // so a row revealed again by the add button starts collapsed.
                time1View.setVisibility(View.GONE);
                time1WheelView.setVisibility(View.GONE);
                line1.setVisibility(View.GONE);
                // Must come after the row is set GONE, because disableIfNoSlotShown only acts once
                // all six rows are hidden.
                disableIfNoSlotShown();
                showDeleteNotice();
                return;
            case R.id.time2_delete_image:
                if(time1View.getVisibility() == View.GONE && time3View.getVisibility() == View.GONE && time4View.getVisibility() == View.GONE && time5View.getVisibility() == View.GONE && time6View.getVisibility() == View.GONE) {
                    line0.setVisibility(View.GONE);
                }
                time2View.setVisibility(View.GONE);
                time2WheelView.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
                disableIfNoSlotShown();
                showDeleteNotice();
                return;
            case R.id.time3_delete_image:
                if(time1View.getVisibility() == View.GONE && time2View.getVisibility() == View.GONE && time4View.getVisibility() == View.GONE && time5View.getVisibility() == View.GONE && time6View.getVisibility() == View.GONE) {
                    line0.setVisibility(View.GONE);
                }
                time3View.setVisibility(View.GONE);
                time3WheelView.setVisibility(View.GONE);
                line3.setVisibility(View.GONE);
                disableIfNoSlotShown();
                showDeleteNotice();
                return;
            case R.id.time4_delete_image:
                if(time1View.getVisibility() == View.GONE && time2View.getVisibility() == View.GONE && time3View.getVisibility() == View.GONE && time5View.getVisibility() == View.GONE && time6View.getVisibility() == View.GONE) {
                    line0.setVisibility(View.GONE);
                }
                time4View.setVisibility(View.GONE);
                time4WheelView.setVisibility(View.GONE);
                line4.setVisibility(View.GONE);
                disableIfNoSlotShown();
                showDeleteNotice();
                return;
            case R.id.time5_delete_image:
                if(time1View.getVisibility() == View.GONE && time2View.getVisibility() == View.GONE && time3View.getVisibility() == View.GONE && time4View.getVisibility() == View.GONE && time6View.getVisibility() == View.GONE) {
                    line0.setVisibility(View.GONE);
                }
                time5View.setVisibility(View.GONE);
                time5WheelView.setVisibility(View.GONE);
                line5.setVisibility(View.GONE);
                disableIfNoSlotShown();
                showDeleteNotice();
                return;
            case R.id.time6_delete_image:
                if(time1View.getVisibility() == View.GONE && time2View.getVisibility() == View.GONE && time3View.getVisibility() == View.GONE && time4View.getVisibility() == View.GONE && time5View.getVisibility() == View.GONE) {
                    line0.setVisibility(View.GONE);
                }
                time6View.setVisibility(View.GONE);
                time6WheelView.setVisibility(View.GONE);
                line6.setVisibility(View.GONE);
                disableIfNoSlotShown();
                showDeleteNotice();
                return;
        }

        // The tag holds the row's index in timeAdapter. changed is set first so that the onStart
        // run on return does not reload the stored schedule. The chosen time comes back through
        // request code 2.
        switch (v.getId()) {
            case R.id.time_title_relativelayout:
                changed = true;
                timeAdapter.setSelectedIndex((Integer) v.getTag());
                DispenserTime time = (DispenserTime) timeAdapter.getItem((Integer) v.getTag());
                Intent intent = new Intent(this, PillDispenserTimeSettingActivity.class);
                intent.putExtra("HOUR", time.getHour());
                intent.putExtra("MINUTE", time.getMinute());
                intent.putExtra("AMPM", time.getAmPm());
                startActivityForResult(intent, 2);

                break;

        }
    }

    /**
     * Turns the toggle off only when all six rows are GONE. It never turns the toggle back on.
     */
    private void disableIfNoSlotShown() {
        if (time1View.getVisibility() == View.GONE && time2View.getVisibility() == View.GONE && time3View.getVisibility() == View.GONE && time4View.getVisibility() == View.GONE && time5View.getVisibility() == View.GONE && time6View.getVisibility() == View.GONE) {
            enableToggle.setChecked(false);
        }
    }

    /**
     * changed is recomputed from scratch here rather than trusted from earlier clicks.
     */
    private void finishOrAskToSave() {
        changed = false;
        timeSlots = collectVisibleTimes();
        enabledState = enableToggle.isChecked() ? "1" : "0";
        // Any difference in repeat days, status or array length counts as a change.
        // collectVisibleTimes always returns six entries, so a stored array of any other length
        // always counts as changed.
        if(!schedule.getRepeat().equals(repeatDays) || !schedule.getStatus().equals(enabledState) || schedule.getTimes().length != timeSlots.length){
            changed = true;
        }else {
            // Sorting makes row order irrelevant and moves the "" entries to the front. The loop
            // relies on getTimes returning the array that was just sorted. Example: stored
            // {"1930","0700","","","",""} and rows giving {"0700","1930","","","",""} both sort to
            // {"","","","","0700","1930"}, so the page simply finishes.
            Arrays.sort(schedule.getTimes());
            Arrays.sort(timeSlots);
            for (int i = 0; i < timeSlots.length; i++) {
                if (!schedule.getTimes()[i].equals(timeSlots[i])) {
                    changed = true;
                    break;
                }
            }
        }
        // On confirm, the same guardRename check as the check button runs before saveSchedule. A
        // save that fails validation leaves the page open showing its alert. changed stays true
        // meanwhile, so an onStart run does not reload the rows.
        if(changed){
            DragonUiHelper.showSaveChangesDialog(this, (dialog, which) -> {
                        if (ProductTourManager.guardRename(PillDispenserSettingActivity.this)) return;
                        saveSchedule();
                    });
        }else {
            finish();
        }
    }



    /**
     * Converts each non-empty "HHmm" string into a 12-hour DispenserTime, keeping the stored
     * order. "0700" gives 7, "00", AM; "1930" gives 7, "30", PM; "1200" gives 12, PM; "0030" gives
     * 12, AM. Each entry needs at least three characters, with its first two being digits.
     */
    private ArrayList<DispenserTime> parseTimeSlots() {
        ArrayList<DispenserTime> times = new ArrayList<>();
        for (String timeSlot : timeSlots) {
            if (!timeSlot.equals("")) {
                String hour = timeSlot.substring(0, 2);
                // Drops a leading zero, so the hour reads "7" rather than "07".
                if (Integer.parseInt(hour) < 10) {
                    hour = timeSlot.substring(1, 2);
                }
                // The minute is kept as stored. applyTime moves the minute wheel only for "00" to
                // "50" in steps of ten.
                String minute = timeSlot.substring(2);
                String ampm = "AM";
                if (Integer.parseInt(hour) > 12) {
                    hour = Integer.toString(Integer.parseInt(hour) - 12);
                    ampm = "PM";
                } else if (Integer.parseInt(hour) == 12) {
                    ampm = "PM";
                }
                // Hour 00 becomes 12 AM, matching the wheel, which has no hour 0.
                if (Integer.parseInt(hour) == 0) {
                    hour = "12";
                    ampm = "AM";
                }
                DispenserTime time = new DispenserTime(hour, minute, ampm);
                times.add(time);
            }
        }
        return times;
    }

    /**
     * Walks rows 1 to 6 and writes each VISIBLE row's 24-hour time into the next free entry, so
     * the result is packed to the front in row order. Rows 2 and 5 showing 7:00 AM and 9:30 PM
     * give {"0700", "2130", "", "", "", ""}. Each call also refreshes slotDates for the visible
     * rows through formatSlotTime.
     */
    private String[] collectVisibleTimes() {
        String[] packedTimes = {"", "", "", "", "", ""};
        for (int i = 1; i < 7; i++) {
            if (i == 1) {
                if (time1View.getVisibility() == View.VISIBLE) {
                    // The first "" entry is the next free position. If formatSlotTime fails and
                    // returns "", that entry still looks free, and the next visible row takes it.
                    for (int j = 0; j < 6; j++) {
                        if (packedTimes[j].equals("")) {
                            packedTimes[j] = formatSlotTime(i, true);
                            break;
                        }
                    }
                }
            }
            if (i == 2) {
                if (time2View.getVisibility() == View.VISIBLE) {
                    for (int j = 0; j < 6; j++) {
                        if (packedTimes[j].equals("")) {
                            packedTimes[j] = formatSlotTime(i, true);
                            break;
                        }
                    }
                }
            }
            if (i == 3) {
                if (time3View.getVisibility() == View.VISIBLE) {
                    for (int j = 0; j < 6; j++) {
                        if (packedTimes[j].equals("")) {
                            packedTimes[j] = formatSlotTime(i, true);
                            break;
                        }
                    }
                }
            }
            if (i == 4) {
                if (time4View.getVisibility() == View.VISIBLE) {
                    for (int j = 0; j < 6; j++) {
                        if (packedTimes[j].equals("")) {
                            packedTimes[j] = formatSlotTime(i, true);
                            break;
                        }
                    }
                }
            }
            if (i == 5) {
                if (time5View.getVisibility() == View.VISIBLE) {
                    for (int j = 0; j < 6; j++) {
                        if (packedTimes[j].equals("")) {
                            packedTimes[j] = formatSlotTime(i, true);
                            break;
                        }
                    }
                }
            }
            if (i == 6) {
                if (time6View.getVisibility() == View.VISIBLE) {
                    for (int j = 0; j < 6; j++) {
                        if (packedTimes[j].equals("")) {
                            packedTimes[j] = formatSlotTime(i, true);
                            break;
                        }
                    }
                }
            }
        }
        return packedTimes;
    }

    /**
     * Returns the 1-based number of the first row whose visibility is GONE, checking rows 1 to 6
     * in order, or 0 when no row is GONE. A row set INVISIBLE would count as shown.
     */
    private int findFirstHiddenSlot() {
        for (int i = 1; i < 7; i++) {
            if (i == 1) {
                if (time1View.getVisibility() == View.GONE) {
                    return i;
                }
            }
            if (i == 2) {
                if (time2View.getVisibility() == View.GONE) {
                    return i;
                }
            }
            if (i == 3) {
                if (time3View.getVisibility() == View.GONE) {
                    return i;
                }
            }
            if (i == 4) {
                if (time4View.getVisibility() == View.GONE) {
                    return i;
                }
            }
            if (i == 5) {
                if (time5View.getVisibility() == View.GONE) {
                    return i;
                }
            }
            if (i == 6) {
                if (time6View.getVisibility() == View.GONE) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Builds the label for repeatDays. Index j is matched to Calendar day j + 1, and
     * Calendar.SUNDAY is 1, so index 0 is Sunday and index 6 is Saturday. Selected days are joined
     * with commas using the locale's short names. Three exact patterns are replaced by a resource
     * label.
     */
    private String getRepeatText() {
        StringBuilder srep = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        String s[] = new String[7];
        // repeatDays must hold at least seven characters; a shorter string makes charAt throw.
        for (int i = 0; i < s.length; i++) {
            s[i] = String.valueOf(repeatDays.charAt(i));
        }
        for (int i = 1, j = 0; i <= 7; i++, j++) {
            if (s[j].equals("1")) {
                // The calendar only supplies day names; the actual date it lands on does not
                // matter.
                calendar.set(Calendar.DAY_OF_WEEK, i);
                String names = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                if (srep.length() == 0) {
                    srep = new StringBuilder(names);
                } else {
                    srep.append(",");
                    srep.append(names);
                }
            }
        }
        // Pattern overrides: "1111111" gives everyday, "1000001" (Sunday and Saturday) gives
        // weekend, and "0111110" gives weekdays. These need exact "0" characters, whereas the loop
        // above treats any character other than "1" as unselected. With nothing selected, the
        // result is "".
        if (s[0].equals("1") && s[1].equals("1") && s[2].equals("1") && s[3].equals("1") && s[4].equals("1") && s[5].equals("1") && s[6].equals("1")) {
            srep = new StringBuilder(getString(R.string.everyday));
        } else if (s[0].equals("1") && s[1].equals("0") && s[2].equals("0") && s[3].equals("0") && s[4].equals("0") && s[5].equals("0") && s[6].equals("1")) {
            srep = new StringBuilder(getString(R.string.weekend));
        } else if (s[0].equals("0") && s[1].equals("1") && s[2].equals("1") && s[3].equals("1") && s[4].equals("1") && s[5].equals("1") && s[6].equals("0")) {
            srep = new StringBuilder(getString(R.string.weekdays));
        }

        return srep.toString();
    }

    /**
     * Builds three shared label arrays. For each row, it then finds the row's views, gives each
     * wheel its own ArrayWheelAdapter over those arrays, and attaches that row's listener to all
     * three wheels.
     */
    private void initWheels() {
        // Hour labels run "01" to "12", so wheel index i shows hour i + 1. formatSlotTime and
        // applyTime both rely on that offset.
        String[] hours = new String[12];
        for (int i = 1; i <= 12; i++) {
            hours[i - 1] = String.format(Locale.US, "%02d", i);
        }
        // Minutes run in ten-minute steps, so index i means i * 10 minutes. formatSlotTime maps
        // the index back the same way.
        String[] minutes = new String[6];
        minutes[0] = "00";
        minutes[1] = "10";
        minutes[2] = "20";
        minutes[3] = "30";
        minutes[4] = "40";
        minutes[5] = "50";
        String[] ampm = new String[2];

        // Index 0 holds the locale's AM marker and index 1 the PM marker. formatSlotTime and
        // applyTime use 0 for AM and 1 for PM.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.AM_PM, Calendar.AM);
        String names = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());
        ampm[0] = names;
        calendar.set(Calendar.AM_PM, Calendar.PM);
        names = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());
        ampm[1] = names;

        time1View = (ViewGroup) this.findViewById(R.id.pill_dispenser_time1_View);
        time1WheelView = (ViewGroup) this.findViewById(R.id.pill_dispenser_time1_WheelView);
        hourWheel1 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time1_hour_wheel);
        minuteWheel1 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time1_minute_wheel);
        ampmWheel1 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time1_ampm_wheel);

        AbstractWheelTextAdapter adapter = new ArrayWheelAdapter<String>(this, hours);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        hourWheel1.setViewAdapter(adapter);
        hourWheel1.setCyclic(true);
        hourWheel1.addChangingListener(slot1Listener);
        // Index 6 is "07", so each row starts at hour 7.
        hourWheel1.setCurrentItem(6);

        adapter = new ArrayWheelAdapter<String>(this, minutes);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        minuteWheel1.setViewAdapter(adapter);
        minuteWheel1.setCyclic(true);
        minuteWheel1.addChangingListener(slot1Listener);

        adapter = new ArrayWheelAdapter<String>(this, ampm);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        ampmWheel1.setViewAdapter(adapter);
        ampmWheel1.setCyclic(true);
        ampmWheel1.addChangingListener(slot1Listener);

        // Closes the other five pickers before toggling this one, so a click on a row leaves at
        // most that row's picker open.
        time1View.setOnClickListener(v -> {
            setTime2WheelVisible(false);
            setTime3WheelVisible(false);
            setTime4WheelVisible(false);
            setTime5WheelVisible(false);
            setTime6WheelVisible(false);
            toggleTime1Wheel();
        });

        // Rows 2 to 6 repeat the same setup with their own views and listener.
        time2View = (ViewGroup) this.findViewById(R.id.pill_dispenser_time2_View);
        time2WheelView = (ViewGroup) this.findViewById(R.id.pill_dispenser_time2_WheelView);
        hourWheel2 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time2_hour_wheel);
        minuteWheel2 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time2_minute_wheel);
        ampmWheel2 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time2_ampm_wheel);

        adapter = new ArrayWheelAdapter<String>(this, hours);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        hourWheel2.setViewAdapter(adapter);
        hourWheel2.setCyclic(true);
        hourWheel2.addChangingListener(slot2Listener);
        hourWheel2.setCurrentItem(6);

        adapter = new ArrayWheelAdapter<String>(this, minutes);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        minuteWheel2.setViewAdapter(adapter);
        minuteWheel2.setCyclic(true);
        minuteWheel2.addChangingListener(slot2Listener);

        adapter = new ArrayWheelAdapter<String>(this, ampm);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        ampmWheel2.setViewAdapter(adapter);
        ampmWheel2.setCyclic(true);
        ampmWheel2.addChangingListener(slot2Listener);

        time2View.setOnClickListener(v -> {
            setTime1WheelVisible(false);
            setTime3WheelVisible(false);
            setTime4WheelVisible(false);
            setTime5WheelVisible(false);
            setTime6WheelVisible(false);
            toggleTime2Wheel();
        });

        time3View = (ViewGroup) this.findViewById(R.id.pill_dispenser_time3_View);
        time3WheelView = (ViewGroup) this.findViewById(R.id.pill_dispenser_time3_WheelView);
        hourWheel3 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time3_hour_wheel);
        minuteWheel3 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time3_minute_wheel);
        ampmWheel3 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time3_ampm_wheel);

        adapter = new ArrayWheelAdapter<String>(this, hours);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        hourWheel3.setViewAdapter(adapter);
        hourWheel3.setCyclic(true);
        hourWheel3.addChangingListener(slot3Listener);
        hourWheel3.setCurrentItem(6);

        adapter = new ArrayWheelAdapter<String>(this, minutes);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        minuteWheel3.setViewAdapter(adapter);
        minuteWheel3.setCyclic(true);
        minuteWheel3.addChangingListener(slot3Listener);

        adapter = new ArrayWheelAdapter<String>(this, ampm);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        ampmWheel3.setViewAdapter(adapter);
        ampmWheel3.setCyclic(true);
        ampmWheel3.addChangingListener(slot3Listener);

        time3View.setOnClickListener(v -> {
            setTime1WheelVisible(false);
            setTime2WheelVisible(false);
            setTime4WheelVisible(false);
            setTime5WheelVisible(false);
            setTime6WheelVisible(false);
            toggleTime3Wheel();
        });

        time4View = (ViewGroup) this.findViewById(R.id.pill_dispenser_time4_View);
        time4WheelView = (ViewGroup) this.findViewById(R.id.pill_dispenser_time4_WheelView);
        hourWheel4 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time4_hour_wheel);
        minuteWheel4 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time4_minute_wheel);
        ampmWheel4 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time4_ampm_wheel);

        adapter = new ArrayWheelAdapter<String>(this, hours);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        hourWheel4.setViewAdapter(adapter);
        hourWheel4.setCyclic(true);
        hourWheel4.addChangingListener(slot4Listener);
        hourWheel4.setCurrentItem(6);

        adapter = new ArrayWheelAdapter<String>(this, minutes);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        minuteWheel4.setViewAdapter(adapter);
        minuteWheel4.setCyclic(true);
        minuteWheel4.addChangingListener(slot4Listener);

        adapter = new ArrayWheelAdapter<String>(this, ampm);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        ampmWheel4.setViewAdapter(adapter);
        ampmWheel4.setCyclic(true);
        ampmWheel4.addChangingListener(slot4Listener);

        time4View.setOnClickListener(v -> {
            setTime1WheelVisible(false);
            setTime2WheelVisible(false);
            setTime3WheelVisible(false);
            setTime5WheelVisible(false);
            setTime6WheelVisible(false);
            toggleTime4Wheel();
        });

        time5View = (ViewGroup) this.findViewById(R.id.pill_dispenser_time5_View);
        time5WheelView = (ViewGroup) this.findViewById(R.id.pill_dispenser_time5_WheelView);
        hourWheel5 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time5_hour_wheel);
        minuteWheel5 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time5_minute_wheel);
        ampmWheel5 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time5_ampm_wheel);

        adapter = new ArrayWheelAdapter<String>(this, hours);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        hourWheel5.setViewAdapter(adapter);
        hourWheel5.setCyclic(true);
        hourWheel5.addChangingListener(slot5Listener);
        hourWheel5.setCurrentItem(6);

        adapter = new ArrayWheelAdapter<String>(this, minutes);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        minuteWheel5.setViewAdapter(adapter);
        minuteWheel5.setCyclic(true);
        minuteWheel5.addChangingListener(slot5Listener);

        adapter = new ArrayWheelAdapter<String>(this, ampm);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        ampmWheel5.setViewAdapter(adapter);
        ampmWheel5.setCyclic(true);
        ampmWheel5.addChangingListener(slot5Listener);

        time5View.setOnClickListener(v -> {
            setTime1WheelVisible(false);
            setTime2WheelVisible(false);
            setTime3WheelVisible(false);
            setTime4WheelVisible(false);
            setTime6WheelVisible(false);
            toggleTime5Wheel();
        });

        time6View = (ViewGroup) this.findViewById(R.id.pill_dispenser_time6_View);
        time6WheelView = (ViewGroup) this.findViewById(R.id.pill_dispenser_time6_WheelView);
        hourWheel6 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time6_hour_wheel);
        minuteWheel6 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time6_minute_wheel);
        ampmWheel6 = (WheelVerticalView) this.findViewById(R.id.pill_dispenser_time6_ampm_wheel);

        adapter = new ArrayWheelAdapter<String>(this, hours);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        hourWheel6.setViewAdapter(adapter);
        hourWheel6.setCyclic(true);
        hourWheel6.addChangingListener(slot6Listener);
        hourWheel6.setCurrentItem(6);

        adapter = new ArrayWheelAdapter<String>(this, minutes);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        minuteWheel6.setViewAdapter(adapter);
        minuteWheel6.setCyclic(true);
        minuteWheel6.addChangingListener(slot6Listener);

        adapter = new ArrayWheelAdapter<String>(this, ampm);
        adapter.setItemResource(R.layout.wheel_text_centered);
        adapter.setItemTextResource(R.id.text);
        ampmWheel6.setViewAdapter(adapter);
        ampmWheel6.setCyclic(true);
        ampmWheel6.addChangingListener(slot6Listener);

        time6View.setOnClickListener(v -> {
            setTime1WheelVisible(false);
            setTime2WheelVisible(false);
            setTime3WheelVisible(false);
            setTime4WheelVisible(false);
            setTime5WheelVisible(false);
            toggleTime6Wheel();
        });

    }

    /**
     * Requires every pair of visible slots to be at least 20 minutes apart (20
     * * 60 * 1000 = 1,200,000 ms). Hidden slots are skipped, wherever they are. The slotDates
     * entries of visible slots must already be filled by formatSlotTime.
     */
    private boolean areSlotsTwentyMinutesApart() {
        // Row j in this array pairs with slotDates[j].
        ViewGroup[] rows = {time1View, time2View, time3View, time4View, time5View, time6View};

        for (int j = 0; j < 6; j++) {
            // Checks each unordered pair once: 15 pairs for six rows.
            for (int k = (j + 1); k < 6; k++) {
                if (rows[j].getVisibility() != View.VISIBLE || rows[k].getVisibility() != View.VISIBLE) {
                    continue;
                }
                // 7:00 AM and 7:10 AM differ by 600,000 ms and fail. 7:00 and 7:20 differ by
                // exactly 1,200,000 ms, which is not below the limit, so they pass. formatSlotTime
                // dates a 12 AM time on the next day, so 11:50 PM and 12:00 AM come out 10 minutes
                // apart and fail.
                long diff = Math.abs(slotDates[j].getTime() - slotDates[k].getTime());
                if(diff < 20 * 60 * 1000){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Packs the visible times twice and compares each non-empty entry of the first copy with every
     * entry of the second at a different index. {"0700", "0700", "", ...} fails at i = 0, j = 1.
     * Empty entries are skipped, so hidden rows never match each other.
     */
    private boolean hasNoDuplicateTimes() {
        String[] packedTimes = collectVisibleTimes();
        String[] otherTimes = collectVisibleTimes();
        for (int i = 0; i < packedTimes.length; i++) {
            for (int j = 0; j < otherTimes.length; j++) {
                if (packedTimes[i].equals("")) {
                    continue;
                }
                if (packedTimes[i].equals(otherTimes[j]) && i != j) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * These is, toggle and set helpers act on the picker container only; the row itself stays
     * shown.
     */
    private boolean isTime1WheelVisible() {
        return time1WheelView.getVisibility() == View.VISIBLE;
    }

    private boolean isTime2WheelVisible() {
        return time2WheelView.getVisibility() == View.VISIBLE;
    }

    private boolean isTime3WheelVisible() {
        return time3WheelView.getVisibility() == View.VISIBLE;
    }

    private boolean isTime4WheelVisible() {
        return time4WheelView.getVisibility() == View.VISIBLE;
    }

    private boolean isTime5WheelVisible() {
        return time5WheelView.getVisibility() == View.VISIBLE;
    }

    private boolean isTime6WheelVisible() {
        return time6WheelView.getVisibility() == View.VISIBLE;
    }

    private void saveSchedule() {
        try {
            // This runs first, and through collectVisibleTimes it fills slotDates for every
            // visible row. areSlotsTwentyMinutesApart below reads those dates.
            if (!hasNoDuplicateTimes()) {
                DragonUiHelper.createAlertDialog(this,
                        R.string.notice,
                        R.string.pill_same_time_setting,
                        R.string.ok,
                        (dialog, which) -> dialog.dismiss()).show();
                return;
            }
            // Equal times have already been stopped above with the same-time notice, even though
            // their zero gap would also fail this check.
            if (!areSlotsTwentyMinutesApart()) {
                DragonUiHelper.createAlertDialog(this,
                        R.string.notice,
                        R.string.the_time_interval_needs_20_minutes,
                        R.string.ok,
                        (dialog, which) -> dialog.dismiss()).show();
                return;
            }
            // Packs the rows again to get the values to send, replacing timeSlots.
            timeSlots = collectVisibleTimes();
            enabledState = enableToggle.isChecked() ? "1" : "0";
            // The device command goes out before the local store is updated, and both receive the
            // same six-entry packed array.
            DeviceCommandSender.getInstance().setRotateSchedule(opuUid, sensorUid, scheduleName, repeatDays, enabledState, timeSlots);
            ComgoDataManager.getInstance().updatePill(opuUid, sensorUid, scheduleName, repeatDays, enabledState, timeSlots);
            // Only a pill dispenser shows the sync notice, and the page then closes when OK is
            // pressed. Otherwise the page closes at once.
            SensorInfo info = ComgoDataManager.getInstance().findPill(opuUid, sensorUid);
            if(info.isPillDispenser()) {
                DragonUiHelper.createAlertDialog(this,
                        R.string.notice,
                        R.string.pill_sync_notice,
                        R.string.ok,
                        (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).show();
            }else{
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDeleteNotice(){
        Toast.makeText(this, getResources().getString(R.string.pill_time_delete_notice), Toast.LENGTH_SHORT).show();
    }

    private void toggleTime1Wheel() {
        setTime1WheelVisible(!isTime1WheelVisible());
    }

    private void toggleTime2Wheel() {
        setTime2WheelVisible(!isTime2WheelVisible());
    }

    private void toggleTime3Wheel() {
        setTime3WheelVisible(!isTime3WheelVisible());
    }

    private void toggleTime4Wheel() {
        setTime4WheelVisible(!isTime4WheelVisible());
    }

    private void toggleTime5Wheel() {
        setTime5WheelVisible(!isTime5WheelVisible());
    }

    private void toggleTime6Wheel() {
        setTime6WheelVisible(!isTime6WheelVisible());
    }

    /**
     * Runs on every onStart. When findPill returns null, the title is left as it was.
     */
    private void updateTitle() {
        SensorInfo sensorInfo = ComgoDataManager.getInstance().findPill(opuUid, sensorUid);
        if (sensorInfo != null) {
            String name = sensorInfo.getDisplayName();
            actionBar.setTitle(name);
        }
    }

    /**
     * Applies the sorted times to rows 1 to 6 in order and shows each row it fills. Entries past
     * the sixth are ignored, and rows without an entry keep their current visibility.
     */
    private void refreshViews() {
        for (int i = 0; i < times.size(); i++) {
            if (i == 0) {
                applyTime1(times.get(i));
            }
            if (i == 1) {
                applyTime2(times.get(i));
            }
            if (i == 2) {
                applyTime3(times.get(i));
            }
            if (i == 3) {
                applyTime4(times.get(i));
            }
            if (i == 4) {
                applyTime5(times.get(i));
            }
            if (i == 5) {
                applyTime6(times.get(i));
            }
        }

        // Labels are set for all six rows, hidden ones included, which also fills every slotDates
        // entry.
        time1Text.setText(formatSlotTime(1, false));
        time2Text.setText(formatSlotTime(2, false));
        time3Text.setText(formatSlotTime(3, false));
        time4Text.setText(formatSlotTime(4, false));
        time5Text.setText(formatSlotTime(5, false));
        time6Text.setText(formatSlotTime(6, false));
        repeatText.setText(getRepeatText());
        if (enabledState.equals("0")) {
            enableToggle.setChecked(false);
        }else{
            enableToggle.setChecked(true);
        }

        // Only the exact string "301" shows the pending text.
        if (mode.equals("301")) {
            pendingText.setVisibility(View.VISIBLE);
        } else {
            pendingText.setVisibility(View.GONE);
        }
    }

    private void setTime1WheelVisible(boolean b) {
        time1WheelView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTime2WheelVisible(boolean b) {
        time2WheelView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTime3WheelVisible(boolean b) {
        time3WheelView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTime4WheelVisible(boolean b) {
        time4WheelView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTime5WheelVisible(boolean b) {
        time5WheelView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void setTime6WheelVisible(boolean b) {
        time6WheelView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Each slot listener reacts to its own row's three wheels. It stores the row's 24-hour time in
     * timeSlots at the row's index and refreshes the label, which also updates that row's
     * slotDates entry. Errors are printed, not rethrown.
     */
    OnWheelChangedListener slot1Listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            try {
                // initWheels attaches this listener only to row 1's wheels, so this check always
                // matches for them.
                if (wheel == hourWheel1 || wheel == minuteWheel1 || wheel == ampmWheel1) {
                    // This index follows the row, unlike the packed array that collectVisibleTimes
                    // builds. finishOrAskToSave and saveSchedule replace timeSlots with the packed
                    // form before using it.
                    timeSlots[0] = formatSlotTime(1, true);
                    time1Text.setText(formatSlotTime(1, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnWheelChangedListener slot2Listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            try {
                if (wheel == hourWheel2 || wheel == minuteWheel2 || wheel == ampmWheel2) {
                    timeSlots[1] = formatSlotTime(2, true);
                    time2Text.setText(formatSlotTime(2, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnWheelChangedListener slot3Listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            try {
                if (wheel == hourWheel3 || wheel == minuteWheel3 || wheel == ampmWheel3) {
                    timeSlots[2] = formatSlotTime(3, true);
                    time3Text.setText(formatSlotTime(3, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnWheelChangedListener slot4Listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            try {
                if (wheel == hourWheel4 || wheel == minuteWheel4 || wheel == ampmWheel4) {
                    timeSlots[3] = formatSlotTime(4, true);
                    time4Text.setText(formatSlotTime(4, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnWheelChangedListener slot5Listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            try {
                if (wheel == hourWheel5 || wheel == minuteWheel5 || wheel == ampmWheel5) {
                    timeSlots[4] = formatSlotTime(5, true);
                    time5Text.setText(formatSlotTime(5, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnWheelChangedListener slot6Listener = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            try {
                if (wheel == hourWheel6 || wheel == minuteWheel6 || wheel == ampmWheel6) {
                    timeSlots[5] = formatSlotTime(6, true);
                    time6Text.setText(formatSlotTime(6, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads a row's three wheels, builds today's date at that time with seconds zeroed, stores the
     * date in slotDates and returns it formatted. Row 1 at hour index 6, minute index 3 and AM/PM
     * index 1 gives 7:30 PM, returned as "1930" when military and otherwise as "07:30" plus the
     * locale's PM marker. Any exception returns "". A slotPosition outside 1 to 6 leaves all
     * indexes at 0, giving 1:00 AM.
     */
    private String formatSlotTime(int slotPosition, boolean military){
        String s = "";
        try {
            int hourSelected = 0;
            int minuteSelected = 0;
            int amPmSelected = 0;
            switch (slotPosition) {
                case 1:
                    hourSelected = hourWheel1.getCurrentItem();
                    minuteSelected = minuteWheel1.getCurrentItem();
                    amPmSelected = ampmWheel1.getCurrentItem();
                    break;
                case 2:
                    hourSelected = hourWheel2.getCurrentItem();
                    minuteSelected = minuteWheel2.getCurrentItem();
                    amPmSelected = ampmWheel2.getCurrentItem();
                    break;
                case 3:
                    hourSelected = hourWheel3.getCurrentItem();
                    minuteSelected = minuteWheel3.getCurrentItem();
                    amPmSelected = ampmWheel3.getCurrentItem();
                    break;
                case 4:
                    hourSelected = hourWheel4.getCurrentItem();
                    minuteSelected = minuteWheel4.getCurrentItem();
                    amPmSelected = ampmWheel4.getCurrentItem();
                    break;
                case 5:
                    hourSelected = hourWheel5.getCurrentItem();
                    minuteSelected = minuteWheel5.getCurrentItem();
                    amPmSelected = ampmWheel5.getCurrentItem();
                    break;
                case 6:
                    hourSelected = hourWheel6.getCurrentItem();
                    minuteSelected = minuteWheel6.getCurrentItem();
                    amPmSelected = ampmWheel6.getCurrentItem();
                    break;
            }
            // Index 0 needs no case, since it already means minute 0.
            switch (minuteSelected) {
                case 1:
                    minuteSelected = 10;
                    break;
                case 2:
                    minuteSelected = 20;
                    break;
                case 3:
                    minuteSelected = 30;
                    break;
                case 4:
                    minuteSelected = 40;
                    break;
                case 5:
                    minuteSelected = 50;
                    break;
            }
            // Wheel index 0 shows "01", hence the + 1, so hour ranges from 1 to 12.
            int hour = Integer.parseInt(String.valueOf(hourSelected + 1));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR, hour);
            calendar.set(Calendar.MINUTE, minuteSelected);
            calendar.set(Calendar.SECOND, 0);
            // With hour 12 and AM selected, the result is 00:00 of the next day, formatted "0000".
            // With PM selected, it stays 12:00 today, formatted "1200".
            if (hour == 12) {
                // HOUR 12 rolls over into the other half of the day, so the AM/PM flag is inverted
                calendar.set(Calendar.AM_PM, amPmSelected == 0 ? Calendar.PM : Calendar.AM);
            } else {
                calendar.set(Calendar.AM_PM, amPmSelected == 0 ? Calendar.AM : Calendar.PM);
            }
            Date time = calendar.getTime();
            // Out-of-range positions are formatted but not stored.
            if (slotPosition >= 1 && slotPosition <= 6) {
                slotDates[slotPosition - 1] = time;
            }

            if(military){
                s = timeFormat24.format(time);
            }else{
                // The marker comes from the calendar rather than from the wheel text, so hour 12
                // with AM selected shows "12:00" followed by the AM marker.
                s = timeFormat12.format(time) + " " + calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());
            }

        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    /**
     * Puts a DispenserTime onto row 1's wheels and shows the row and its dividers; applyTime2 to
     * applyTime6 do the same for their rows. The hour must be "1" to "12", so "7" maps to index 6.
     * A minute other than "00" to "50" in steps of ten leaves the minute wheel where it was, and
     * any marker other than "AM" selects PM.
     */
    private void applyTime1(DispenserTime time) {
        hourWheel1.setCurrentItem((Integer.parseInt(time.getHour()) - 1));
        switch (time.getMinute()) {
            case "00":
                minuteWheel1.setCurrentItem(0);
                break;
            case "10":
                minuteWheel1.setCurrentItem(1);
                break;
            case "20":
                minuteWheel1.setCurrentItem(2);
                break;
            case "30":
                minuteWheel1.setCurrentItem(3);
                break;
            case "40":
                minuteWheel1.setCurrentItem(4);
                break;
            case "50":
                minuteWheel1.setCurrentItem(5);
                break;
        }
        // AM is index 0 because initWheels puts the AM marker first.
        if (time.getAmPm().equals("AM"))
            ampmWheel1.setCurrentItem(0);
        else
            ampmWheel1.setCurrentItem(1);

        line0.setVisibility(View.VISIBLE);
        time1View.setVisibility(View.VISIBLE);
        line1.setVisibility(View.VISIBLE);
    }

    private void applyTime5(DispenserTime time) {
        hourWheel5.setCurrentItem((Integer.parseInt(time.getHour()) - 1));
        switch (time.getMinute()) {
            case "00":
                minuteWheel5.setCurrentItem(0);
                break;
            case "10":
                minuteWheel5.setCurrentItem(1);
                break;
            case "20":
                minuteWheel5.setCurrentItem(2);
                break;
            case "30":
                minuteWheel5.setCurrentItem(3);
                break;
            case "40":
                minuteWheel5.setCurrentItem(4);
                break;
            case "50":
                minuteWheel5.setCurrentItem(5);
                break;
        }
        if (time.getAmPm().equals("AM"))
            ampmWheel5.setCurrentItem(0);
        else
            ampmWheel5.setCurrentItem(1);

            line0.setVisibility(View.VISIBLE);
            time5View.setVisibility(View.VISIBLE);
            line5.setVisibility(View.VISIBLE);
    }

    private void applyTime2(DispenserTime time) {
        hourWheel2.setCurrentItem((Integer.parseInt(time.getHour()) - 1));
        switch (time.getMinute()) {
            case "00":
                minuteWheel2.setCurrentItem(0);
                break;
            case "10":
                minuteWheel2.setCurrentItem(1);
                break;
            case "20":
                minuteWheel2.setCurrentItem(2);
                break;
            case "30":
                minuteWheel2.setCurrentItem(3);
                break;
            case "40":
                minuteWheel2.setCurrentItem(4);
                break;
            case "50":
                minuteWheel2.setCurrentItem(5);
                break;
        }
        if (time.getAmPm().equals("AM"))
            ampmWheel2.setCurrentItem(0);
        else
            ampmWheel2.setCurrentItem(1);

        line0.setVisibility(View.VISIBLE);
        time2View.setVisibility(View.VISIBLE);
        line2.setVisibility(View.VISIBLE);
    }

    private void applyTime4(DispenserTime time) {
        hourWheel4.setCurrentItem((Integer.parseInt(time.getHour()) - 1));
        switch (time.getMinute()) {
            case "00":
                minuteWheel4.setCurrentItem(0);
                break;
            case "10":
                minuteWheel4.setCurrentItem(1);
                break;
            case "20":
                minuteWheel4.setCurrentItem(2);
                break;
            case "30":
                minuteWheel4.setCurrentItem(3);
                break;
            case "40":
                minuteWheel4.setCurrentItem(4);
                break;
            case "50":
                minuteWheel4.setCurrentItem(5);
                break;
        }
        if (time.getAmPm().equals("AM"))
            ampmWheel4.setCurrentItem(0);
        else
            ampmWheel4.setCurrentItem(1);

        line0.setVisibility(View.VISIBLE);
        time4View.setVisibility(View.VISIBLE);
        line4.setVisibility(View.VISIBLE);
    }

    private void applyTime3(DispenserTime time) {
        hourWheel3.setCurrentItem((Integer.parseInt(time.getHour()) - 1));
        switch (time.getMinute()) {
            case "00":
                minuteWheel3.setCurrentItem(0);
                break;
            case "10":
                minuteWheel3.setCurrentItem(1);
                break;
            case "20":
                minuteWheel3.setCurrentItem(2);
                break;
            case "30":
                minuteWheel3.setCurrentItem(3);
                break;
            case "40":
                minuteWheel3.setCurrentItem(4);
                break;
            case "50":
                minuteWheel3.setCurrentItem(5);
                break;
        }
        if (time.getAmPm().equals("AM"))
            ampmWheel3.setCurrentItem(0);
        else
            ampmWheel3.setCurrentItem(1);

        line0.setVisibility(View.VISIBLE);
        time3View.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
    }

    /**
     * Compares by minutes since midnight, so "7", "00", "AM" and "07", "00", "AM" count as the
     * same time. Returns false on the first match in the adapter's list.
     */
    private boolean isTimeUnique(DispenserTime time) {
        int minutes = toMinutes(time);
        ArrayList<DispenserTime> ts = timeAdapter.getTimes();
        for (int i = 0; i < ts.size(); i++) {
            if (minutes == toMinutes(ts.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the adapter's selected entry with the returned time when no listed time has the
     * same minute of day. Otherwise it shows the same-time notice and leaves the list unchanged.
     * removeSelected runs before addTime so that the edited entry is swapped rather than added
     * alongside.
     */
    private void updateTimeFromIntent(Intent intent) {
        DispenserTime time = new DispenserTime(intent.getExtras().getString("HOUR"), intent.getExtras().getString("MINUTE"), intent.getExtras().getString("AMPM"));
        if (isTimeUnique(time)) {
            this.runOnUiThread(() -> {
                timeAdapter.removeSelected();
                timeAdapter.addTime(new DispenserTime(intent.getExtras().getString("HOUR"), intent.getExtras().getString("MINUTE"), intent.getExtras().getString("AMPM")));
            });
        } else {
            DragonUiHelper.createAlertDialog(this,
                    R.string.notice,
                    R.string.pill_same_time_setting,
                    R.string.ok,
                    (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * Performs the same uniqueness check as updateTimeFromIntent, but adds the new time without
     * removing anything.
     */
    private void addTimeFromIntent(Intent intent) {
        DispenserTime time = new DispenserTime(intent.getExtras().getString("HOUR"), intent.getExtras().getString("MINUTE"), intent.getExtras().getString("AMPM"));
        if (isTimeUnique(time)) {
            this.runOnUiThread(() -> {
                timeAdapter.addTime(new DispenserTime(intent.getExtras().getString("HOUR"), intent.getExtras().getString("MINUTE"), intent.getExtras().getString("AMPM")));
            });
        } else {
            DragonUiHelper.createAlertDialog(this,
                    R.string.notice,
                    R.string.pill_same_time_setting,
                    R.string.ok,
                    (dialog, which) -> dialog.dismiss()).show();
        }
    }

    private void applyTime6(DispenserTime time) {
        hourWheel6.setCurrentItem((Integer.parseInt(time.getHour()) - 1));
        switch (time.getMinute()) {
            case "00":
                minuteWheel6.setCurrentItem(0);
                break;
            case "10":
                minuteWheel6.setCurrentItem(1);
                break;
            case "20":
                minuteWheel6.setCurrentItem(2);
                break;
            case "30":
                minuteWheel6.setCurrentItem(3);
                break;
            case "40":
                minuteWheel6.setCurrentItem(4);
                break;
            case "50":
                minuteWheel6.setCurrentItem(5);
                break;
        }
        if (time.getAmPm().equals("AM"))
            ampmWheel6.setCurrentItem(0);
        else
            ampmWheel6.setCurrentItem(1);

            line0.setVisibility(View.VISIBLE);
            time6View.setVisibility(View.VISIBLE);
            line6.setVisibility(View.VISIBLE);
    }

    /**
     * Sorts in place by toMinutes using repeated adjacent swaps, and returns the same list. Only
     * strictly later times are swapped, so equal times keep their order. [4:00 PM, 12:10 AM, 7:00
     * AM] has keys 960, 10 and 420 and becomes [12:10 AM, 7:00 AM, 4:00 PM].
     */
    private ArrayList<DispenserTime> sortTimes(ArrayList<DispenserTime> times) {
        int length = times.size();
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < length - 1; j++) {
                if (toMinutes(times.get(j)) > toMinutes(times.get(j + 1))) {
                    DispenserTime time = times.get(j);
                    times.set(j, times.get(j + 1));
                    times.set(j + 1, time);
                }
            }
        }
        return times;
    }

    /**
     * Gives minutes since midnight for a 12-hour time: hour * 60 + minute, plus 720 unless the
     * marker is "AM". 7:30 PM gives 7 * 60 + 30 + 720 = 1170, and 12:10 PM gives 10 + 720 = 730.
     */
    private int toMinutes(DispenserTime time) {
        int minutes = Integer.parseInt(time.getHour()) * 60 + Integer.parseInt(time.getMinute());
        // Any marker other than "AM" counts as afternoon.
        int offset = time.getAmPm().equals("AM") ? 0 : 720;
        // 12 is the first hour of its half of the day, so only the minutes count. 12:10 AM gives 10.
        if (Integer.parseInt(time.getHour()) == 12) {
            minutes = Integer.parseInt(time.getMinute());
        }
        return minutes + offset;
    }
}
