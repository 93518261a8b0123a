/*
 * Builds one ViewPager page per Device, each showing the device title, status icons and two nested
 * lists: IP cameras from getEntries and sensors from getVisibleDevices. instantiateItem stores a
 * GroupViewHolder as the page's tag, and setPrimaryItem remembers the page on screen in
 * currentView. refreshIpcamList and refreshSensorList later read that holder back, so they only
 * update the page currently shown. What a page allows depends on whether the session's current
 * user matches device.getModel(). That user's pages open edit screens and add-device popups, while
 * other pages get disabled lists and an unshare button. getItemPosition always returns
 * POSITION_NONE, so notifyDataSetChanged rebuilds every page from the current device list.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.device.OGDeviceModifyIpcamActivity;
import com.ralvovo.dragon.device.OGDeviceModifyOpuActivity;
import com.ralvovo.dragon.device.OGDeviceModifySensorActivity;
import com.ralvovo.dragon.lock.OGLockEditSensorActivity;
import com.ralvovo.dragon.ui.AddDevicePopup;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivationManager;
import app.control.MessageSender;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import app.control.UserManager;

import java.util.ArrayList;

public class DeviceGroupPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Device> devices;
    private LayoutInflater inflater;
    /**
     * Latest popup opened by AddDeviceClickListener; it is dismissed whenever any page is
     * instantiated.
     */
    private AddDevicePopup popup;
    /**
     * Page last passed to setPrimaryItem. It is null until the ViewPager picks a primary item, and
     * until then both refresh methods end in their catch blocks without doing anything.
     */
    private View currentView;

    public DeviceGroupPagerAdapter(Context context, ArrayList<Device> devices) {
        this.context = context;
        this.devices = devices;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all pages,
        // so changes from setDevices or updated device data are always redrawn.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // Track the visible page so the refresh methods can reach its holder through the view tag.
        currentView = (View) object;
    }

    public void setDevices(ArrayList<Device> devices) {
        // Only swaps the reference; the caller must still call notifyDataSetChanged for the pages
        // to be rebuilt.
        this.devices = devices;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each call inflates a fresh page; pages are never recycled, because destroyItem simply
        // removes them.
        GroupViewHolder holder = new GroupViewHolder();
        View convertView = inflater.inflate(R.layout.group_list, container, false);
        try {
            holder.title = convertView.findViewById(R.id.opuTitle);
            holder.arrowView = convertView.findViewById(R.id.opuArrowView);
            holder.threeGIcon = convertView.findViewById(R.id.threeGText);
            holder.ipcamListView = convertView.findViewById(R.id.ipcamListView);
            holder.sensorListView = convertView.findViewById(R.id.sensorListView);
            holder.unShareButton = convertView.findViewById(R.id.unShareMeBtn);
            holder.iconView = convertView.findViewById(R.id.icmIcon);
            holder.addIpcamButton = convertView.findViewById(R.id.add_ipcam);
            holder.addSensorButton = convertView.findViewById(R.id.add_sensor);

            DragonUiHelper.applyPressedFilter(holder.addIpcamButton);
            DragonUiHelper.applyPressedFilter(holder.addSensorButton);

            // The holder is stored on the root view so the refresh methods can find the lists and
            // the device id from currentView.
            convertView.setTag(holder);

            // If anything in this block throws, for example an out-of-range position, the catch
            // below logs it and the returned view is never added to the container.
            Device device = devices.get(position);
            if (device.isEnabled()) {
                holder.iconView.setVisibility(View.VISIBLE);
            }

            holder.opuId = device.getAddress();
            // Virtual devices get their own title icon. Other devices get the location icon only
            // when they have no schedule, and otherwise keep the layout's default.
            if (Device.Category.VIRTUAL == device.getCategory()) {
                DragonUiHelper.setVirtualOpuIcon(context, holder.title);
            } else if (!device.hasSchedule()) {
                DragonUiHelper.setLocationIcon(context, holder.title);
            }
            holder.title.setText(device.getFirmware());
            holder.title.setTag(device.getAddress());

            // The arrow starts hidden and is shown again only in the current-user branch below.
            holder.arrowView.setVisibility(View.GONE);
            holder.threeGIcon.setVisibility(View.GONE);
            if (device.hasThreeG()) {
                holder.threeGIcon.setVisibility(View.VISIBLE);
            }

            // Requests missing status data before the sensor list is built from the same
            // getVisibleDevices list.
            fetchMissingSensors(device);

            ArrayList<IpcamInfo> ipcams = device.getEntries();
            ArrayList<SensorInfo> sensors = device.getVisibleDevices();

            DeviceListAdapter ipcamListAdapter = new DeviceListAdapter(context, ipcams, device);
            holder.ipcamListView.setAdapter(ipcamListAdapter);
            SensorListAdapter sensorListAdapter = new SensorListAdapter(context, sensors, device);
            holder.sensorListView.setAdapter(sensorListAdapter);

            // Only the user matching the device's getModel value gets clickable rows, the page
            // click and, unless the new CDA mode is enabled, the add buttons.
            if (OGApplication.getInstance().getSessionManager().isCurrentUser(device.getModel())) {
                LinearLayout pageLayout = convertView.findViewById(R.id.device_page_layout);
                pageLayout.setOnClickListener(new OpuClickListener(device));
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.ipcamListView.setOnItemClickListener(
                    new IpcamItemClickListener(device.getAddress()));
                holder.sensorListView.setOnItemClickListener(
                    new SensorItemClickListener(device.getAddress()));
                // With the new CDA mode enabled, the add buttons keep their layout visibility and
                // get no listener.
                if (!ActivationManager.getInstance().isNewCdaEnabled(context)) {
                    holder.addSensorButton.setVisibility(View.VISIBLE);
                    holder.addIpcamButton.setVisibility(View.VISIBLE);
                    AddDeviceClickListener clickListener = new AddDeviceClickListener(device);
                    holder.addSensorButton.setOnClickListener(clickListener);
                    holder.addIpcamButton.setOnClickListener(clickListener);
                }
            } else {
                // Other users see read-only lists and can only remove their own access through the
                // unshare button.
                holder.ipcamListView.setEnabled(false);
                holder.sensorListView.setEnabled(false);
                holder.unShareButton.setVisibility(View.VISIBLE);
                UnshareClickListener unshareClickListener = new UnshareClickListener(device);
                holder.unShareButton.setOnClickListener(unshareClickListener);
            }
            // Heights are set after the adapters are attached, so the helper works from the final
            // row counts.
            DragonUiHelper.setListViewHeight(holder.ipcamListView);
            DragonUiHelper.setListViewHeight(holder.sensorListView);
            // Inserted at index 0; the ViewPager places pages by the key returned below, not by
            // child order.
            container.addView(convertView, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any open add-device popup is dismissed whenever a page is built, which includes every
        // rebuild caused by POSITION_NONE.
        if (popup != null) {
            popup.dismiss();
        }

        return convertView;
    }

    /**
     * For each visible sensor of unknown type, sends a hue-status request for that device only
     * when SensorDataManager has no cached status under the sensor's display text and value.
     * Sensors that already have data are skipped, so rebuilding pages does not resend those
     * requests.
     */
    private void fetchMissingSensors(Device device) {
        ArrayList<SensorInfo> sensors = device.getVisibleDevices();
        SensorDataManager sensorDataManager = SensorDataManager.getInstance();
        for (SensorInfo sensorInfo : sensors) {
            if (sensorInfo.isUnknownType()) {
                if (sensorDataManager.getHueStatus(sensorInfo.getDisplayText(), sensorInfo.getValue())
                    == null) {
                    DeviceCommandSender.getInstance().getHueStatus(device.getAddress(),
                        sensorInfo.getDisplayText(), sensorInfo.getSensorId(),
                        sensorInfo.getValue());
                }
            }
        }
    }

    /**
     * Updates the camera list of the visible page only when uid equals that page's device address.
     * The device is looked up again by the holder's opuId to get its current entries. If the entry
     * count differs from the adapter's count, the list gets a new adapter and height. For example,
     * 2 shown rows against 3 entries causes the list to be rebuilt.
     */
    public void refreshIpcamList(String uid) {
        // A null or empty uid cannot match any page, so nothing is done.
        if (uid == null || (uid != null && uid.isEmpty())) {
            return;
        }

        try {
            GroupViewHolder holder = (GroupViewHolder) currentView.getTag();
            DeviceManager deviceManager = DeviceManager.getInstance();
            // Looks the device up fresh instead of keeping a Device reference on the page, so
            // changes held by DeviceManager are picked up.
            Device device = deviceManager.findOpuByUid(holder.opuId);
            if (device != null && uid.equals(device.getAddress())) {
                DeviceListAdapter listAdapter = (DeviceListAdapter) holder.ipcamListView.getAdapter();
                if (device.getEntries().size() != listAdapter.getCount()) {
                    DeviceListAdapter newAdapter = new DeviceListAdapter(context, device.getEntries(), device);
                    holder.ipcamListView.setAdapter(newAdapter);
                    DragonUiHelper.setListViewHeight(holder.ipcamListView);
                }
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sensor counterpart of refreshIpcamList. It compares getVisibleDevices size with the sensor
     * adapter's count and, when they differ, replaces the adapter and resizes the list.
     */
    public void refreshSensorList(String uid) {
        if (uid == null || (uid != null && uid.isEmpty())) {
            return;
        }

        try {
            GroupViewHolder holder = (GroupViewHolder) currentView.getTag();
            DeviceManager deviceManager = DeviceManager.getInstance();
            Device device = deviceManager.findOpuByUid(holder.opuId);
            if (device != null && uid.equals(device.getAddress())) {
                SensorListAdapter listAdapter = (SensorListAdapter) holder.sensorListView.getAdapter();
                if (device.getVisibleDevices().size() != listAdapter.getCount()) {
                    SensorListAdapter newAdapter = new SensorListAdapter(context, device.getVisibleDevices(), device);
                    holder.sensorListView.setAdapter(newAdapter);
                    DragonUiHelper.setListViewHeight(holder.sensorListView);
                }
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Per-page view references plus opuId, the device address the refresh methods use to look the
     * device up again.
     */
    class GroupViewHolder {
        TextView title;
        ImageView arrowView;
        ImageView iconView;
        ImageView threeGIcon;
        ListView ipcamListView;
        ListView sensorListView;
        Button unShareButton;
        ImageView addIpcamButton;
        ImageView addSensorButton;
        String opuId;
    }

    /**
     * Opens the device edit screen for the page's device. It is attached only for the current
     * user's pages.
     */
    private class OpuClickListener implements View.OnClickListener {

        private Device device;

        OpuClickListener(Device device) {
            this.device = device;
        }

        @Override
        public void onClick(View v) {
            // When guardShare returns true, the click is consumed without navigating.
            if (ProductTourManager.guardShare((Activity) context)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(context, OGDeviceModifyOpuActivity.class);
            String opuId = device.getAddress();
            // The device's schedule is passed under the LINESTATE key, next to duid and opuId,
            // which here are both the device address.
            intent.putExtra("LINESTATE", device.getSchedule());
            intent.putExtra("duid", opuId);
            intent.putExtra("tid", "1");
            intent.putExtra("opuId", device.getAddress());
            context.startActivity(intent);
        }
    }

    private class IpcamItemClickListener implements AdapterView.OnItemClickListener {
        String opuId;

        IpcamItemClickListener(String id) {
            this.opuId = id;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Handles click on Item in IP Camera list
            if (ProductTourManager.guardShare((Activity) context)) {
                return;
            }
            // The row item comes from the list's own adapter, so it matches what the row displays.
            IpcamInfo item = (IpcamInfo) parent.getItemAtPosition(position);
            String ipcamId = item.getIpcamId();
            Intent intent = new Intent();
            // The camera's own id goes under duid and the parent device address under opuId, with
            // tid set to "2".
            intent.setClass(context, OGDeviceModifyIpcamActivity.class);
            intent.putExtra("LINESTATE", item.getLineState());
            intent.putExtra("duid", ipcamId);
            intent.putExtra("opuId", opuId);
            intent.putExtra("tid", "2");
            context.startActivity(intent);
        }
    }

    private class SensorItemClickListener implements AdapterView.OnItemClickListener {
        String opuId;

        SensorItemClickListener(String id) {
            this.opuId = id;
        }

        /**
         * Lock sensors open the lock edit screen with their type name and no LINESTATE extra.
         */
        private void openSensorEdit(SensorInfo item) {
            String sensorId = item.getSensorId();
            Intent intent = new Intent();
            intent.setClass(context, OGLockEditSensorActivity.class);
            intent.putExtra("duid", sensorId);
            intent.putExtra("opuId", opuId);
            intent.putExtra("tid", "3");
            intent.putExtra("typeName", item.getTypeName());
            context.startActivity(intent);
        }

        /**
         * Other sensors open the sensor settings screen. The line state defaults to the sensor's
         * own. With the secondary flag set, the getPowerState value is used as an IP camera id,
         * and if that camera is found, its line state is sent instead.
         */
        private void openSensorSettings(SensorInfo item) {
            String sensorId = item.getSensorId();
            String lineState = item.getLineState();
            if (item.hasSecondaryFlag()) {
                String ipcamId = item.getPowerState();
                if (ipcamId != null) {
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    IpcamInfo info = deviceManager.findIpcamByUid(ipcamId);
                    if (info != null) {
                        lineState = info.getLineState();
                    }
                }
            }
            Intent intent = new Intent();
            intent.setClass(context, OGDeviceModifySensorActivity.class);
            intent.putExtra("LINESTATE", lineState);
            intent.putExtra("duid", sensorId);
            intent.putExtra("opuId", opuId);
            intent.putExtra("tid", "3");
            context.startActivity(intent);

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Handles click on Item in Sensor list
            if (ProductTourManager.guardShare((Activity) context)) {
                return;
            }
            SensorInfo item = (SensorInfo) parent.getItemAtPosition(position);
            // Lock sensors go to the lock editor; every other sensor goes to the generic settings
            // screen.
            if (item.isLockSensor()) {
                openSensorEdit(item);
            } else {
                openSensorSettings(item);
            }
        }
    }

    /**
     * One instance serves both add buttons and tells them apart by view id.
     */
    private class AddDeviceClickListener implements View.OnClickListener {
        Device device;

        AddDeviceClickListener(Device device) {
            this.device = device;
        }

        @Override
        public void onClick(View clickedView) {
            if (ProductTourManager.guardShare((Activity) context)) {
                return;
            }

            String title = null;
            int id = clickedView.getId();

            switch (id) {
                case R.id.add_ipcam:
                    title = context.getString(R.string.ipcam);
                    // Each click creates a new popup and overwrites the field, so only the newest
                    // one is dismissed when a page is later instantiated.
                    popup = new AddDevicePopup((Activity) context, device);
                    popup.show(title, clickedView);
                    break;
                case R.id.add_sensor:
                    title = context.getString(R.string.sensor);
                    popup = new AddDevicePopup((Activity) context, device);
                    popup.show(title, clickedView);
                    break;
                default:
                    break;
            }
        }
    }

    private class UnshareClickListener implements View.OnClickListener {
        private Device device;
        UnshareClickListener(Device device) {
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            // Asks for confirmation before removing the current user's access to this device.
            // Cancel only closes the dialog.
            DragonUiHelper.createTwoButtonDialog(context, R.string.unshare_me, R.string.remove_auth,
                R.string.remove, R.string.cancel, (dialog, which) -> {
                    UserManager uManager = UserManager.getInstance();
                    // Sends the device address, the session's current username, the sender's
                    // primary address and the literal "0".
                    uManager.sendRemoveUser(device.getAddress(),
                        OGApplication.getInstance().getSessionManager().currentUsername,
                        MessageSender.getInstance().getPrimaryAddress(),
                        "0");
                    // DeviceManager.logTag is cleared after the remove request is sent.
                    DeviceManager.logTag = null;
                    dialog.dismiss();
                }, (dialog, which) -> {
                    dialog.dismiss();
                }).show();
        }
    }
}
