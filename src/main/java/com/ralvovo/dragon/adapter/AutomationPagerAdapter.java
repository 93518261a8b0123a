/*
 * Shows one ViewPager page per Device; each page lists the device's channels through an
 * AutomationItemAdapter, or shows an empty prompt when it has none. Pages are tracked in a map
 * keyed by device address: instantiateItem fills it, destroyItem removes from it, and setItems
 * uses it to decide, position by position, whether a page is updated in place or marked stale. A
 * stale page makes getItemPosition return POSITION_NONE, so the pager rebuilds it the next time it
 * re-queries positions. Building a page with channels also sends status requests for its
 * unknown-type sensors.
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

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AutomationPagerAdapter extends PagerAdapter
{
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Device> items;
    /**
     * Page holders keyed by device address; pages built for a null Device are never stored here.
     */
    private HashMap<String, PageHolder> holders;

    public AutomationPagerAdapter(Context context, ArrayList<Device> list)
    {
        super();
        this.context = context;
        this.items = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        holders = new HashMap<>();
    }

    /**
     * Compares the old and new lists by position using addresses. For old [A,B,C] and new [A,C], A
     * matches at index 0, so its page gets the new Device and refreshed channels. B meets C at
     * index 1 and C lies past the new size, so both of their pages are marked bound. Null old
     * entries are skipped, and the new list replaces items even when either list is null.
     */
    public void setItems(ArrayList<Device> list)
    {
        boolean needSetBound;
        if(items != null && list != null) {
            for(int i = 0; i < items.size(); i++) {
                if(items.get(i) == null) {
                    continue;
                }
                String addr = items.get(i).getAddress();
                needSetBound = false;
                if(i < list.size()) {
                    if(list.get(i) == null || !addr.equals(list.get(i).getAddress())) {
                        needSetBound = true;
                    }
                } else {
                    needSetBound = true;
                }
                PageHolder holder = holders.get(addr);
                if(holder != null) {
                    if(needSetBound) {
                        holder.setBound(true);
                    } else {
                        holder.automation = list.get(i);
                        holder.refreshAdapter();
                    }
                }
            }
        }
        items = list;
    }

    @Override
    public int getCount()
    {
        return items != null ? items.size() : 0;
    }

    public void refreshHolder( String uid) {
        for(int i = 0; i < holders.size(); i++) {
            PageHolder holder = holders.get(uid);
            if(holder != null) {
                holder.refreshAdapter();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup view, int index, Object object)
    {
        // The page's key is not passed in, so the holder's map entry is found and removed by
        // value.
        PageHolder holder = (PageHolder) object;
        view.removeView(holder.getView());
        holders.values().remove(holder);
    }

    @Override
    public int getItemPosition(Object object)
    {
        PageHolder pageHolder = (PageHolder) object;
        // Stale pages report POSITION_NONE so the pager destroys and re-instantiates them; all
        // others fall back to the default POSITION_UNCHANGED.
        if (pageHolder.isBound())
        {
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((PageHolder) object).getView();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int index)
    {
        View layout = inflater.inflate(R.layout.automation_list, view, false);
        PageHolder holder = new PageHolder(layout);

        TextView title = (TextView) layout.findViewById(R.id.opuTitle);
        ListView controlsList = (ListView) layout.findViewById(R.id.controlsListView);
        RelativeLayout emptyPrompt = (RelativeLayout) layout.findViewById(R.id.no_zwave_sensor);

        // A null Device leaves its page blank and out of the map, so setItems and refreshHolder
        // cannot reach it.
        Device automation = items.get(index);
        if(automation != null) {
            String opuUid = automation.getAddress();
            Device device = DeviceManager.getInstance().findOpuByUid(opuUid);

            if( null != device) {
                // Virtual devices get the virtual icon, and other devices get the location icon
                // only when they have no schedule; the title is left untouched when DeviceManager
                // does not know the address.
                if (Device.Category.VIRTUAL == device.getCategory()) {
                    DragonUiHelper.setVirtualOpuIcon(context, title);
                } else if (!device.hasSchedule()) {
                    DragonUiHelper.setLocationIcon(context, title);
                }
                title.setText(device.getFirmware());
            }

            if(automation.getChannelCount() > 0) {
                reportTriggers(automation);
                AutomationItemAdapter adapter = new AutomationItemAdapter(context, automation.getChannels(), opuUid);
                controlsList.setAdapter(adapter);
                // Only pages with channels keep an adapter and a Device, so refreshAdapter does
                // nothing for empty-prompt pages.
                holder.adapter = adapter;
                holder.automation = automation;
            } else { // no zwave found
                controlsList.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.VISIBLE);
            }
            // A second page with the same address replaces the first holder in the map.
            holders.put(opuUid, holder); // insert by key
        }

        view.addView(layout, 0);
        return holder;
    }

    // requests the status once per distinct display text
    private void reportTriggers(Device opu) {
        ArrayList<SensorInfo> sensors = opu.getVisibleDevices();
        HashMap<String, SensorInfo> usedKeys = new HashMap<String, SensorInfo>();

        for (SensorInfo info : sensors) {
            // Only unknown-type sensors trigger a request. When two of them share a display text,
            // only the first one's sensor id is sent, and "0" is always the fourth argument.
            if (info.isUnknownType() && !usedKeys.containsKey(info.getDisplayText())) {
                usedKeys.put(info.getDisplayText(), info);
                DeviceCommandSender.getInstance().getHueStatus(
                        opu.getAddress(),
                        info.getDisplayText(),
                        info.getSensorId(),
                        "0");
            }
        }
    }

    /**
     * Per-page state: the inflated view, the Device and adapter last bound to it, and the bound
     * flag that setItems raises when the page's position no longer holds the same address.
     */
    private static class PageHolder {
        private boolean bound;
        private View view;
        private Device automation;
        private AutomationItemAdapter adapter;

        PageHolder(View layout) {
            this.view = layout;
            bound = false;
        }

        boolean isBound() {
            return bound;
        }

        void refreshAdapter() {
            if(adapter != null) {
                adapter.setItems(automation.getChannels()); // apply changes
            }
        }

        View getView() { return view; }

        void setBound(boolean bound) {
            this.bound = bound;
        }
    }

 }
