/*
 * Builds one ViewPager page per OPU uid. Each page is titled from the DeviceManager's record for
 * that uid and lists the sensors that ActivityDataStore holds activity data for. Each sensor row
 * opens a chart or detail screen chosen from the sensor's type name, passing along the OPU uid and
 * the sensor. Pages are built fresh in instantiateItem and removed in destroyItem. Because
 * getItemPosition reports every page as gone, calling notifyDataSetChanged after setItems makes
 * the pager rebuild all of them.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.activitytracker.OGActivityChartActivity;
import com.ralvovo.dragon.activitytracker.OGActivitySensorDetailActivity;
import com.ralvovo.dragon.activitytracker.OGMotionSensorActivity;
import com.ralvovo.dragon.activitytracker.OGMurataChartsActivity;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivityDataStore;
import app.control.DeviceManager;

import java.util.ArrayList;

public class ActivityTrackerPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> opuUids;

    public ActivityTrackerPagerAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.opuUids = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (opuUids != null)
            return opuUids.size();
        return 0;
    }

    /**
     * Replaces the uid list by reference; the pages change only once the caller calls
     * notifyDataSetChanged, which, with POSITION_NONE, recreates every page.
     */
    public void setItems(ArrayList<String> items) {
        this.opuUids = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated without attaching it; it is added to the container below, after it
        // has been filled.
        View view = inflater.inflate(R.layout.activity_tracker_item, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.opu_title);
        ViewGroup itemContainer = (ViewGroup) view.findViewById(R.id.activity_chart_container);
        ViewGroup itemList = (ViewGroup) view.findViewById(R.id.activity_item_list);

        RelativeLayout emptyViewLayout = (RelativeLayout) view.findViewById(R.id.empty_activity_sensor);

        // An out-of-range position still yields an inflated but unfilled page, so the pager always
        // gets a view.
        if (position >= 0 && position < opuUids.size()) {
            String opuUid = opuUids.get(position);
            Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
            if (opu != null) {
                // A virtual OPU gets the virtual icon, and a non-virtual one without a schedule
                // gets the location icon. One with a schedule keeps the layout's default. An
                // unknown uid leaves the title as the layout sets it.
                if (Device.Category.VIRTUAL == opu.getCategory()) {
                    DragonUiHelper.setVirtualOpuIcon(context, titleText);
                } else if (!opu.hasSchedule()) {
                    DragonUiHelper.setLocationIcon(context, titleText);
                }
                titleText.setText(opu.getFirmware());
            }

            // With sensor ids the chart list shows and the empty view hides; with none the
            // reverse, so each page shows exactly one of the two.
            ArrayList<String> sensorIds = ActivityDataStore.INSTANCE.getSensorIds(opuUid);
            if (sensorIds.size() > 0) {
                addSensorItems(itemList, opuUid, sensorIds);
                itemContainer.setVisibility(View.VISIBLE);
                emptyViewLayout.setVisibility(View.GONE);
            } else {
                itemContainer.setVisibility(View.GONE);
                emptyViewLayout.setVisibility(View.VISIBLE);
            }
        }
        // Index 0 places the new page first among the container's children; the pager matches
        // pages to the object returned here, which isViewFromObject compares by identity.
        container.addView(view, 0);
        return view;
    }

    private void addSensorItems(ViewGroup itemList, final String opuUid, ArrayList<String> sensorIdList) {
        ViewGroup convertView;
        for (String id : sensorIdList) {
            // Each sensor gets its own inflated row added to the list; an id that DeviceManager
            // does not know still adds a row, but with no text and no click handler.
            convertView = (ViewGroup) inflater.inflate(R.layout.activity_chart_item, itemList, false);
            final SensorInfo sensor;
            TextView sensorText = (TextView) convertView.findViewById(R.id.activity_sensor_item);
            sensor = DeviceManager.getInstance().findSensor(id);
            if (sensor != null) {
                sensorText.setText(sensor.getDisplayName());
                // Rows of sensors whose line state is not active are drawn light gray but stay
                // clickable.
                if (!sensor.isLineStateActive()) {
                    sensorText.setTextColor(context.getResources().getColorStateList(R.color.light_gray));
                }
                sensorText.setOnClickListener(new View.OnClickListener() {
                    private Intent intent;

                    @Override
                    public void onClick(View v) {
                        // The type name is first turned into a code, and the code then picks the
                        // screen. "BedSensor" (0) opens the Murata charts; "IPCPIR", "PIR" and
                        // "Wifi PIR" (1 to 3) open the motion sensor screen. "Wifi Trio Sensor"
                        // and "Combo" (4, 5) open the activity chart, and any other name (-1)
                        // opens the sensor detail screen. For example, "PIR" gives 2 and so
                        // OGMotionSensorActivity.
                        int selected;
                        String cat = sensor.getTypeName();
                        switch (cat) {
                            case "Combo":
                                selected = 5;
                                break;

                            case "IPCPIR":
                                selected = 1;
                                break;

                            case "PIR":
                                selected = 2;
                                break;

                            case "BedSensor":
                                selected = 0;
                                break;

                            case "Wifi PIR":
                                selected = 3;
                                break;

                            case "Wifi Trio Sensor":
                                selected = 4;
                                break;

                            default:
                                selected = -1;
                                break;
                        }

                        switch (selected) {
                            case 0: {
                                // FOR MURATA sensor
                                intent = new Intent(context, OGMurataChartsActivity.class);
                                intent.putExtra("OPU_UID", opuUid);
                                intent.putExtra("SENSORDATA", sensor);

                                context.startActivity(intent);
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                intent = new Intent(context, OGMotionSensorActivity.class);
                                intent.putExtra("OPU_UID", opuUid);
                                intent.putExtra("SENSORDATA", sensor);

                                context.startActivity(intent);
                                break;
                            }

                            case 4:
                            case 5: {
                                // This branch goes through OGActivityChartActivity.start with only
                                // the sensor id, not the whole sensor object that the other
                                // branches put in the "SENSORDATA" extra.
                                OGActivityChartActivity.start(context, opuUid, sensor.getSensorId());
                                break;
                            }

                            default: {
                                intent = new Intent(context, OGActivitySensorDetailActivity.class);
                                intent.putExtra("OPU_UID", opuUid);
                                intent.putExtra("SENSORDATA", sensor);

                                context.startActivity(intent);
                                break;
                            }
                        }
                    }
                });
            }

            itemList.addView(convertView);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes ViewPager destroy and re-instantiate all pages on
        // each notifyDataSetChanged, so a changed uid list or refreshed sensor data is redrawn.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
