/*
 * Shows a swipeable pager of agents' automation controls and keeps it in step with packets pushed
 * by two observable managers. onStart registers the activity with both managers and onStop removes
 * it, so update only runs between those calls, and it dispatches on the packet's group name. When
 * nobody is logged in at start, the inherited isResumed flag defers the refresh until a
 * SERVICE_POLICY packet arrives. Control acknowledgements release the lock dialog and may show a
 * failure alert or reload the pages, with all view changes posted to the UI thread. The selected
 * page index is kept in AppSession, so reloads return to it.
 */
package com.ralvovo.dragon.automation;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.AutomationPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import util.log.Logger;
import app.proto.packet.Packet;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 智能设备控制界面
 **/
public class OGAutomationActivity extends BaseActivity implements Observer {

    private ViewPager pager;
    private AutomationPagerAdapter pagerAdapter;
    private TextView noSensorText;

    /**
     * Looks up the sensor named in a control acknowledgement and drops the packet if the sensor is
     * unknown. For a switch, status "1" shows the operation-failed alert. For a door lock, status
     * "501" reloads the pages. Any other status or sensor kind does nothing here.
     */
    private void handleSensorStatus(Packet packet) {
        String status = packet.lookupValue("STATUS");
        String sensorUid = packet.lookupValue("SENSOR_UID");
        SensorInfo smartPlug = DeviceManager.getInstance().findSensor(sensorUid);
        if (smartPlug == null) return;
        runOnUiThread(() -> {
            if (smartPlug.isSwitch()) {
                if ("1".equals(status)) {
                    DragonUiHelper.createAlertDialog(
                            OGAutomationActivity.this,
                            R.string.notice,
                            R.string.operation_fail,
                            R.string.ok,
                            (dialog, which) -> dialog.dismiss()).show();
                }
            } else if (smartPlug.isDoorLock()) {
                if ("501".equals(status)) {
                    refreshPages();
                }
            }
        });
    }

    /**
     * When logged out, this only sets isResumed, so that the next SERVICE_POLICY packet in update
     * runs this refresh again.
     */
    private void refreshIfLoggedIn() {
        if (AppSession.isLoggedIn()) {
            updateEmptyState();
            requestStatusUpdates();
        } else {
            isResumed = true;
        }
    }

    /**
     * Sends a sensor data request for every primary sensor channel of every agent, addressed by
     * the agent's address.
     */
    private void requestStatusUpdates() {
        try {
            List<Device> opuList = SensorDataManager.getInstance().getAgents();
            for (Device opu : opuList) {
                List<?> channels = opu.getChannels();
                for (Object body : channels) {
                    String sensorUid = "";
                    boolean isPrimary = false;
                    // Channels that are not SensorInfo keep isPrimary false and are skipped.
                    if (body instanceof SensorInfo) {
                        SensorInfo sensor = (SensorInfo) body;
                        sensorUid = sensor.getSensorId();
                        isPrimary = sensor.isPrimaryDevice();
                    }
                    if (isPrimary) {
                        DeviceCommandSender.getInstance().getSensorDataCtrl(opu.getAddress(), sensorUid);
                    }
                }
            }
        } catch (Exception e) {
            // The whole loop sits inside one try, so a failure on one agent stops the requests for
            // all remaining agents.
            e.printStackTrace();
        }
    }

