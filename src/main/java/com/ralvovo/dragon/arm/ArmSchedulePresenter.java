/*
 * Backs the arm schedule screen. It loads the schedule list, on/off status and repeat pattern from
 * a packet, keeps a snapshot of them, and tells whether the user's edits differ from that snapshot
 * before leaving. initialize registers this object as an observer of the device and event stores
 * and requests the data. If the user is not logged in, the request waits until a service policy
 * packet arrives. update parses the schedule packet and pushes it to the activity, and unregister
 * must be called to stop notifications.
 */
package com.ralvovo.dragon.arm;

import android.app.Activity;
import android.content.Intent;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ui.ScheduleDetailActivity;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.ScheduleProvider;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.EventManager;
import sdk.core.manager.ScheduleCommands;
import app.proto.packet.Packet;
import app.proto.field.KeyValueItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

final class ArmSchedulePresenter implements Observer, ScheduleProvider {
    /**
     * Set when the schedule request could not be sent for lack of a login; cleared and retried on
     * the next SERVICE_POLICY packet.
     */
    private boolean waitingForPolicy;
    private ArrayList<String> scheduleLabels;
    private ArrayList<ScheduleElement> savedSchedules;
    private ArrayList<ScheduleElement> schedules;
    /**
     * The saved fields hold the last loaded values that updateDirtyFlag compares against.
     */
    private String savedStatus;
    private String savedRepeatPattern;
    private String repeatPattern;
    private boolean dirty;
    /**
     * Held as the string "1" or "0", the form sent back by setArmSchedule.
     */
    private String status;
    private String deviceId;
    private OGArmScheduleActivity activity;

    ArmSchedulePresenter(OGArmScheduleActivity activity, String arm) {
        this.activity = activity;
        this.deviceId = arm;
        schedules = new ArrayList<>();
        // Indexed by each schedule's type in getTitle.
        scheduleLabels = ScheduleElement.getOptionLabels(this.activity, 1000);
    }

    /**
     * Saves the current state so that later changes can be detected.
     */
    private void saveState() {
        // The clone is shallow: the snapshot holds the same element objects, so only a replaced
        // list or replaced elements differ from it.
        savedSchedules = (ArrayList<ScheduleElement>) schedules.clone();
        savedStatus = status;
        savedRepeatPattern = repeatPattern;
    }

    private void requestScheduleData() {
        if (AppSession.isLoggedIn()) {
            // The reply arrives later through update as an OPU_SCHEDULES packet.
            ScheduleCommands.getInstance().requestArmSchedule(deviceId);
        } else {
            waitingForPolicy = true;
        }
    }

    /**
     * Performs the View/Presenter initialization.
     */
    public void initialize(boolean hasBundle) {
        activity.showProgress(true);
        DeviceManager.getInstance().addObserver(this);
        EventManager.getInstance().addObserver(this);
        // Without a bundle no request is made, so the progress indicator is hidden at once.
        if (hasBundle) {
            requestScheduleData();
        } else {
            activity.showProgress(false);
        }
    }

    @Override
    public ArrayList<ScheduleElement> getItems() {
        return schedules;
    }

    void setSchedules(ArrayList<ScheduleElement> schedules) {
        this.schedules = schedules;
    }

    @Override
    public void onItemClick(Activity activity) {
        Intent intent = new Intent(activity, ScheduleDetailActivity.class);
        intent.putExtra("EXTRA_SCHEDULE_TYPE", 1000);
        intent.putExtra("EXTRA_SCHEDULE_DATA_KEY", schedules);
        // Request codes 1234 and 5678 let the activity tell the schedule detail result from the
        // repeat pattern result.
        activity.startActivityForResult(intent, 1234);
    }

    @Override
    public String getTitle(int position) {
        // The type must be a valid index into scheduleLabels, or get throws.
        return scheduleLabels.get(schedules.get(position).getType());
    }

    @Override
    public String getValue(int position) {
        return schedules.get(position).getTimeDisplay();
    }

    @Override
    public boolean isSwitchVisible() {
        return false;
    }

    @Override
    public String getSwitchLabel(int position) {
        return "";
    }

    public void setStatus(boolean status) {
        this.status = status ? "1" : "0";
    }

    void handleBack() {
        if (dirty) {
            activity.confirmSaveChanges();
        } else {
            activity.finish();
        }
    }

