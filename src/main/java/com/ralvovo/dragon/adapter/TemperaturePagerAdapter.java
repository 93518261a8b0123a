/*
 * Builds one pager page per device, showing a title and a list of that device's linked sensors and
 * shared items. The title text is the firmware string from the DeviceManager record for the
 * device's address. The title icon is chosen from that record's category and schedule state.
 * Linked sensors, minus one excluded thermostat type, are passed with the shared items to a
 * TemperatureListAdapter. A device with no links gets a placeholder panel instead. POSITION_NONE
 * makes every page rebuild on notifyDataSetChanged, so pages follow list changes made through
 * setItems.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class TemperaturePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Device> items;
    private LayoutInflater inflater;

    public TemperaturePagerAdapter(Context context, ArrayList<Device> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the reference; ViewPager expects notifyDataSetChanged after the count changes,
     * and that call rebuilds every page.
     */
    public void setItems(ArrayList<Device> items) {
        this.items = items;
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
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View row = inflater.inflate(R.layout.automation_list, container, false);
        TextView opuTitle = (TextView) row.findViewById(R.id.opuTitle);
        ListView sensorListView = (ListView) row.findViewById(R.id.controlsListView);
        RelativeLayout noZWaveLayout = (RelativeLayout) row.findViewById(R.id.no_zwave_sensor);

        Device item = items.get(position);
        if (item != null) {
            String opuId = item.getAddress();
            // The DeviceManager record supplies firmware, category and schedule, while the list
            // item supplies the links and shared items.
            Device device = DeviceManager.getInstance().getDevice(opuId);

            // Defaults to empty so the title is blank when the manager has no record for the
            // address.
            String version = "";

            if (device != null) {
                version = device.getFirmware();
                // A virtual device gets the virtual icon even if it also lacks a schedule; other
                // devices with a schedule keep the layout's default icon.
                if (Device.Category.VIRTUAL == device.getCategory()) {
                    DragonUiHelper.setVirtualOpuIcon(context, opuTitle);
                } else if (!device.hasSchedule()) {
                    DragonUiHelper.setLocationIcon(context, opuTitle);
                }
            }
            opuTitle.setText(version);

            // check if device has an associated z-wave sensor
            if (item.getLinkCount() > 0) {

                ArrayList<Object> linkedSharedDevices = new ArrayList<>();

                for (Object linkedSensor : item.getLinks()) {
                    // The cast assumes every link is a SensorInfo; any other type throws
                    // ClassCastException.
                    SensorInfo fLinkedSensor = (SensorInfo) linkedSensor;

                    // A link is dropped only when both its type id and type name match; either
                    // match alone keeps it.
                    String typeId = fLinkedSensor.getTypeId();
                    String typeName = fLinkedSensor.getTypeName();

                    // do not display "Thermostat 21052" linked sensor in the device list
                    if (!("21052".equals(typeId) && "Thermostat".equals(typeName))) {
                        linkedSharedDevices.add(linkedSensor);
                    }
                }

                // Shared items follow the filtered links, and they are listed only when the device
                // has at least one link.
                linkedSharedDevices.addAll(item.getSharedItems());

                // opuId is the device address, passed so the list adapter can tie its rows to this
                // device.
                TemperatureListAdapter itemList = new TemperatureListAdapter(context, linkedSharedDevices, opuId);
                sensorListView.setAdapter(itemList);


            } else {
                // With no links, the list is hidden and the placeholder panel is shown in its
                // place.
                sensorListView.setVisibility(View.GONE);
                noZWaveLayout.setVisibility(View.VISIBLE);
            }
        }
        container.addView(row, 0);
        return row;
    }

}
