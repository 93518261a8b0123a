/*
 * Hosts a paged wizard that gathers a device serial number and router Wi-Fi details into a
 * WifiDeviceInfo, then activates and configures the device and swaps in a one-page finish adapter.
 * onCreate builds the pager and the device record, parsing the OPU ID extra and the session
 * username and loading the device server address; subclasses then fill the page list. Pages call
 * back through GuideStepHost: startActivation sends a request to ActivationManager, and the
 * acknowledgement codes that reach update() decide whether to advance pages, ask for location
 * permission, show an error or open the guide screen. startWifiSetup then picks one of three setup
 * paths, and results from WifiDeviceActivator come back through ActivityHandler.
 */
package com.ralvovo.dragon.cda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.ui.CustomViewPager;
import com.ralvovo.model.Device;
import com.ralvovo.model.Flag;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.model.WifiDeviceInfo;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.utils.WifiSwitcher;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivationManager;
import app.control.AppSession;
import app.control.MessageSender;
import app.control.DeviceManager;
import app.control.WifiApCommands;
import app.control.WifiApManager;
import app.proto.packet.Packet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Wizard host for adding a Wi-Fi device. Subclasses set the page list in onCreate and a device
 * type code through getDeviceTypeCode(). Swiping is disabled, so pages change only through code
 * and the back button.
 */
public class AddWifiDeviceActivity extends BaseActivity implements Observer, GuideStepHost, ViewPager.OnPageChangeListener {
    private static final String TAG = AddWifiDeviceActivity.class.getSimpleName();
    private ActivationManager activationManager;
    protected StepPagerAdapter pagerAdapter;
    protected WifiDeviceInfo device;
    protected String opuId;
    private CustomViewPager viewPager;
    private Button actionButton;
    private View progressLayout;
    private WifiSwitcher wifiHelper;
    /**
     * Index of the page whose Next control is enabled; it is -1 until the first onPageSelected
     * call, which then has no earlier page to disable.
     */
    protected int currentPage;
    /**
     * Raw CODE string of the last activation request reply, parsed on demand by
     * getActivationResultCode.
     */
    private String resultCode;
    /**
     * Starts true; beginSetup and some activation replies refresh it from MathUtils.isWifiReady,
     * and rememberReconnectSsid stores the device SSID only while it is true.
     */
    private boolean wifiReady;
    private final AddWifiDeviceActivity.ActivityHandler handler;
    /**
     * Null until the TI smart config path starts it; update() checks for null before stopping it.
     */
    private TiDeviceActivator serverSettingTask;
    private String[] locationPermissions;
    /**
     * Empty until requestLocationPermission sets it; onRequestPermissionsResult passes it along
     * with the result.
     */
    private String permissionRationale;

    public AddWifiDeviceActivity() {
        this.currentPage = -1;
        // Only a default, because onCreate always overwrites opuId from the intent.
        this.opuId = "0";
        this.wifiReady = true;
        this.handler = new AddWifiDeviceActivity.ActivityHandler(this);
        this.serverSettingTask = null;
        this.locationPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
        this.permissionRationale = "";
    }

    /**
     * Turns on TI smart config mode, stores what MathUtils.getWifiAddress and canProceed return as
     * the router SSID and security flag, and jumps three pages ahead after the 300 ms delay of
     * scrollPagesBy; startWifiSetup later sees the smart config flag and starts the server-setting
     * task.
     */
    final void beginSetup() {
        this.skipAutoConnect = true;
        this.wifiReady = MathUtils.isWifiReady(this);
        this.device.setTISmartConfigMode(true);
        this.setRouterSsid(MathUtils.getWifiAddress(this));
        this.setRouterSecured(MathUtils.canProceed(this));
        this.scrollPagesBy(3);
    }

    /**
     * Production builds always use the webstore host; other builds let the c4mi_device preference
     * override it. When DeviceServer.parse returns null, the server fields stay unset.
     */
    private void loadDeviceConfig() {
        String host = RelengProperties.getInstance().getWebstoreHostName();
        if (!RelengProperties.getInstance().isProduction()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            host = settings.getString("c4mi_device", host);
        }

        RelengProperties.DeviceServer ds = RelengProperties.DeviceServer.parse(host);
        if (ds != null) {
            this.device.setServerHost(ds.deviceName);
            try {
                // The TCP port is set before the UDP port is parsed, so a bad UDP value leaves the
                // TCP port in place and only logs the host.
                this.device.setServerTcpPort(Integer.parseInt(ds.tcpPort));
                this.device.setServerUdpPort(Integer.parseInt(ds.udpPort));
            } catch (NumberFormatException e) {
                Log.i(TAG, "Port error: " + host);
            }
        }

    }

