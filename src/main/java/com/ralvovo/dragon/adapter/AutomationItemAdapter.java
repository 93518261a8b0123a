/*
 * Renders a mixed list of device entries as rows, choosing a row layout and behaviour from the
 * kind of each SensorInfo. getView inflates a new row on every call, then hands it to a holder
 * picked by createHolder. The holder's bindViews finds the widgets and attaches listeners, then
 * its updateState shows the name, the value and whether the device is reachable. Each holder kind
 * is cached in a field and rebound for every row, so its widget fields always point at the last
 * row bound, and updateState must directly follow bindViews. Tapping certain row layouts reaches
 * onClick, which opens a settings screen chosen by the tapped view's id.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.control.SensorDataManager;

import com.ralvovo.dragon.adapter.arm.DoorLockClickListener;
import com.ralvovo.dragon.adapter.arm.GarageDoorClickListener;
import com.ralvovo.dragon.adapter.arm.LockToggleListener;
import com.ralvovo.dragon.adapter.arm.OpenDoorClickListener;
import com.ralvovo.dragon.adapter.arm.RollerSeekBarListener;
import com.ralvovo.dragon.adapter.arm.ToggleClickListener;
import com.ralvovo.dragon.adapter.arm.TogglePressListener;
import com.ralvovo.dragon.automation.GarageOpenerSirenSettingActivity;
import com.ralvovo.dragon.automation.HueActivity;
import com.ralvovo.dragon.automation.HueToggleClickListener;
import com.ralvovo.dragon.automation.SkymeworkSensorSettingActivity;
import com.ralvovo.dragon.automation.SmartPlugActivity;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.hue.HueStatusMessage;
import com.ralvovo.wwalarmdragon.R;

import util.log.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The adapter itself is the click listener for the hue, opener, family opener and switch row
 * layouts, each of which carries its SensorInfo as the view tag.
 */
public class AutomationItemAdapter extends BaseAdapter implements View.OnClickListener {
    private Context              context;
    private String               opuUid;
    /**
     * Entries that are not SensorInfo, including nulls, are drawn as an EmptyHolder row.
     */
    private ArrayList<Object>    items;
    private LayoutInflater       inflater;
    /**
     * One holder per row kind, created lazily in createHolder and shared by every row of that
     * kind.
     */
    private HueHolder            hueHolder;
    private SwitchHolder         switchHolder;
    private OpenerHolder         openerHolder;
    private FamilyAsystOpenerHolder familyAsystHolder;
    private DimmerHolder         dimmerHolder;
    private RollerHolder         rollerHolder;
    private DoorLockHolder       doorLockHolder;
    private DualSwitchHolder     dualSwitchHolder;
    private DoorbellHolder       doorbellHolder;
    /**
     * Keyed by the sensor id so a garage opener row gets the same listener back after the list is
     * redrawn.
     */
    private final HashMap<Object, GarageDoorClickListener> garageListeners = new HashMap<>();

