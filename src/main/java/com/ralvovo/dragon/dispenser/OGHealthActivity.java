/*
 * Shows a swipeable pager of dispenser devices for the health tab and keeps it in step with device
 * events. onCreate builds the pager with an adapter over ComgoDataManager's device list, and a
 * page indicator that stores the selected page in AppSession. onStart registers the activity as an
 * observer of ComgoDataManager and DeviceManager, and onStop removes it, so update runs only
 * between the two. update dispatches on the packet group name. A service-policy packet for the
 * device on the current page refreshes the empty-state label and re-requests pill schedules, while
 * connection, schedule and pill-taken packets rebuild the pager.
 */
package com.ralvovo.dragon.dispenser;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.DispenserPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.ComgoDataManager;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OGHealthActivity extends BaseActivity implements Observer {

    private CirclePageIndicator pageIndicator;
    private DispenserPagerAdapter adapter;

    private ViewPager viewPager;

    private TextView noSensorView;

    /**
     * Walks every device's bundles and, for each entry that is a SensorInfo flagged as a pill
     * device, sends a schedule request with the device address and sensor id. Entries of other
     * types keep isPillDevice false and are skipped, so the empty sensorId default is never sent.
     * Any exception ends the whole walk and is only logged, so later devices get no request.
     */
    private void requestPillSchedules() {
        try {
            ComgoDataManager manager = ComgoDataManager.getInstance();

            List<Device> opus = manager.getDevices();
            Iterator<Device> iterator = opus.iterator();

            while (iterator.hasNext()) {
                Device opu = iterator.next();

                Iterator<?> opuIterator = opu.getBundles().iterator();
                while (opuIterator.hasNext()) {
                    Object sensorInfo = opuIterator.next();

                    boolean isPillDevice = false;
                    String sensorId = "";

                    if (sensorInfo instanceof SensorInfo) {
                        sensorId = ((SensorInfo) sensorInfo).getSensorId();
                        isPillDevice = ((SensorInfo) sensorInfo).isPillDevice();
                    }
                    if (isPillDevice) {
                        DeviceCommandSender.getInstance().getCtrlSchedule(opu.getAddress(),
                                sensorId
                        );
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshPager() {
        // Adapter and view changes are posted to the UI thread because update runs on whichever
        // thread notifies the observers.
        runOnUiThread(() -> {
            try {
                adapter.setOpus(ComgoDataManager.getInstance().getDevices());
                adapter.notifyDataSetChanged();
                // When logged out, visibility is left as it is and only the page index is
                // restored.
                if (AppSession.isLoggedIn()) {
                    // Visibility follows the filtered device list, as in onStart.
                    boolean hasDevices = !DeviceManager.getInstance().getFilteredOpus().isEmpty();
                    viewPager.setVisibility(hasDevices ? View.VISIBLE : View.GONE);
                    noSensorView.setVisibility(hasDevices ? View.GONE : View.VISIBLE);
                }
                // The page index comes from AppSession.selectedPage, as in onStart.
                viewPager.setCurrentItem(AppSession.selectedPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Maps a pager position to the address of the device at that index in ComgoDataManager's list,
     * the same list the adapter shows. An out-of-range index throws inside the try and yields
     * null: position 2 with two devices returns null.
     */
    private String getDeviceUid(int position) {
        ArrayList<Device> opus = ComgoDataManager.getInstance().getDevices();
        String uid = null;

        try {
            Device opu = opus.get(position);
            uid = opu.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uid;
    }

    /**
     * Acts only when the packet's agent uid equals the address of the device on the current page;
     * a null or empty current address never matches. The match is checked on the calling thread,
     * then the UI work is posted: the no-sensor label shows when SensorDataManager has no agents,
     * and schedules are re-requested for the pill sensors of every device, not just this one.
     */
    private void onPolicyUpdate(String packetUid) {
        try {
            int position = viewPager.getCurrentItem();
            String currentUid = getDeviceUid(position);
            if (currentUid != null && !currentUid.isEmpty() && currentUid.equals(packetUid)) {
                runOnUiThread(() -> {
                    noSensorView.setVisibility(SensorDataManager.getInstance().getAgents().size() > 0 ? View.GONE : View.VISIBLE);
                    requestPillSchedules();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dispenser);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.health));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        this.viewPager = (ViewPager) this.findViewById(R.id.controlsPager);
        this.pageIndicator = (CirclePageIndicator) this.findViewById(R.id.controlsPageIndicator);
        // Kept hidden until onStart decides from the login state and device list whether to show
        // it.
        this.viewPager.setVisibility(View.GONE);

        this.adapter = new DispenserPagerAdapter(this, ComgoDataManager.getInstance().getDevices());
        this.viewPager.setAdapter(this.adapter);

        this.noSensorView = (TextView) this.findViewById(R.id.no_sensor);

        // Page changes are heard through the indicator, which is bound to the pager in onStart;
        // each selection is kept in AppSession so onStart and refreshPager can restore it.
        this.pageIndicator.setOnPageChangeListener(new PageSelectedListener());

        DragonUiHelper.setupTabBar(this, R.drawable.tab_dispenser);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits packet handling to the time the
        // activity is started.
        ComgoDataManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        this.pageIndicator.setViewPager(this.viewPager);
        this.viewPager.setVisibility(View.VISIBLE);

        if (AppSession.isLoggedIn()) {
            if (!DeviceManager.getInstance().getFilteredOpus().isEmpty()) {
                this.noSensorView.setVisibility(View.GONE);
                this.viewPager.setCurrentItem(AppSession.selectedPage);
            } else {
                this.viewPager.setVisibility(View.GONE);
                this.noSensorView.setVisibility(View.VISIBLE);
            }
        } else {
            // The logged-out branch leaves the pager visible, restores no page and sets the
            // inherited isResumed flag.
            isResumed = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ComgoDataManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The cast expects every notification from both observed managers to carry a Packet; any
        // other payload throws here. Group names other than the four below are ignored.
        Packet packet = (Packet) data;
        String groupName = packet.getGroupName();

        // Service Policy.
        if (groupName.equals("SERVICE_POLICY")) {
            String uid = packet.lookupValue("AGENT_UID");

            onPolicyUpdate(uid);
        }  else if (groupName.equals("CONNECT_STATUS") || groupName.equals("CTRL_SCHEDULE") || groupName.equals("PILLTAKEN_STATUS")) {
            refreshPager();
        }

    }

    /**
     * Stores each selected page index in AppSession.
     */
    class PageSelectedListener extends SimplePageChangeListener {

        @Override
        public void onPageSelected(int position) {
            AppSession.setSelectedPage(position);
        }
    }

}
