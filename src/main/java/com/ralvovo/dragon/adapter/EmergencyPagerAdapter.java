/*
 * Builds one ViewPager page per device. Each page holds an emergency button that opens a popup for
 * that device's address. An offline button replaces it when the DeviceManager record for the
 * device reports no schedule. instantiateItem inflates a fresh page and adds it to the container,
 * and destroyItem removes it. isViewFromObject matches pages by identity, because the page view
 * itself is the key object.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.media.OpuMessage;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class EmergencyPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Device> items;
    /**
     * Kept so the click listener can build an OpuMessage with it on every tap.
     */
    private Activity activity;

    public EmergencyPagerAdapter(Activity act, ArrayList<Device> itemList) {
        activity = act;
        context = activity;
        items = itemList;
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
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged rebuilds all pages and
        // re-evaluates the online/offline choice for each one.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.emergency, container, false);

        ImageButton emergencyImageView = (ImageButton) view.findViewById(R.id.emergencybtn);
        ImageButton emergencyImageViewOffline = (ImageButton) view.findViewById(R.id.emergencybtnOffline);

        // The listener is attached before the offline check, so a button later set to GONE keeps
        // its listener but cannot be tapped.
        emergencyImageView.setOnClickListener(new EmergencyClickListener(items.get(position)));

        // this is for removing the click function for offline devices
        Device item = items.get(position);
        if (item != null) {
            String opuId = item.getAddress();
            // Schedule state comes from the DeviceManager record, looked up by address, not from
            // the list item. If the manager has no record, the online button stays visible.
            Device device = DeviceManager.getInstance().getDevice(opuId);

            if (device != null && !device.hasSchedule()) {
                // disable click on emergencyImageView
                emergencyImageView.setVisibility(View.GONE);
                emergencyImageViewOffline.setVisibility(View.VISIBLE);
            }
        }

        container.addView(view, 0);
        return view;
    }

    class EmergencyClickListener implements View.OnClickListener{
        private Device device;
        EmergencyClickListener(Device item) {
            device = item;
        }

        @Override
        public void onClick(View view) {
            // Any exception from building or showing the popup is caught and printed, including
            // one caused by a null device, so a tap cannot crash the screen.
            try {
                OpuMessage opuMessage = new OpuMessage(activity);
                opuMessage.showPopup(device.getAddress(), view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