    AutomationItemAdapter(Context context, ArrayList<Object> items, String opuUid) {
        this.context = context;
        this.items = items;
        this.opuUid = opuUid;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows no rows instead of failing.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end of the list give null.
        if (items != null && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The checks run in order and the first match wins, so an item that is both a switch and a
     * dimmer gets the switch holder. Null items and items matching no check get a new EmptyHolder
     * every time instead of a cached one.
     */
    private ItemHolder createHolder(SensorInfo item) {
        if (null == item) {
            return new EmptyHolder();
        }
        if (item.isSwitch()) {
            if (dualSwitchHolder == null) {
                dualSwitchHolder = new DualSwitchHolder();
            }
            return dualSwitchHolder;
        }
        if (item.isCurtain()) {
            if (rollerHolder == null) {
                rollerHolder = new RollerHolder();
            }
            return rollerHolder;
        }

        if (item.isDimmer()) {
            if (dimmerHolder == null) {
                dimmerHolder = new DimmerHolder();
            }
            return dimmerHolder;
        }
        if (item.isDoorLock()) {
            if (doorLockHolder == null) {
                doorLockHolder = new DoorLockHolder();
            }
            return doorLockHolder;
        }
        if (item.isWifiGarageOpener()) {
            // Wifi openers with type id "10802" get the three-button open/stop/close row, and
            // every other wifi opener gets the single toggle row.
            if ("10802".equals(item.getTypeId())) {
                if (familyAsystHolder == null) {
                    familyAsystHolder = new FamilyAsystOpenerHolder();
                }
                return familyAsystHolder;
            } else {
                if (openerHolder == null) {
                    openerHolder = new OpenerHolder();
                }
                return openerHolder;
            }
        }
        if (item.isLockStateSensor()) {
            if (switchHolder == null) {
                switchHolder = new SwitchHolder();
            }
            return switchHolder;
        }
        if (item.isUnknownType()) {
            if (hueHolder == null) {
                hueHolder = new HueHolder();
            }
            return hueHolder;
        }
        if (item.isDoorBell()) {
            if (doorbellHolder == null) {
                doorbellHolder = new DoorbellHolder();
            }
            return doorbellHolder;
        }

        return new EmptyHolder();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every row is freshly inflated and the shared holder
        // rebinds to it.
        Object itemObj = items.get(position);
        SensorInfo item = (itemObj instanceof SensorInfo) ? (SensorInfo) itemObj
                : null;
        ItemHolder holder = createHolder(item);
        View v = inflater.inflate(holder.getLayoutId(), parent, false);
        holder.bindViews(v, item);
        // Rows without a SensorInfo skip updateState, and the EmptyHolder they get would do
        // nothing there anyway.
        if (item != null) {
            holder.updateState(item,
                    SensorDataManager.getInstance().isDeviceReachable(item));
        }
        return v;
    }

    /**
     * Replaces the whole list and redraws the rows; the list is held as given.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Online devices get black text and unreachable ones light gray.
     */
    private int resolveTextColor(boolean isOnline) {
        return context.getResources().getColor(
                isOnline ? R.color.black
                        : R.color.light_gray);
    }

    /**
     * Subclasses assign label in bindViews; the base updateState sets the name and the
     * reachability colour only when a label was found.
     */
    abstract class ItemHolder {
        TextView label;

        abstract int getLayoutId();

        abstract void bindViews(View layout, SensorInfo item);

        void updateState(SensorInfo item, boolean isOnline) {
            if (label != null) {
                label.setText(item.getDisplayName());
                label.setTextColor(resolveTextColor(isOnline));
            }
        }
    }

    private class HueHolder extends ItemHolder {
        private ToggleButton toggleButton;
        private View         layout;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_hue;
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            label = (TextView) layout.findViewById(R.id.hue_name);
            this.layout = layout.findViewById(R.id.hue_layout);
            toggleButton = (ToggleButton) layout
                    .findViewById(R.id.hueBtn);
            // Kept disabled until updateState enables it from reachability.
            toggleButton.setEnabled(false);

            HueToggleClickListener listener = new HueToggleClickListener(
                    item.getExtraInfo(), item.getDisplayText(),
                    item.getSensorId(), item.getValue(), false);
            this.toggleButton.setOnClickListener(listener);
            // Tapping the row outside the toggle reaches onClick under hue_layout, which opens
            // HueActivity for the tagged item.
            this.layout.setOnClickListener(AutomationItemAdapter.this);
            this.layout.setTag(item);
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            Logger.log(item.toString());
            // The status is looked up by display text and value, the same fields onClick sends as
            // the bridge MAC and the hue index. The toggle's checked state changes only when the
            // message, its body and its state are all present, otherwise it keeps the layout's
            // default.
            if (item.isUnknownType()) {
                HueStatusMessage statusMessage = SensorDataManager.getInstance()
                        .getHueStatus(
                                item.getDisplayText(),
                                item.getValue());
                if (statusMessage != null) {
                    if (statusMessage.getMessage() != null) {
                        if (statusMessage.getMessage().getState() != null) {
                            toggleButton.setChecked(statusMessage.getMessage()
                                    .getState().isOn());
                        }
                    }
                }
            }
            // Both the row and the toggle follow reachability.
            this.layout.setEnabled(isOnline);
            toggleButton.setEnabled(isOnline);
        }
    }

    /**
     * Row for the "10802" wifi opener with separate open, stop and close buttons.
     */
    private class FamilyAsystOpenerHolder extends ItemHolder {
        private ImageButton openButton;
        private ImageButton stopButton;
        private ImageButton closeButton;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_family_asyst_opener;
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            openButton.setEnabled(isOnline);
            stopButton.setEnabled(isOnline);
            closeButton.setEnabled(isOnline);
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            // One listener serves all three buttons; each button's tag is its own resource id,
            // which is what tells the presses apart.
            OpenDoorClickListener listener = new OpenDoorClickListener(opuUid,
                    item.getSensorId());
            label = (TextView) layout.findViewById(R.id.family_asyst_opener_name);
            openButton = (ImageButton) layout
                    .findViewById(R.id.family_asyst_opener_open_btn);
            openButton.setTag(Integer
                    .valueOf(R.id.family_asyst_opener_open_btn));
            openButton.setOnClickListener(listener);

            stopButton = (ImageButton) layout
                    .findViewById(R.id.family_asyst_opener_stop_btn);
            stopButton.setTag(Integer
                    .valueOf(R.id.family_asyst_opener_stop_btn));
            stopButton.setOnClickListener(listener);

            closeButton = (ImageButton) layout
                    .findViewById(R.id.family_asyst_opener_close_btn);
            closeButton.setTag(Integer
                    .valueOf(R.id.family_asyst_opener_close_btn));
            closeButton.setOnClickListener(listener);

            View opener = layout.findViewById(R.id.family_asyst_opener_layout);
            opener.setOnClickListener(AutomationItemAdapter.this);
            opener.setTag(item);
        }
    }