    /**
     * Reloads the agent list and returns to the page stored in AppSession.selectedPage. It is safe
     * to call from any thread, since all view work is posted.
     */
    private void refreshPages() {
        runOnUiThread(() -> {
            try {
                pagerAdapter.setItems(SensorDataManager.getInstance().getAgents());
                pagerAdapter.notifyDataSetChanged();
                // Returns to the page index stored by PageChangeListener after the adapter reloads
                // its items.
                pager.setCurrentItem(AppSession.selectedPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The non-empty branch shows the pager again, in case the empty branch hid it earlier.
     */
    private void updateEmptyState() {
        runOnUiThread(() -> {
            // The empty check uses DeviceManager's filtered agent list, while the pager's items
            // come from SensorDataManager.
            if (!DeviceManager.getInstance().getFilteredOpus().isEmpty()) {
                noSensorText.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                pager.setCurrentItem(AppSession.selectedPage);
            } else {
                pager.setVisibility(View.GONE);
                noSensorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stores each selected page in AppSession so that refreshPages and updateEmptyState can return
     * to it.
     */
    class PageChangeListener extends SimplePageChangeListener {
        @Override
        public void onPageSelected(int position) {
            AppSession.setSelectedPage(position);
        }
    }

    /**
     * Releases the lock dialog after DragonUiHelper.delayMillis when the sensor has a known type
     * id, and at once otherwise. If the lookup throws, for example because findSensor returned
     * null for an unknown uid, showProgress stays false and the release is immediate.
     */
    private void scheduleRefresh(String sensorUid) {
        boolean showProgress = false;
        try {
            SensorInfo sensor = DeviceManager.getInstance().findSensor(sensorUid);
            showProgress = sensor.isKnownTypeId();
        } catch (Exception e) {
            // Ignored
        }

        // Posting through a Handler on the main looper lets update call this from any thread.
        new Handler(getMainLooper()).postDelayed(DragonUiHelper::releaseLockDialog, showProgress ? DragonUiHelper.delayMillis : 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.automation);
        tag = OGAutomationActivity.class.getSimpleName();

        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.automation));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));

        pager = findViewById(R.id.controlsPager);
        CirclePageIndicator pageIndicator = findViewById(R.id.controlsPageIndicator);
        pager.setVisibility(View.GONE);

        pagerAdapter = new AutomationPagerAdapter(this, SensorDataManager.getInstance().getAgents());
        pager.setAdapter(pagerAdapter);

        noSensorText = (TextView) findViewById(R.id.no_sensor);
        // The listener is given to the indicator, and the indicator is bound to the pager on the
        // next line.
        pageIndicator.setOnPageChangeListener(new OGAutomationActivity.PageChangeListener());
        pageIndicator.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);

        DragonUiHelper.setupTabBar(this, R.drawable.tab_automation);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers are added before the refresh, so replies to the requests it sends reach
        // update.
        SensorDataManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        refreshIfLoggedIn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SensorDataManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification is cast to Packet, so data of any other type throws here.
        Packet packet = (Packet) data;
        String gn = packet.getGroupName();
        Logger.info("update() gn:%s", gn);
        // Group names other than the four cases below are logged and otherwise ignored.
        switch (gn) {
            case "SERVICE_POLICY":
                Logger.info("mNeedSendCmd = %s", isResumed);
                // The flag is cleared before refreshing, so later SERVICE_POLICY packets are
                // ignored until refreshIfLoggedIn sets it again.
                if (isResumed) {
                    isResumed = false;
                    refreshPages();
                    refreshIfLoggedIn();
                }
                break;

            case "SENSORDATACTRL_ACK":
                Logger.info(packet.toString());

                String sensorUid = packet.lookupValue("SENSOR_UID");
                scheduleRefresh(sensorUid);

                handleSensorStatus(packet);
                refreshPages();
                break;

            case "CONNECT_STATUS":
            case "HUE_STATUS":
                // Inside this shared case, HUE_STATUS refreshes only the holder of the named
                // agent, while CONNECT_STATUS reloads every page.
                if ("HUE_STATUS".equalsIgnoreCase(gn)) {
                    String opuId = packet.lookupValue("OPU_UID");
                    refreshOpu(opuId);
                } else {
                    refreshPages();
                }
                break;
        }
    }

    public void refreshOpu(String opuId) {
        // The holder refresh is posted to the UI thread because update can arrive on another
        // thread.
        runOnUiThread(() -> pagerAdapter.refreshHolder(opuId));
    }
}
