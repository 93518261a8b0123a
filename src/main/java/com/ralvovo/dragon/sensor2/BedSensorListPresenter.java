/*
 * Drives the screen that lists registered bed sensors: it refreshes a Refreshable view when
 * observation starts and whenever DeviceManager publishes an IPDLIST packet, and it supplies the
 * list adapter. Besides whatever SensorScreen observes, it registers itself directly with
 * DeviceManager in startObserving and unregisters in stopObserving, so the two calls must be
 * paired. Each adapter row shows a sensor's display name and a remove button that asks for
 * confirmation before sending a removeDevice command with that sensor's id. Sending the command
 * does not change the adapter's list; rows change only when new items are set.
 */
package com.ralvovo.dragon.sensor2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.chart.Refreshable;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

/**
 * Presenter for the screen with a list of known bed sensors
 */
public class BedSensorListPresenter extends SensorScreen {
    /**
     * Refreshed on start and on each IPDLIST packet; how the data is reloaded is up to the view.
     */
    private Refreshable view;

    public BedSensorListPresenter(Activity activity, Refreshable view) {
        super(activity);
        this.view = view;
    }

    /** @return an adapter that can be used with the list view. */
    public BedSensorAdapter createAdapter(Activity activity, ArrayList<SensorInfo> list) {
        // The adapter holds the given list by reference, so later changes to that list show once
        // the adapter is notified.
        return new BedSensorAdapter(activity, list);
    }

    @Override
    public void stopObserving() {
        super.stopObserving();
        // Removes the direct DeviceManager registration made in startObserving; without it this
        // presenter would keep receiving packets after the screen stops.
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void startObserving() {
        super.startObserving();
        // The view is refreshed once right away, so the list is filled without waiting for an
        // IPDLIST packet.
        DeviceManager.getInstance().addObserver(this);
        view.refresh();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications that are not Packets are ignored, which keeps the cast below from failing.
        if (!(o instanceof Packet))
            return;

        Packet sourcePacket = (Packet) o;

        switch (sourcePacket.getGroupName()) {
            // Only IPDLIST triggers a refresh; every other group name is ignored.
            case "IPDLIST":
                view.refresh();
                break;
        }
    }

    @Override
    void onServicePolicyChanged() {

    }

    /** Adapter for the list of known sensors, with their removal buttons */
    public class BedSensorAdapter extends BaseAdapter {

        /**
         * May be null, in which case the adapter reports no rows.
         */
        private ArrayList<SensorInfo> items;
        private LayoutInflater inflater;
        private Context context;

        /**
         * A class containing references to fields in a layout.
         */
        private class BedSensorRowHolder {
            TextView nameView;
            ImageView removeButton;
        }

        BedSensorAdapter(Context context, ArrayList<SensorInfo> bedSensorList) {
            this.context = context;
            this.items = bedSensorList;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public Object getItem(int position) {
            if (items != null) {
                // No range check here: positions are expected to stay below getCount.
                return items.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is enabled as a list item; taps only reach the remove button, which has its
            // own listener.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BedSensorRowHolder bedSensorRowHolder;

            // Rows are inflated once and then reused; the holder stored in the tag avoids repeated
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bed_sensor_list_item, parent, false);
                bedSensorRowHolder = new BedSensorRowHolder();
                bedSensorRowHolder.nameView = (TextView) convertView
                        .findViewById(R.id.bed_sensor_name);
                bedSensorRowHolder.removeButton = (ImageView) convertView
                        .findViewById(R.id.remove_bed_sensor);
                convertView.setTag(bedSensorRowHolder);
            } else {
                bedSensorRowHolder = (BedSensorRowHolder) convertView
                        .getTag();
            }

            final SensorInfo sensorItem = (SensorInfo) getItem(position);
            bedSensorRowHolder.nameView.setText(sensorItem.getDisplayName());
            // The listener is set on every bind, not only on inflation, so a recycled row's button
            // acts on the sensor it now shows rather than the one it showed before.
            bedSensorRowHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message inserts the name string resource into the remove_device_message
                    // format for the current locale.
                    new AlertDialog.Builder(context, 5)
                            .setTitle(R.string.remove)
                            .setMessage(String.format(Locale.getDefault(),
                                    context.getString(R.string.remove_device_message),
                                    context.getString(R.string.mng_intg_name_murata)))
                            .setPositiveButton(R.string.remove,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // sensorItem is the final local captured at bind time,
                                            // so the id sent is the one belonging to this row.
                                            DeviceCommandSender.getInstance()
                                                    .removeDevice(sensorItem.getSensorId(), "3");
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            return convertView;
        }

        /**
         * Set the new items for displaying in the bed sensor adapter
         *
         * @param bedSensors list of bed sensors with information about registered one
         */
        public void setItems(ArrayList<SensorInfo> bedSensors) {
            // Replaces the list reference without notifying; rows show the new list only after
            // notifyDataSetChanged.
            items = bedSensors;
        }
    }


}