    /**
     * Cable camera path: sends the router SSID and key with the agent UID and OPU ID through
     * WifiApCommands. It uses the OPU's name when DeviceManager finds that OPU and null otherwise,
     * then shows the finish page without waiting for a reply.
     */
    private void submitDeviceInfo() {
        Device opu = DeviceManager.getInstance().findOpuByUid(String.valueOf(this.device.getOpuId()));
        String opuName = opu != null ? opu.getName() : null;
        WifiApCommands.getInstance().addWifiConfigWithOpu(String.valueOf(this.device.getAgentUid()), this.device.getRouterSsid(), this.device.getRouterKey(), null, String.valueOf(this.device.getOpuId()), "", opuName);
        this.showPagerAdapter();
    }

    private void openGuideActivity() {
        // Posted through the handler so that the launch and finish run on the handler's looper
        // thread even when update() calls this from an observer callback.
        this.handler.post(()->{
            Intent i = new Intent();
            i.setClass(this, OGGuideActivity.class);
            i.putExtra("GUIDE_TYPE", 6);
            i.putExtra("ACTIVATION_TYPE", 1);
            i.putExtra("OPU_UID", this.opuId);
            this.startActivity(i);
            this.finish();
        });

    }

    /**
     * Saves the device's own access point SSID in the session manager only when no user is logged
     * in, wifiReady is true and the phone is not already on that SSID; otherwise the session value
     * is left as it was.
     */
    private void rememberReconnectSsid() {
        if (!AppSession.isLoggedIn() && this.wifiReady && !MathUtils.isSameSsid(this, this.device.getDevSsid())) {
            Log.i(TAG, "Set device AP SSID to C4miApp for reconnect waiting");
            OGApplication.getInstance().getSessionManager().wifiSsid = this.device.getDevSsid();
        }

    }

    /**
     * Swaps in the one-page finish adapter and turns the action button into a Close button;
     * runOnUiThread lets this be called from non-UI threads.
     */
    private void showPagerAdapter() {
        this.runOnUiThread(()->{
            this.pagerAdapter = this.createFinishPageAdapter();
            this.viewPager.setAdapter(this.pagerAdapter);
            this.actionButton.setText(R.string.close);
            this.actionButton.setOnClickListener((view)->finish());
        });
    }

    /**
     * TI smart config path: runs TiDeviceActivator with the device and the Wi-Fi helper and shows
     * the finish page at once. The task is kept so that an ACTIVATION_STATUS packet can stop it.
     */
    private void startServerSettingTask() {
        this.serverSettingTask = new TiDeviceActivator(this, this.device, this.wifiHelper);
        this.serverSettingTask.execute(new Void[0]);
        this.showPagerAdapter();
    }

    @Override
    public void startWifiSetup() {
        // The keyboard is hidden first; then one path is picked by device flags in a fixed order:
        // cable camera support, then TI smart config, else WifiDeviceActivator. A device flagged
        // for both cable and smart config takes the cable path.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.actionButton.getWindowToken(), 0);
        }