    /**
     * Single-toggle row for other wifi garage openers.
     */
    private class OpenerHolder extends ItemHolder {
        private ToggleButton button;

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            // The tag is the per-sensor listener set in bindViews. While it reports a pending
            // command the button stays pressed and disabled, and scheduleReset receives this
            // button. Otherwise the button is unpressed and enabled only when the device is
            // reachable.
            GarageDoorClickListener listener = (GarageDoorClickListener) button.getTag();
            if (listener != null && listener.isPending()) {
                button.setEnabled(false);
                button.setChecked(true);
                listener.scheduleReset(button);
            } else {
                button.setEnabled(isOnline);
                button.setChecked(false);
            }
        }

        @Override
        int getLayoutId() {
            return R.layout.automation_item_opener;
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            label = (TextView) layout.findViewById(R.id.openerText);
            button = (ToggleButton) layout.findViewById(R.id.openerBtn);
            GarageDoorClickListener listener = garageListeners.get(item.getSensorId());
            // One listener is kept per sensor across redraws. It is stored as the
            // tag so updateState can read its pending state.
            if (listener == null) {
                listener = new GarageDoorClickListener(
                        opuUid, item.getSensorId());
                garageListeners.put(item.getSensorId(), listener);
            }
            button.setOnClickListener(listener);
            button.setTag(listener);

            View opener = layout.findViewById(R.id.openerLayout);
            opener.setOnClickListener(AutomationItemAdapter.this);
            opener.setTag(item);
        }

    }

    /**
     * Row with a seek bar for curtain devices.
     */
    private class RollerHolder extends ItemHolder {
        private SeekBar seekBar;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_roller;
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            // A null or non-numeric value leaves the progress at 0 and prints the stack trace.
            int rollerValue = 0;
            try {
                rollerValue = Integer.parseInt(item.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.log("rollerValue = %d", rollerValue);
            seekBar.setProgress(rollerValue);
            seekBar.setEnabled(isOnline);
            // An unreachable curtain always shows 0, whatever its stored value.
            if (!isOnline) {
                seekBar.setProgress(0);
            }
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            label = (TextView) layout.findViewById(R.id.rollerText);
            seekBar = (SeekBar) layout.findViewById(R.id.rollerSeekBar);
            // The tag is the seek bar's own resource id.
            seekBar.setTag(R.id.rollerSeekBar);
            seekBar.setOnSeekBarChangeListener(new RollerSeekBarListener(opuUid,
                    item));
        }

    }

    /**
     * Row with a seek bar for dimmers; it uses the same seek bar listener as the curtain row.
     */
    private class DimmerHolder extends ItemHolder {
        private SeekBar seekBar;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_dimmer;
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            int dimmerValue = 0;
            // Null or empty values skip the parse and show 0, and unparsable values fall back to 0
            // silently.
            if (item.getValue() != null && !item.getValue().isEmpty()) {
                try {
                    dimmerValue = Integer.parseInt(item.getValue());
                } catch (Exception e) {

                }
            }

            seekBar.setProgress(dimmerValue);
            seekBar.setEnabled(isOnline);
            if (!isOnline) {
                seekBar.setProgress(0);
            }
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            label = (TextView) layout.findViewById(R.id.dimmerText);
            seekBar = (SeekBar) layout.findViewById(R.id.dimmerSeekBar);
            seekBar.setOnSeekBarChangeListener(new RollerSeekBarListener(opuUid,
                    item));
        }

    }

    /**
     * Left non-private with a protected toggle so SwitchHolder can reuse its layout and widgets.
     */
    class DoorLockHolder extends ItemHolder {
        protected ToggleButton toggle;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_door_locker;
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            toggle.setEnabled(isOnline);
            String value = item.getValue();
            // Only null or "0" counts as unlocked; any other value, such as "1" or "255", shows
            // the toggle checked.
            if (value == null || value.equals("0")) {
                toggle.setChecked(false);
            } else {
                toggle.setChecked(true);
            }
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            label = (TextView) layout.findViewById(R.id.doorLockerText);
            toggle = (ToggleButton) layout.findViewById(R.id.doorLockerBtn);
            toggle.setOnClickListener(new DoorLockClickListener(context, opuUid, item.getSensorId(), true));
        }
    }

    /**
     * Row for lock-state sensors, built on the door lock layout.
     */
    private class SwitchHolder extends DoorLockHolder {
        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            // The parent call has already set the same enabled and checked state, so this repeats
            // it with identical results.
            super.updateState(item, isOnline);
            String value = item.getValue();
            toggle.setEnabled(isOnline);
            if (value == null || value.equals("0")) {
                toggle.setChecked(false);
            } else {
                toggle.setChecked(true);
            }
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            super.bindViews(layout, item);

            // The checked state set here is set again by updateState, which getView calls right
            // after.
            String value = item.getValue();
            if (null != value && !value.equals("0")) {
                toggle.setChecked(true);
            } else {
                toggle.setChecked(false);
            }
            // Replaces the DoorLockClickListener attached by super.bindViews, because a view keeps
            // only its last click listener.
            toggle.setOnClickListener(new LockToggleListener(context, opuUid, item.getSensorId(), true));

        }
    }

    /**
     * Row for every item reporting isSwitch, in one-channel or two-channel form.
     */
    private class DualSwitchHolder extends ItemHolder {
        private ToggleButton firstChannelButton;
        private ToggleButton secondChannelButton;
        private View         layout;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_switch;
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
            super.updateState(item, isOnline);
            // The second button's enabled state is set only on the two-channel path, since the
            // one-channel path hides it.
            firstChannelButton.setEnabled(isOnline);
            this.layout.setEnabled(isOnline);
            String value = item.getValue();
            // type 5212 is a two-channel switch whose value is a JSON object
            if (item.getTypeId() != null && item.getTypeId().equals("5212")) {
                updateDualSwitch(isOnline, value);
            } else {
                updateSingleSwitch(value);
            }
        }

        private void updateDualSwitch(boolean isOnline, String value) {
            // Each channel gets its own drawable in two-channel mode, and the second button is
            // made visible.
            firstChannelButton.setBackgroundResource(R.drawable.switch_btn1);
            secondChannelButton.setBackgroundResource(R.drawable.switch_btn2);
            secondChannelButton.setVisibility(View.VISIBLE);
            secondChannelButton.setEnabled(isOnline);
            try {
                Logger.log("dualSwitch: isOnline = %s, value = %s",
                        isOnline, value);
                // Each channel value must be a JSON string. For example, {"1":"1","2":"0"} turns
                // the first channel on and the second off. {"1":1} fails the String cast, and both buttons show
                // off.
                JSONObject jValue = new JSONObject(value);
                firstChannelButton.setChecked(isOn((String) jValue.get("1")));
                secondChannelButton.setChecked(isOn((String) jValue.get("2")));
            } catch (Exception e) {
                // A missing "1" or "2" key also makes get throw, so both channels show off then
                // too.
                firstChannelButton.setChecked(false);
                secondChannelButton.setChecked(false);
                e.printStackTrace();
            }
        }

        private void updateSingleSwitch(String value) {
            // The second button is removed from the layout with GONE, so it takes no space.
            firstChannelButton.setBackgroundResource(R.drawable.switch_btn);
            secondChannelButton.setVisibility(View.GONE);
            firstChannelButton.setChecked(isOn(value));
        }

        /**
         * Only null and "0" count as off; any other text, even an empty string, counts as on.
         */
        private boolean isOn(String value) {
            return value != null && !value.equals("0");
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            // One listener serves both channel buttons, and each button's tag is its own resource
            // id.
            ToggleClickListener listener = new ToggleClickListener(context, opuUid, item.getSensorId(), true);
            this.layout = layout
                    .findViewById(R.id.switchLayout);
            label = (TextView) layout.findViewById(R.id.switchText);
            firstChannelButton = (ToggleButton) layout.findViewById(R.id.switchBtn1);
            firstChannelButton.setTag(R.id.switchBtn1);
            firstChannelButton.setOnClickListener(listener);
            secondChannelButton = (ToggleButton) layout.findViewById(R.id.switchBtn2);
            secondChannelButton.setTag(R.id.switchBtn2);
            secondChannelButton.setOnClickListener(listener);

            this.layout.setOnClickListener(AutomationItemAdapter.this);
            this.layout.setTag(item);
        }
    }

    /**
     * The doorbell row keeps the base updateState, so only the label changes; the button's enabled
     * state does not follow reachability.
     */
    private class DoorbellHolder extends ItemHolder {
        private ToggleButton button;

        @Override
        int getLayoutId() {
            return R.layout.automation_item_doorbell;
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
            label = (TextView) layout.findViewById(R.id.doorbell_name);
            button = (ToggleButton) layout.findViewById(R.id.doorbell_btn);
            TogglePressListener listener = new TogglePressListener(opuUid, item.getSensorId());
            button.setOnClickListener(listener);

        }
    }

    /**
     * Uses the platform's one-line list item, binds nothing and leaves label null, so these rows
     * stay blank.
     */
    private class EmptyHolder extends ItemHolder {
        @Override
        int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        void bindViews(View layout, SensorInfo item) {
        }

        @Override
        void updateState(SensorInfo item, boolean isOnline) {
        }
    }

    /**
     * Only views tagged with a SensorInfo are handled. The view id selects the screen to open, and
     * an id without a case starts nothing.
     */
    @Override
    public void onClick(View v) {
        Object item = v.getTag();
        SensorInfo sensor = (item instanceof SensorInfo) ? (SensorInfo) item
                : null;
        if (sensor == null) {
            return;
        }
        Intent intent = null;
        switch (v.getId()) {
            case R.id.hue_layout:
                intent = new Intent(context, HueActivity.class);
                intent.putExtra("OPU_UID", opuUid);
                intent.putExtra("BRIDGE_MAC",
                        sensor.getDisplayText());
                intent.putExtra("SENSOR_UID",
                        sensor.getSensorId());
                intent.putExtra("HUE_INDEX",
                        sensor.getValue());
                break;
            // The opener settings screen receives only the sensor id, not the OPU uid.
            case R.id.openerLayout:
                intent = new Intent(context,
                        GarageOpenerSirenSettingActivity.class);
                intent.putExtra("SENSOR_UID",
                        sensor.getSensorId());
                break;
            // Switch rows open the smart plug screen with the OPU uid and the sensor id.
            case R.id.switchLayout: {
                intent = new Intent(context, SmartPlugActivity.class);
                intent.putExtra("OPU_UID", opuUid);
                intent.putExtra("SENSOR_UID",
                        sensor.getSensorId());
            }
            break;
            case R.id.family_asyst_opener_layout:
                intent = new Intent(context,
                        SkymeworkSensorSettingActivity.class);
                intent.putExtra("SENSOR_UID",
                        sensor.getSensorId());
                break;
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

}
