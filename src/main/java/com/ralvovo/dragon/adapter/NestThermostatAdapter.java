/*
 * Lists sensors that belong to one device, identified by opuUid, and shows a row only for control
 * devices whose type name is "Thermostat"; all other rows are hidden. A shown row is black and
 * clickable only when that device currently has a schedule and the sensor's line state is not "0".
 * Otherwise it is light grey and disabled. A click opens OGNestThermostatActivity for sensors of
 * type id "21052", passing the uid, the sensor id and isMine.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.device.item.NestThermostatSensor;
import com.ralvovo.dragon.temperature.OGNestThermostatActivity;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.List;

@Deprecated
public class NestThermostatAdapter extends BaseAdapter implements OnClickListener
{
    private Context              context;
    private LayoutInflater       inflater;

    private List<SensorInfo>     sensors;
    private String               opuUid;
    /**
     * Set once in the constructor and left null when no device is found for opuUid at that time.
     */
    private Boolean              isMine;

    public NestThermostatAdapter(Context context, List<SensorInfo> sensors, String opuUid)
    {
        this.context = context;
        this.sensors = sensors;
        this.opuUid = opuUid;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);

        if (opu != null)
        {
            // Ownership is decided here from the device's model and is not refreshed later.
            this.isMine = OGApplication.getInstance().getSessionManager().isCurrentUser(opu.getModel());
        }
    }

    public int getCount()
    {
        if (sensors != null)
        {
            return sensors.size();
        }
        else
        {
            return 0;
        }
    }

    public Object getItem(int position)
    {
        if ((sensors != null) && (sensors.size() > position))
        {
            return sensors.get(position);
        }
        else
        {
            return null;
        }
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        NestHolder holder = null;
        if (convertView == null)
        {
            holder = new NestHolder();
            convertView = inflater.inflate(R.layout.nest_thermostat_item, parent, false);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.disclosure_item_layout);
            holder.nameView = (TextView) convertView.findViewById(R.id.sensor_name);
            holder.valueView = (TextView) convertView.findViewById(R.id.sensor_value);
            convertView.setTag(holder);
        }
        else
        {
            holder = (NestHolder) convertView.getTag();
        }

        // Every element is cast to NestThermostatSensor, so the list must hold only that type.
        NestThermostatSensor sensor = (NestThermostatSensor) sensors.get(position);
        // The device is looked up on each bind, so the schedule state is current when the row is
        // drawn.
        Device opuDevice = DeviceManager.getInstance().findOpuByUid(opuUid);
        boolean hasSchedule = false;

        if (opuDevice != null)
        {
            hasSchedule = opuDevice.hasSchedule();
        }

        if (sensor != null)
        {
            // A line state of "0" disables the row even when a schedule exists.
            if (sensor.getLineState().equals("0"))
            {
                hasSchedule = false;
            }

            // Hidden by default, so a recycled row does not stay visible for a sensor that fails
            // the check below.
            holder.layout.setVisibility(View.GONE);

            if(sensor.isControlDevice() && "Thermostat".equals(sensor.getTypeName()) && !"Structure".equals(sensor.getTypeName())){
                holder.layout.setVisibility(View.VISIBLE);
                holder.nameView.setText(sensor.getDisplayName());

                // The temperature text comes from TemperatureListAdapter.formatTemperature with
                // this sensor and its id.
                String temp = TemperatureListAdapter.formatTemperature(context, sensor,
                        sensor.getCurrentTemp(), sensor.getSensorId());
                holder.valueView.setText(temp);

                if (!hasSchedule)
                {
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.light_gray));
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.light_gray));
                    holder.layout.setEnabled(false);
                }
                else
                {
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.black));
                    holder.valueView.setTextColor(context.getResources().getColor(R.color.black));
                    holder.layout.setEnabled(true);
                    holder.layout.setOnClickListener(this);
                    // The tag carries the sensor to onClick, which checks both the view id and the
                    // tag type.
                    holder.layout.setTag(sensor);
                }
            }


        }


        return convertView;
    }

    @Override
    public void onClick(View v)
    {
        Object obj = v.getTag();

        if (v.getId() == R.id.disclosure_item_layout && (obj != null) && (obj instanceof SensorInfo))
        {
            SensorInfo sensor = (SensorInfo) obj;

            // Only this type id opens the thermostat screen; other sensors ignore the tap.
            if (sensor.getTypeId().equals("21052"))
            {
                final Intent i = new Intent(context, OGNestThermostatActivity.class);

                i.putExtra("OPU_UID", opuUid);
                i.putExtra("SENSOR_UID", sensor.getSensorId());
                i.putExtra("IS_MINE", isMine);

                context.startActivity(i);
            }
        }
    }

    final class NestHolder
    {
        LinearLayout layout;
        TextView     nameView;
        TextView     valueView;
    }
}
