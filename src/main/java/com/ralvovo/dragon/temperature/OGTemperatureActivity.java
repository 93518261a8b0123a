/*
 * Shows a swipeable pager with one page per device in the control device manager's sensor list and
 * keeps it current while the screen is in front. onResume registers this activity as an observer
 * of two device managers and adds a structure listener, and onPause removes all three, so updates
 * arrive only between those calls. Incoming packets are sorted by group name: connection-status
 * and sensor-data acknowledgements rebuild the pager, while a policy packet for the site on the
 * current page re-requests sensor status. The selected page is stored in the session on each swipe
 * and restored when the pager is rebuilt or resumed.
 */
package com.ralvovo.dragon.temperature;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nestlabs.sdk.NestListener;
import com.nestlabs.sdk.Structure;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.TemperaturePagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.device.item.NestModel;
import com.ralvovo.dragon.device.item.NestThermostatSensor;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.ControlDeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGTemperatureActivity extends BaseActivity implements Observer {
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private TemperaturePagerAdapter pagerAdapter;
    private TextView noSensorText;

    private NestModel connection = NestModel.getInstance();
    /**
     * The pager is rebuilt only when a non-empty structure list arrives.
     */
    private NestListener.StructureListener structureListener = new NestListener.StructureListener() {
        @Override
        public void onUpdate(ArrayList<Structure> structures) {
            if (!structures.isEmpty()) {
                refreshPager();
            }
        }
    };

    /**
     * For each device and each of its links, sends up to two requests keyed by the device address
     * and the sensor id: a data request for control devices, and a config request for Wi-Fi trio
     * sensors or sensors with a function code. Nest thermostat links are skipped, and links that
     * are not SensorInfo send nothing because both flags stay false. The first exception ends the
     * whole loop and is only logged.
     */
    private void requestSensorStatus() {
        try {
            final ControlDeviceManager controlDeviceManager = ControlDeviceManager.getInstance();
            ArrayList<Device> deVos = controlDeviceManager.getSensorList();
            for (Device vo : deVos) {
                for (Object base : vo.getLinks()) {
                    String sensorUid = "";
                    if (base instanceof NestThermostatSensor) {
                        continue;
                    }
                    boolean isAlarmSensorView = false;
                    boolean isSensorViewForConfig = false;
                    if (base instanceof SensorInfo) {
                        SensorInfo info = (SensorInfo) base;
                        isAlarmSensorView = info.isControlDevice();
                        sensorUid = info.getSensorId();
                        isSensorViewForConfig = info.isWifiTrioSensor() || info.hasFunctionCode();
                    }

                    if (isAlarmSensorView) {
                        DeviceCommandSender.getInstance().getSensorDataCtrl(vo.getAddress(), sensorUid);
                    }
                    if (isSensorViewForConfig) {
                        DeviceCommandSender.getInstance().getSensorConfig(vo.getAddress(), sensorUid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshPager() {
        // The rebuild goes through runOnUiThread because it changes the adapter and the pager.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pagerAdapter.setItems(ControlDeviceManager.getInstance().getSensorList());
                    pagerAdapter.notifyDataSetChanged();
                    // AppSession.selectedPage is used directly as the page index.
                    pager.setCurrentItem(AppSession.selectedPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the device address at pos, or null when pos is outside the list.
     */
    private String siteIdAt(int pos) {
        ArrayList<Device> list = ControlDeviceManager.getInstance().getSensorList();
        try {
            Device item = list.get(pos);
            return item.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing unless the device at the current page has a non-empty address equal to id; on a
     * match, shows the no-sensor text only when the sensor list is empty and re-requests sensor
     * status.
     */
    private void refreshIfCurrentSite(String id) {
        try {
            int currentPosition = pager.getCurrentItem();
            String siteId = siteIdAt(currentPosition);
            if (siteId == null || siteId.isEmpty())
                return;
            if (siteId.equals(id)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int visibility = ControlDeviceManager.getInstance().getSensorList().size() > 0 ? View.GONE : View.VISIBLE;
                            noSensorText.setVisibility(visibility);
                            requestSensorStatus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temperature);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.energy));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        pager = (ViewPager) findViewById(R.id.controlsPager);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.controlsPageIndicator);

        // Kept hidden until onResume binds the indicator and makes it visible.
        pager.setVisibility(View.GONE);

        pagerAdapter = new TemperaturePagerAdapter(this, ControlDeviceManager.getInstance().getSensorList());
        pager.setAdapter(pagerAdapter);
        noSensorText = (TextView) findViewById(R.id.no_sensor);

        // Page selections are observed through the indicator and each one is written to the
        // session.
        pageIndicator.setOnPageChangeListener(new PageSelectionListener());

        DragonUiHelper.setupTabBar(this, R.drawable.tab_temperature);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ControlDeviceManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
        connection.removeStructureListener(structureListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ControlDeviceManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        connection.addStructureListener(structureListener);
        pageIndicator.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);

        // Logged in with at least one filtered unit, the pager moves to the saved page and status
        // is requested; with none, the pager is hidden in favour of the no-sensor text. When not
        // logged in, only isResumed is set.
        if (AppSession.isLoggedIn()) {
            if (!DeviceManager.getInstance().getFilteredOpus().isEmpty()) {
                noSensorText.setVisibility(View.GONE);
                pager.setCurrentItem(AppSession.selectedPage);
                requestSensorStatus();
            } else {
                pager.setVisibility(View.GONE);
                noSensorText.setVisibility(View.VISIBLE);
            }
        } else {
            isResumed = true;
        }
    }

    class PageSelectionListener extends SimplePageChangeListener {

        @Override
        public void onPageSelected(int position) {
            AppSession.setSelectedPage(position);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The notification data is cast to a Packet and dispatched on its group name.
        Packet packet = (Packet) data;
        String content = packet.getGroupName();
        if (content.equals("SERVICE_POLICY")) {
            // A policy packet names its site by AGENT_UID, which is compared with the address of
            // the device on the current page.
            String id = packet.lookupValue("AGENT_UID");
            refreshIfCurrentSite(id);
        } else if (content.equals("SENSORDATACTRL_ACK")
                || content.equals("CONNECT_STATUS")) {
            refreshPager();
        } else if (content.equals("HUE_STATUS")) {
            packet.lookupValue("OPU_UID");
        }
    }
}