    void updateDirtyFlag() {
        // Before the first schedule packet the snapshot is null, so dirty keeps its value.
        if (schedules == null || savedSchedules == null) return;

        // The cheap whole-value checks run first; after a load, repeatPattern and status are never
        // null.
        if ((!repeatPattern.equals(savedRepeatPattern)) || (!status.equals(savedStatus)) || (schedules.size() != savedSchedules.size())) {
            dirty = true;
            return;
        }

        // Elements are compared by position, so reordering counts as a change. For example, [A
        // 07:00, B 08:00] against saved [B 08:00, A 07:00] sets dirty at index 0.
        for (int x = 0; x < schedules.size(); x++) {
            ScheduleElement oldSchedule = schedules.get(x);
            ScheduleElement savedSchedule = savedSchedules.get(x);

            if ((oldSchedule.getType() != savedSchedule.getType()) || (!oldSchedule.getTime().equals(savedSchedule.getTime()))) {
                dirty = true;
                return;
            }
        }

        dirty = false;
    }

    public String getRepeatDescription() {
        return DragonUiHelper.getRepeatLabel(activity, repeatPattern);
    }

    public void openRepeatPattern(Activity activity) {
        Intent intent = new Intent(activity, OGArmScheduleRepeatPatternActivity.class);
        intent.putExtra("REPEAT_PATTERN", repeatPattern);
        activity.startActivityForResult(intent, 5678);
    }

    public void setRepeatPattern(String repeatPattern) {
        this.repeatPattern = repeatPattern;
    }

    public void unregister() {
        DeviceManager.getInstance().deleteObserver(this);
        EventManager.getInstance().deleteObserver(this);
    }

    /**
     * Save the schedule and finish the Activity.
     */
    void saveAndExit() {
        // There is nothing to send if nothing changed or no device id is known.
        if (!dirty || deviceId == null || deviceId.isEmpty()) {
            activity.finish();
            return;
        }

        // When the guard returns true, nothing is sent and the activity stays open.
        if (!ProductTourManager.guardScheduleSettings(activity)) {
            // call command to set the schedule
            ScheduleCommands.getInstance().setArmSchedule(deviceId, repeatPattern, status, schedules);
            activity.finish();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Assumes every notification from both observed stores carries a Packet as its
        // argument.
        Packet model = (Packet) arg;
        String groupName = model.getGroupName();

        // A policy packet triggers a retry only if a request was deferred.
        if (groupName.equals("SERVICE_POLICY") && waitingForPolicy) {
            waitingForPolicy = false;
            requestScheduleData();
        } else if (groupName.equals("OPU_SCHEDULES")) {
            activity.showProgress(false);

            // initialize the schedule data
            repeatPattern = "1111111";
            status = "0";
            ScheduleElement schedule = null;
            schedules.clear();
            // Pair order matters: each non-empty TIME starts a new element and the MODE pairs
            // after it set its type. For example, TIME 07:00, MODE 2, TIME "", MODE 1 yields one
            // element of type 2, and the last MODE is skipped.
            Iterator<KeyValueItem> i = model.getKeyValues().getPairs().iterator();

            while (i.hasNext()) {
                String value = "";
                KeyValueItem keyValue = i.next();

                switch (keyValue.getKey()) {
                    case "STATUS":
                        value = keyValue.getValue();
                        status = value;
                        // A missing or empty status is treated as "0".
                        if (status == null || status.isEmpty()) status = "0";
                        break;

                    case "REPEAT_PATTERN":
                        value = keyValue.getValue();
                        // An empty pattern keeps the default of seven ones.
                        if (!value.isEmpty()) {
                            repeatPattern = value;
                        }
                        break;

                    case "TIME":
                        value = keyValue.getValue();
                        if (!value.isEmpty()) {
                            schedule = new ScheduleElement();
                            schedules.add(schedule);
                            schedule.setTime(value);
                        } else {
                            schedule = null;
                        }
                        break;

                    case "MODE":
                        // With no current element the MODE value is ignored; continue moves on to
                        // the next pair.
                        if (schedule == null) continue;

                        value = keyValue.getValue();
                        // Integer.valueOf throws NumberFormatException for a non-numeric mode.
                        schedule.setType(Integer.valueOf(value));
                        break;

                    default:
                        break;
                }
            }

            // A freshly loaded schedule is by definition unchanged, so the snapshot is retaken
            // here.
            dirty = false;
            saveState();
            activity.setRepeatText(getRepeatDescription());
            activity.setToggleState(status);
            activity.refreshScheduleList();
        }
    }
}
