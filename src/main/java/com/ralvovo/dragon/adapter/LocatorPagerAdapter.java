/*
 * Builds one ViewPager page per OPU uid, titled like the activity tracker pages. Each page holds a
 * list of that OPU's sensors from SensorMessageHandler, shown through a SensorLocatorAdapter, or a
 * no-GPS notice when it has none. The uids come from a Set copied to an array, so page order
 * follows the set's iteration order. Pages are rebuilt on each notifyDataSetChanged because
 * getItemPosition returns POSITION_NONE.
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
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.SensorMessageHandler;

import java.util.ArrayList;
import java.util.Set;

public class LocatorPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private Object[] items;

    public LocatorPagerAdapter(Context context, Set<String> items) {
        this.context = context;
        this.items = items.toArray();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes a fresh array snapshot of the set; later changes to the set are not seen until
     * setItems is called again.
     */
    public void setItems(Set<String> items) {
        this.items = items.toArray();
    }

    @Override
    public int getCount() {
        if (items != null)
            return items.length;
        return 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = inflater.inflate(R.layout.locator_list, container, false);
        TextView titleView = (TextView) v.findViewById(R.id.opuTitle);
        ListView listView = (ListView) v.findViewById(R.id.locatorListView);
        RelativeLayout noGpsLayout = (RelativeLayout) v.findViewById(R.id.no_gps_sensor);

        if (items != null && items.length > position) {
            String opuUid = (String) items[position];
            Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
            if (opu != null && Device.Category.VIRTUAL == opu.getCategory()) {
                DragonUiHelper.setVirtualOpuIcon(context, titleView);
            } else if (opu != null && !opu.hasSchedule()) {
                DragonUiHelper.setLocationIcon(context, titleView);
            }

            // An unknown uid gets an empty title instead of a null one.
            String opuTitle = (opu != null) ? DeviceManager.getInstance().findOpuByUid(opuUid).getFirmware() : "";
            titleView.setText(opuTitle);

            ArrayList<String> sensorIds = SensorMessageHandler.getInstance().getSensorUids(opuUid);
            // Each page gets its own SensorLocatorAdapter bound to this OPU's uid; with no sensors
            // the list hides and the no-GPS layout shows.
            if (sensorIds.size() > 0) {
                SensorLocatorAdapter adapter = new SensorLocatorAdapter(context, sensorIds, opuUid);
                listView.setAdapter(adapter);
            } else {
                listView.setVisibility(View.GONE);
                noGpsLayout.setVisibility(View.VISIBLE);
            }
        }
        // A position past the array still adds the inflated but unfilled page.
        container.addView(v, 0);
        return v;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