        if (this.device.isVOpuSupportCableCamera()) {
            this.submitDeviceInfo();
        } else if (this.device.isTISmartConfigMode()) {
            this.startServerSettingTask();
        } else {
            this.showInProgress(true);
            Log.d(TAG, this.device.toString());
            WifiDeviceActivator activator = new WifiDeviceActivator(this, this.handler, this.wifiHelper);
            // A false return means the add never started, so progress is hidden and a toast is
            // shown: the camera message for type code 1 and the sensor message for any other code.
            if (!activator.startAddDevice(this.device)) {
                this.showInProgress(false);
                Toast.makeText(this, this.getDeviceTypeCode() == 1 ? R.string.wifi_not_connect_ipcam : R.string.wifi_not_connect_sensor, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public boolean startActivation() {
        // With no serial number set, an error dialog appears and finishes the activity when
        // dismissed. Otherwise progress is shown and the request is sent; its reply arrives in
        // update() as REQUEST_ACTIVATION_ACK.
        if (this.device.getSn() == null) {
            this.showErrorDialog(this.getString(R.string.invalid_sn));
            return false;
        } else {
            this.showInProgress(true);
            this.activationManager.requestActivation(this.getDeviceTypeCode(), this.device.getSn(), null, this.opuId);
            return true;
        }
    }

    @Override
    public void moveToNextStep() {
        // The current page is read only when the 300 ms delay ends, not when the step is
        // requested.
        this.viewPager.postDelayed(()->{
            int cur = this.viewPager.getCurrentItem();
            if (cur < this.viewPager.getAdapter().getCount()) {
                this.viewPager.setCurrentItem(cur + 1);
            }

        }, 300L);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps a single page with Next enabled by disabling the previously selected page before
        // enabling the new one.
        if (this.currentPage != -1) {
            this.pagerAdapter.getFragment(this.currentPage).disableNext();
        }

        this.pagerAdapter.getFragment(position).enableNext();
        this.currentPage = position;
        Log.d(TAG, "Selected page index is " + this.currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Does nothing in this class; AddWifiSensorActivity overrides it.
     */
    protected void switchToEspTouch() {
    }

    /**
     * Builds a single-page adapter whose layout is the cable camera one when the device supports
     * cable cameras and the IP camera one otherwise. Sensor subclasses override it.
     */
    public StepPagerAdapter createFinishPageAdapter() {
        List<WifiStepFragment> fragList = new ArrayList<>();
        int layoutId;
        if (!this.device.isVOpuSupportCableCamera()) {
            layoutId = R.layout.cda_guide_ipcam_post_virtual;
        } else {
            layoutId = R.layout.cda_guide_cam_with_cable_post_virtual;
        }

        fragList.add(WifiStepFragment.newInstance(layoutId));
        StepPagerAdapter adapter = new StepPagerAdapter(this.getFragmentManager());
        adapter.setFragments(fragList);
        return adapter;
    }

    /**
     * Base code 1; update() and startWifiSetup compare against 1 to choose camera-only behaviour.
     */
    public int getDeviceTypeCode() {
        return 1;
    }

    @Override
    public void setRouterSecured(boolean secured) {
        this.device.setRouterIsSecurity(secured);
    }

    @Override
    public void setRouterKey(String key) {
        this.device.setRouterKey(key);
    }

    @Override
    public void setRouterSsid(String ssid) {
        this.device.setRouterSsid(ssid);
    }

    public void scrollPagesBy(int count) {
        // Moves by count pages after 300 ms, or not at all if the target is past the last page.
        // With five pages, moving by 3 from page 1 lands on page 4, but from page 2 the target is
        // 5 and the pager stays put.
        this.viewPager.postDelayed(() -> {
            int cur = this.viewPager.getCurrentItem()  + count;
            if (cur < this.viewPager.getAdapter().getCount()) {
                this.viewPager.setCurrentItem(cur);
            }
        }, 300L);
    }

    @Override
    public void onBackPressed() {
        // Swiping is off, so back steps one page at a time and leaves the activity only from the
        // first page.
        if (this.viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }

    }

    /**
     * Layout click handler that stores the reconnect SSID before closing.
     */
    public void onClose(View view) {
        this.rememberReconnectSsid();
        this.finish();
    }

    /**
     * Writes nothing into outState and does not call the superclass.
     */
    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before a subclass's onCreate body, which fills pagerAdapter's page list. A
        // missing OPU_ID extra becomes an empty opuId, which fails to parse and gives OPU ID 0; a
        // non-numeric username likewise gives UID 0.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_wifi_device);
        this.pagerAdapter = new StepPagerAdapter(this.getFragmentManager());
        this.viewPager = (CustomViewPager) this.findViewById(R.id.pager);
        this.viewPager.addOnPageChangeListener(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setPagingEnabled(false);
        this.progressLayout = this.findViewById(R.id.layout_in_progress);
        this.actionButton = (Button) this.findViewById(R.id.action_button);
        String opu = this.getIntent().getStringExtra("OPU_ID");
        this.opuId = opu != null ? opu : "";
        this.device = new WifiDeviceInfo();

        try {
            this.device.setOpuId(Long.parseLong(this.opuId));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Opu ID is invalid: " + opu);
            this.device.setOpuId(0L);
        }

        String username = OGApplication.getInstance().getSessionManager().currentUsername;

        try {
            this.device.setUid(Long.parseLong(username));
        } catch (NumberFormatException e) {
            Log.w(TAG, "User ID is invalid: " + username);
            this.device.setUid(0L);
        }

        this.loadDeviceConfig();
        this.wifiHelper = new WifiSwitcher(this);
        this.activationManager = ActivationManager.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.viewPager.removeOnPageChangeListener(this);
    }

    public void onNext(View view) {
        // The current page's fragment decides what submitting does.
        this.pagerAdapter.getFragment(this.viewPager.getCurrentItem()).submit();
    }

    @Override
    protected void onPause() {
        // Drops a pending message 12 so the session resume cannot fire after the activity leaves
        // the foreground.
        this.handler.removeMessages(12);
        super.onPause();
        MessageSender.getInstance().removeListener(this.getClass().getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result under the same request code 5566 that requestLocationPermission
        // uses, with the rationale set there.
        PermissionHelper.getInstance().handleResult(this, 5566, permissions, grantResults, this.permissionRationale, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity listens to the three managers only while started, and onStop removes the
        // same three, so packets sent while it is stopped are not seen.
        ActivationManager.getInstance().addObserver(this);
        WifiApManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivationManager.getInstance().deleteObserver(this);
        WifiApManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public int getActivationResultCode() {
        // Returns 0 when no reply has arrived yet or the stored code is not a number.
        int ret = 0;

        try {
            ret = Integer.parseInt(this.resultCode);
        } catch (Exception e) {
        }

        return ret;
    }

    public void showErrorDialog(String text) {
        // The dialog cannot be cancelled, so OK is the only way out, and OK finishes the activity.
        AlertDialog dialog = DragonUiHelper.createAlertDialog(this, R.string.notice, text, R.string.ok, (di, which) -> {
            di.dismiss();
            this.finish();
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void update(Observable observable, Object data) {
        // May be called off the UI thread, so view work below goes through runOnUiThread or a
        // delayed post. Non-packet data is ignored, and any exception, such as a non-numeric CODE
        // or a null group name, is caught and printed.
        boolean succeed = false;

        try {
            if (!(data instanceof Packet)) {
                return;
            }

            Packet packet = (Packet) data;
            final String code = packet.lookupValue("CODE");
            final String gn = packet.getGroupName();
            Log.d(TAG, " update() gn:" + gn + " code:" + code);
            switch (gn) {
                case "REQUEST_ACTIVATION_ACK":
                    // The code is stored before parsing, so getActivationResultCode sees it even
                    // when the switch takes no action.
                    this.resultCode = code;
                    int activationCode = Integer.parseInt(code);
                    switch (activationCode) {
                        case 200:
                            succeed = true;
                            if (this.getDeviceTypeCode() == 1) {
                                this.openGuideActivity();
                            }
                            break;
                        case 6201:
                        case 6202:
                        case 6205:
                            // These codes keep the user in the wizard and advance one page.
                            this.skipAutoConnect = true;
                            this.wifiReady = MathUtils.isWifiReady(this);
                            this.moveToNextStep();
                            break;
                        case 6203:
                            // 6203 asks for location permission with the retry callback and 6204
                            // with the cancel callback; either callback runs at once if permission
                            // is already held.
                            this.runOnUiThread(() -> {
                                this.requestLocationPermission(new AddWifiDeviceRetryCallback(this));
                            });
                            break;
                        case 6204:
                            this.runOnUiThread(() -> {
                                this.requestLocationPermission(new AddWifiDeviceCancelCallback(this));
                            });
                            break;
                        case 6206:
                            // The report carries the agent UID after the colon
                            String reportStr = packet.lookupValue("REPORT").split(":")[1];
                            this.skipAutoConnect = true;
                            this.wifiReady = MathUtils.isWifiReady(this);
                            this.device.setVOpuSupportCableCamera(true);
                            // For a report of x:42 the agent UID becomes 42; a report without a
                            // colon fails at the split, and the outer catch skips the rest of the
                            // handling.
                            this.device.setAgentUid(Long.parseLong(reportStr));
                            // Jumps two pages ahead; the cable camera flag set above later makes
                            // startWifiSetup take the cable path.
                            this.scrollPagesBy(2);
                            break;
                        case 6207:
                            this.runOnUiThread(() -> {
                                this.showErrorDialog(this.getString(R.string.connect_to_wifi));
                            });
                    }

                    // Progress stays visible only for code 200, where the guide screen is about to
                    // open; every other code, including unhandled ones, hides it.
                    final boolean _succeed = succeed;
                    this.runOnUiThread(() -> {
                        this.showInProgress(_succeed);
                    });
                    break;
                case "ACTIVATION_ACK":
                    int ackCode = Integer.parseInt(code);
                    // Only a cable camera device reacts to this reply, opening the guide on code
                    // 200.
                    if (this.device.isVOpuSupportCableCamera() && ackCode == 200) {
                        this.openGuideActivity();
                    }
                    break;
                case "ACTIVATION_STATUS":
                    // The server-setting task is stopped only in TI smart config mode and only if
                    // it was started.
                    if (this.device != null && this.device.isTISmartConfigMode() && this.serverSettingTask != null) {
                        Log.d(TAG, "Ti Sensor cda completed, remind to stop set server settings.");
                        this.serverSettingTask.stop();
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getDeviceSsid() {
        return this.device.getDevSsid();
    }

    @Override
    public String getRouterSsid() {
        return this.device.getRouterSsid();
    }

    /**
     * Progress and wizard are exclusive: showing progress hides the pager and the action button,
     * and hiding it brings both back.
     */
    private void showInProgress(boolean display) {
        Log.i(TAG, "showInProgress() : " + display);
        if (display) {
            this.progressLayout.setVisibility(View.VISIBLE);
            this.viewPager.setVisibility(View.INVISIBLE);
            this.actionButton.setVisibility(View.INVISIBLE);
        } else {
            this.progressLayout.setVisibility(View.GONE);
            this.viewPager.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Receives the Flag carried by handler message 1. On success it shows the finish page with a
     * Close button and schedules message 12 six seconds later, which onPause cancels; on failure
     * an error dialog finishes the activity. Progress is hidden in both cases.
     */
    public void onActivationResult(Flag result) {
        this.skipAutoConnect = false;
        this.rememberReconnectSsid();
        if (result.enabled) {
            this.pagerAdapter = this.createFinishPageAdapter();
            this.viewPager.setAdapter(this.pagerAdapter);
            this.actionButton.setText(R.string.close);
            this.actionButton.setOnClickListener((view)-> finish());
            this.handler.sendEmptyMessageDelayed(12, 6000L);
        } else {
            this.showErrorDialog(this.getString(R.string.add_device_fail));
        }

        this.showInProgress(false);
    }

    @Override
    public void setSerialNumber(String serial) {
        this.device.setSn(serial);
        // The device SSID is derived only once, from the first non-empty serial: miife_ plus its
        // last six characters, so ABCD123456 gives miife_123456, while a shorter serial such as
        // A12 is used whole as miife_A12.
        if (TextUtils.isEmpty(this.device.getDevSsid()) && !TextUtils.isEmpty(serial)) {
            this.device.setDevSsid("miife_" + serial.substring(Math.max(0, serial.length() - 6)));
        }

    }

    @Override
    public void showActionButton(int textId, int visibility) {
        this.actionButton.setText(this.getString(textId));
        this.actionButton.setVisibility(visibility);
    }

    private void requestLocationPermission(PermissionHelper.Callback callback) {
        // Runs the callback at once when coarse location is already granted; otherwise requests it
        // with code 5566 and the SSID rationale, and PermissionHelper takes the callback.
        if (!PermissionHelper.getInstance().hasPermissions(this, this.locationPermissions)) {
            this.permissionRationale = this.getString(R.string.need_permission_location_get_wifi_ssid);
            PermissionHelper.getInstance().requestPermissions(this, 5566, this.locationPermissions, this.permissionRationale, callback);
        } else {
            callback.onGranted();
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep a finished activity alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<AddWifiDeviceActivity> activityRef;

        ActivityHandler(AddWifiDeviceActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        // Message 1 delivers the add result, message 12 resumes the session view after a successful add
        @Override
        public void handleMessage(Message msg) {
            AddWifiDeviceActivity activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.onActivationResult((Flag) msg.obj);
                        break;
                    case 12:
                        try {
                            OGApplication.getInstance().getSessionManager().viewOnResume(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }

        }
    }
}
