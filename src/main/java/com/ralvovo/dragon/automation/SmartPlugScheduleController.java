/*
 * Holds the editing state behind the smart plug schedule screen and supplies its rows as a
 * ScheduleProvider. It keeps the current repeat pattern, enabled flag and element list, along with
 * a snapshot taken at construction and after each device refresh. updateDirtyState compares the
 * current values with that snapshot, and handleBack uses the result to decide whether to ask
 * before leaving. While registered with DeviceManager, it reloads from SensorDataManager whenever
 * a CTRL_SCHEDULE packet for its sensor arrives, discarding local edits. save writes to
 * SensorDataManager, sends the stored schedule and finishes the activity.
 */
package com.ralvovo.dragon.automation;

import android.app.Activity;
import android.content.Intent;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ui.ScheduleDetailActivity;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.ScheduleProvider;
import com.ralvovo.model.SmartPlugSchedule;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class SmartPlugScheduleController implements Observer, ScheduleProvider {

    private final String opuUid;
    private final String sensorUid;
    private final SmartPlugScheduleSettingActivity activity;
    private final ArrayList<String> itemNames;
    private ArrayList<ScheduleElement> schedules;
    private SmartPlugSchedule scheduleInfo;
    private String enabledFlag;
    private String repeatPattern;
    private ArrayList<ScheduleElement> savedSchedules;
    private String savedEnabledFlag;
    private String savedRepeatPattern;
    private boolean dirty;
    private String sensorTypeId;


    SmartPlugScheduleController(SmartPlugScheduleSettingActivity activity, String opuUid, String sensorUid, SmartPlugSchedule schedule, String sensorTypeId) {
        this.activity = activity;
        this.opuUid = opuUid;
        this.sensorUid = sensorUid;
        this.scheduleInfo = schedule;
        this.sensorTypeId = sensorTypeId;
        this.schedules = schedule.getSchedules();
        // Element types index into this label list in getTitle.
        this.itemNames = ScheduleElement.getOptionLabels(this.activity, 1001);
        this.enabledFlag = schedule.getStatus();
        this.repeatPattern = schedule.getRepeat();
        this.dirty = false;
        saveSnapshot();
    }

    /**
     * ArrayList.clone copies the list but not its elements, so the snapshot shares ScheduleElement
     * objects with the live list.
     */
    private void saveSnapshot() {
        savedSchedules = (ArrayList<ScheduleElement>) schedules.clone();
        savedEnabledFlag = enabledFlag;
        savedRepeatPattern = repeatPattern;
    }

    /**
     * The activity adds the observer in onResume and removes it in onPause.
     */
    public void registerObserver(final boolean add) {
        if (add) {
            DeviceManager.getInstance().addObserver(this);
        } else {
            DeviceManager.getInstance().deleteObserver(this);
        }
    }

    /**
     * ScheduleProvider implementation
     */
    @Override
    public String getTitle(final int row) {
        return itemNames.get(schedules.get(row).getType());
    }

    @Override
    public String getValue(final int row) {
        ScheduleElement element = schedules.get(row);
        return element.getTimeDisplay();
    }

    @Override
    public String getSwitchLabel(final int row) {
        if (!isSwitchVisible()) {
            return "";
        }
        // Shown only for sensor type "5212"; other types get an empty label.
        return ScheduleElement.getStateLabel(activity, 1001, schedules.get(row).getState());
    }

    @Override
    public boolean isSwitchVisible() {
        return sensorTypeId != null && sensorTypeId.equals("5212");
    }

    @Override
    public ArrayList<ScheduleElement> getItems() {
        return schedules;
    }

    void handleBack() {
        if (dirty) {
            activity.confirmSaveChanges();
        } else {
            activity.finish();
        }
    }

    public boolean isEnabled() {
        return enabledFlag != null && enabledFlag.equals("1");
    }

    public String getRepeatSummary() {
        return DragonUiHelper.getRepeatLabel(activity, repeatPattern);
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Every notification is treated as a Packet, and only CTRL_SCHEDULE packets whose
        // SENSOR_UID matches this sensor are acted on.
        Packet p = (Packet) data;

        if (p.getGroupName().equalsIgnoreCase("CTRL_SCHEDULE") && p.lookupValue("SENSOR_UID").equals(sensorUid)) {
            scheduleInfo = SensorDataManager.getInstance().getSchedule(sensorUid);
            repeatPattern = scheduleInfo.getRepeat();
            enabledFlag = scheduleInfo.getStatus();
            schedules = scheduleInfo.getSchedules();
            // Device data replaces any unsaved edits and becomes the new snapshot, so the screen
            // is clean afterwards.
            dirty = false;
            saveSnapshot();
            activity.showRepeatText(getRepeatSummary());
            activity.setToggleChecked(isEnabled());
            activity.refreshScheduleList();
        }
    }

    public void setRepeatPattern(String repeatPattern) {
        this.repeatPattern = repeatPattern;
    }

    public void openRepeatPicker(Activity activity) {
        Intent intent = new Intent(activity, SmartPlugScheduleRepeatPatternActivity.class);
        intent.putExtra("REPEAT_PATTERN", repeatPattern);
        // Request code 5678 is handled in the activity's onActivityResult.
        activity.startActivityForResult(intent, 5678);
    }

    public void setEnabled(boolean enabled) {
        enabledFlag = enabled ? "1" : "0";
    }

    void updateDirtyState() {
        // Example: after only the enabled flag changes from "1" to "0", the first check sets
        // dirty; switching it back to "1" then finds every field matching and clears dirty.
        if (schedules == null || scheduleInfo == null) {
            return;
        }

        // repeatPattern and enabledFlag must be non-null here. Per element, type and time display
        // are compared, and state as well when the switch is visible.
        if (!repeatPattern.equals(savedRepeatPattern)
                || !enabledFlag.equals(savedEnabledFlag)
                || schedules.size() != savedSchedules.size()) {
            dirty = true;
            return;
        }

        for (int i = 0; i < schedules.size(); i++) {
            ScheduleElement e = schedules.get(i);
            ScheduleElement s = savedSchedules.get(i);
            // State differences count only when the switch is visible, matching the only case in
            // which a state label is shown.
            if (e.getType() != s.getType() || !e.getTimeDisplay().equals(s.getTimeDisplay())
                    || (isSwitchVisible() && !Objects.equals(e.getState(), s.getState()))) {
                dirty = true;
                return;
            }
        }
        dirty = false;
    }

    @Override
    public void onItemClick(Activity activity) {
        final Intent intent = new Intent(activity, ScheduleDetailActivity.class);
        // Request code 1234 returns the edited list under EXTRA_SCHEDULE_DATA_KEY, and the
        // activity passes it to setSchedules.
        intent.putExtra("EXTRA_SCHEDULE_TYPE", 1001);
        intent.putExtra("EXTRA_SCHEDULE_DATA_KEY", schedules);
        intent.putExtra("EXTRA_SENSOR_TYPE_ID", sensorTypeId);
        activity.startActivityForResult(intent, 1234);
    }

    void save(final boolean shouldUpdate) {
        // When guardSnapshotView reports true, nothing is saved or sent.
        if (ProductTourManager.guardSnapshotView(activity)) return;

        SensorDataManager.getInstance().updateSchedule(this.opuUid, this.sensorUid, repeatPattern, enabledFlag, schedules);
        // The schedule is read back from SensorDataManager after updateSchedule, so the sent value
        // matches the stored one.
        DeviceCommandSender.getInstance().setSmartPlugSchedule(SensorDataManager.getInstance().getSchedule(sensorUid), shouldUpdate);
        activity.finish();
    }

    void setSchedules(ArrayList<ScheduleElement> schedules) {
        this.schedules = schedules;
    }
}
