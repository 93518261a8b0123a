/*
 * Backs a list that mixes pill dispenser sensors and Comgo health sensors, using two row layouts
 * chosen by getItemViewType. Pill rows show the sensor name and an enabled or disabled status
 * taken from ComgoDataManager's PillSchedule for that sensor. When the schedule has taken slots,
 * they also show a nested taken list sized to show all its rows. The adapter is the click listener
 * for every row. onClick uses the clicked view's id to choose the action and the SensorInfo stored
 * in its tag as the data.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.dispenser.PillDispenserDetailedLogActivity;
import com.ralvovo.dragon.dispenser.PillDispenserSettingActivity;
import com.ralvovo.dragon.health.comgo.main.view.ComgoMainActivity;
import com.ralvovo.model.Device;
import com.ralvovo.model.PillSchedule;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ComgoDataManager;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import java.util.ArrayList;
import java.util.Locale;

public class PillDispenserAdapter extends BaseAdapter implements View.OnClickListener {

    private final String TAG = PillDispenserAdapter.class.getSimpleName();
    private Context context;
    /**
     * Items are plain Objects. Anything that is not a SensorInfo is drawn as a pill row using an
     * empty SensorInfo.
     */
    private ArrayList<Object> items;
    private LayoutInflater inflater;
    /**
     * Parent device id, used for DeviceManager lookups and passed to every screen opened from a
     * row.
     */
    private String opuId;
    // Cached height of one row in the pill taken list
    private int dynamicHeight = 0;

    PillDispenserAdapter(Context context, ArrayList<Object> list, String opuId) {
        this.context = context;
        this.items = list;
        this.opuId = opuId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int k) {
        // An index at or past the end returns null instead of throwing.
        if (items != null && items.size() > k) {
            return items.get(k);
        }
        return null;
    }

    @Override
    public long getItemId(int k) {
        return k;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so a recycled convertView always has
        // the layout its type expects.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        /**
         * 0 is for pillbox
         * 1 is for comgo health
         */
        int viewType = 0;
        // Pill devices are checked first, so a sensor that reports both kinds is type 0.
        // Non-sensor items and sensors of neither kind also default to 0.
        Object object = items.get(position);
        if (object instanceof SensorInfo) {
            SensorInfo info = (SensorInfo) object;
            if (info.isPillDevice()) {
                viewType = 0;
            } else if (info.isComgo()) {
                viewType = 1;
            }
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        int viewType = getItemViewType(position);
        Object obj = items.get(position);
        DeviceManager deviceManager = DeviceManager.getInstance();
        Device mDevice = deviceManager.findOpuByUid(opuId);
        // Placeholder for non-SensorInfo items, so the row builders always get a non-null sensor.
        SensorInfo pillSensorInfo = new SensorInfo();
        if (obj instanceof SensorInfo) {
            pillSensorInfo = (SensorInfo) obj;
        }
        switch (viewType) {
            case 0:
                view = getPillDispenserView(convertView, parent, pillSensorInfo, mDevice);
                break;
            case 1:
                view = getComgoHealthView(convertView, parent, pillSensorInfo);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Inflates or reuses a dispenser row, then sets every piece of state on each call, because
     * recycled rows carry settings from their last item.
     */
    private View getPillDispenserView(View view, ViewGroup group, SensorInfo info, Device device) {
        PillDispenserHolder holder;
        if (view == null) {
            holder = new PillDispenserHolder();
            view = inflater.inflate(R.layout.dispenser_item, group, false);
            holder.layout = view.findViewById(R.id.pill_dispenser_layout);
            holder.sensorName = view.findViewById(R.id.pill_dispenser_sensor_name);
            holder.valueView = view.findViewById(R.id.pill_dispenser_sensor_value);
            holder.takenLayout = view.findViewById(R.id.pill_taken_layout);
            holder.takenDayList = view.findViewById(R.id.pill_taken_day_list);
            holder.logLayout = view.findViewById(R.id.pill_dispenser_log_layout);
            TextView seeAllData = view.findViewById(R.id.see_all_data);
            view.setTag(holder);
        } else {
            holder = (PillDispenserHolder) view.getTag();
        }
        holder.layout.setVisibility(View.VISIBLE);
        holder.sensorName.setText(info.getDisplayName());
        // Rows whose line state is inactive turn gray. Inactive pillbox sensors stay clickable;
        // other inactive sensors lose their listener and tag and are disabled.
        if (!info.isLineStateActive()) {
            holder.sensorName.setTextColor(context.getResources().getColor(R.color.light_gray));
            holder.valueView.setTextColor(context.getResources().getColor(R.color.light_gray));
            if (info.isPillboxSensor()) {
                holder.layout.setOnClickListener(this);
                holder.layout.setTag(info);
                holder.layout.setEnabled(true);
            } else {
                holder.layout.setOnClickListener(null);
                holder.layout.setTag(null);
                holder.layout.setEnabled(false);
            }
        } else {
            holder.sensorName.setTextColor(context.getResources().getColor(R.color.black));
            holder.valueView.setTextColor(context.getResources().getColor(R.color.black));
            holder.layout.setOnClickListener(this);
            holder.layout.setTag(info);
            holder.layout.setEnabled(true);
        }
        // The taken list starts hidden and is shown again only when takenCount is above 0.
        holder.takenLayout.setVisibility(View.GONE);
        // The log area is always clickable, whatever the line state.
        holder.logLayout.setOnClickListener(this);
        holder.logLayout.setTag(info);
        ComgoDataManager comgoDataManager = ComgoDataManager.getInstance();
        // With no schedule for this sensor, the defaults stand: a blank status and no taken list.
        PillSchedule pillSchedule = comgoDataManager.getPillByUid(info.getSensorId());
        boolean isFirstCDA = true;
        String status = "";
        int takenCount = 0;
        if (pillSchedule != null) {
            status = pillSchedule.getStatus();
            takenCount = pillSchedule.getSlotCount();
            isFirstCDA = pillSchedule.isChanged();
        }
        Log.i(TAG, String.format(Locale.getDefault(),
            "PillSchedule --> status:%s, is first cda:%b, taken count: %d",
            status, isFirstCDA, takenCount));
        // isFirstCDA can only turn false through a schedule that was found, so the switch below
        // never runs with a null pillSchedule.
        if (isFirstCDA) {
            holder.valueView.setText("");
        } else {
            // "0" shows disabled and "1" shows enabled; any other status leaves the value blank.
            switch (pillSchedule.getStatus()) {
                case "0":
                    holder.valueView.setText(R.string.disabled);
                    break;
                case "1":
                    holder.valueView.setText(R.string.enabled);
                    break;
                default:
                    holder.valueView.setText("");
                    break;
            }
        }

        // The taken list is shown and filled only when the schedule reports at least one slot;
        // otherwise it stays hidden.
        if (takenCount > 0) {
            holder.takenLayout.setVisibility(View.VISIBLE);
            PillTakenAdapter takenAdapter = new PillTakenAdapter(context, pillSchedule, device);
            holder.takenDayList.setAdapter(takenAdapter);
            if (dynamicHeight <= 0) {
                // Measure the height of one pill taken row once.
                View itemView =
                    inflater.inflate(R.layout.pill_taken_list_layout, holder.takenDayList, false);
                itemView.measure(0, 0); // The width and height are not specified, therefore passing 0
                // Adds the display density, truncated to an int, to the measured row height. For
                // example, a 40 px row at density 3.0 gives 43.
                dynamicHeight = itemView.getMeasuredHeight() + (int) context.getResources().getDisplayMetrics().density;
            }
            ViewGroup.LayoutParams params = holder.takenDayList.getLayoutParams();
            // Sets the height so every row shows without scrolling inside the outer list. For
            // example, with dynamicHeight 43 and 3 rows, the height is 43 × 3 + 3 = 132 px.
            params.height = dynamicHeight * takenAdapter.getCount() + takenAdapter.getCount();
            holder.takenDayList.setLayoutParams(params);
        }
        return view;
    }

    /**
     * Comgo rows show only the name and are always clickable, with the sensor stored in the
     * layout's tag for onClick.
     */
    private View getComgoHealthView(View view, ViewGroup group, SensorInfo info) {
        ComgoItemHolder holder;
        if (view == null) {
            holder = new ComgoItemHolder();
            view = inflater.inflate(R.layout.comgo_health_list_item, group, false);
            holder.layout = view.findViewById(R.id.comgo_health_item_layout);
            holder.nameView = view.findViewById(R.id.sensor_name);
            view.setTag(holder);
        } else {
            holder = (ComgoItemHolder) view.getTag();
        }
        holder.nameView.setText(info.getDisplayName());
        holder.layout.setTag(info);
        holder.layout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Each row layout carries its SensorInfo as its tag, and onClick switches on the view id.
        Object object = view.getTag();
        switch (view.getId()) {
            case R.id.comgo_health_item_layout:
                // getComgoHealthView always tags this layout with a SensorInfo before setting the
                // listener.
                SensorInfo comgoSensor = (SensorInfo) object;
                String sensorId = comgoSensor.getSensorId();
                ComgoMainActivity.Companion.start(context, opuId, sensorId);
                break;
            case R.id.pill_dispenser_layout:
                if (object != null && object instanceof SensorInfo) {
                    SensorInfo info = (SensorInfo) object;
                    // Non-pillbox sensors must have line state "1". Otherwise an offline alert is
                    // shown and nothing opens. Pillbox sensors skip this check, so inactive
                    // pillbox rows still open settings.
                    if (!info.isPillboxSensor()) {
                        String lineState = info.getLineState();
                        if (!lineState.equals("1")) {
                            DragonUiHelper.createAlertDialog(context, -1, R.string.pill_sensor_offline,
                                R.string.ok, (dialog, which) -> dialog.dismiss()).show();
                            break;
                        }
                    }
                    String duid = info.getSensorId();
                    DeviceCommandSender sender = DeviceCommandSender.getInstance();
                    // The schedule is requested from the device before the settings screen opens.
                    sender.getCtrlSchedule(opuId, duid);
                    Intent intent = new Intent(context, PillDispenserSettingActivity.class);
                    intent.putExtra("OPU_UID", opuId);
                    intent.putExtra("SENSOR_UID", duid);
                    context.startActivity(intent);
                }
                break;
            case R.id.pill_dispenser_log_layout:
                // The log link opens the detailed log for the sensor tagged on it.
                if (object != null && object instanceof SensorInfo) {
                    SensorInfo sensor = (SensorInfo) object;
                    String whiteBoxSensorId = sensor.getSensorId();
                    Intent logIntent = new Intent(context, PillDispenserDetailedLogActivity.class);
                    logIntent.putExtra("OPU_UID", opuId);
                    logIntent.putExtra("SENSOR_UID", whiteBoxSensorId);
                    context.startActivity(logIntent);
                }
                break;
            default:
                break;
        }
    }

    final class PillDispenserHolder {
        LinearLayout layout;
        LinearLayout logLayout;
        LinearLayout takenLayout;
        TextView sensorName;
        TextView valueView;
        ListView takenDayList;
    }

    final class ComgoItemHolder {
        LinearLayout layout;
        TextView nameView;
    }
}
