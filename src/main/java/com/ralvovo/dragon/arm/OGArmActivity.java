/*
 * Shows each filtered OPU device as a page in a ViewPager with a page indicator, or shows an
 * empty-state text when no session is logged in or no devices exist. onStart() registers for
 * EventManager and DeviceManager packets, builds the pager and restores the selected page from
 * AppSession. onStop() unregisters. Arm, ack, device-list and policy packets make update() rebuild
 * the pages on the UI thread through refreshPages(). The action bar's schedule item opens the
 * schedule screen for the device on the current page. An activation-success extra in the intent
 * jumps to that device and shows a one-time confirmation dialog.
 */
package com.ralvovo.dragon.arm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.ArmPagerAdapter;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.EventManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGArmActivity extends BaseActivity implements Observer {

    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private ArmPagerAdapter pagerAdapter;
    private ActionBar actionBar;
    private TextView emptyText;
    /**
     * Address of the device on the current page. It is passed to the schedule screen and stays
     * null until selectPage() succeeds.
     */
    private String selectedOpuUid;

    /**
     * Clears the adapter's devices, hides the pager and indicator, and hides action item 0, the
     * schedule item. Any exception, such as views not yet bound, is caught and printed.
     */
    private void showEmptyState() {
        try {
            if (pagerAdapter != null) {
                // The cast picks the list overload of setDevices for the null argument.
                pagerAdapter.setDevices((ArrayList<Device>) null);
                pagerAdapter.notifyDataSetChanged();
            }
            emptyText.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
            actionBar.setItemVisible(0, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog can't be cancelled, so the activation acknowledgement is sent only when the user
     * presses OK.
     */
    private void showActivatedDialog() {
        AlertDialog alertDialog = DragonUiHelper.createAlertDialog(OGArmActivity.this, R.string.system_activated, R.string.system_activated_detail, R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceCommandSender.getInstance().sendConfirmActivationAck();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * A null list shows the empty state without creating an adapter, so a later call to
     * refreshPages() tries setup again.
     */
    private void setupPager(ArrayList<Device> devices) {
        if (devices == null) {
            showEmptyState();
            return;
        }

        // A new adapter replaces any earlier one, so each call rebuilds all pages from this list.
        pagerAdapter = new ArmPagerAdapter(this, devices);

        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override public void onPageSelected(int position) {
                // Stores the page in the session so that the next onStart() reopens it.
                AppSession.setSelectedPage(position);
                selectPage(position);
            }
            @Override public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * Reads the current filtered device list and either shows the empty state or makes the pager
     * visible and swaps in the new list. It creates the adapter first if an earlier empty state
     * left it null.
     */
    private void refreshPages() {
        try {
            ArrayList<Device> devices = DeviceManager.getInstance().getFilteredOpus();

            if (!AppSession.isLoggedIn() || devices == null || devices.isEmpty()) {
                showEmptyState();
                return;
            }

            if (pagerAdapter == null) {
                setupPager(devices);
            }
            // Checked again because setupPager() may have run above. Without this check, a null
            // adapter would be dereferenced.
            if (pagerAdapter != null) {
                if (pager.getVisibility() != View.VISIBLE) {
                    pager.setVisibility(View.VISIBLE);
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                emptyText.setVisibility(View.GONE);
                actionBar.setItemVisible(0, true);

                pagerAdapter.setDevices(devices);
                pagerAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update() calls this so that the view changes in refreshPages() run on the UI thread.
     */
    private void refreshPagesOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPages();
            }
        });
    }

    /**
     * Looks the page index up in the current filtered list, so the index and the list must agree.
     * An index out of range is caught and changes nothing.
     */
    private void selectPage(int which) {
        try {
            Device dev = DeviceManager.getInstance().getFilteredOpus().get(which);
            if (dev != null) {
                selectedOpuUid = dev.getAddress();
                // The action bar title shows the device's firmware string.
                actionBar.setTitle(dev.getFirmware());
                if (pageIndicator != null) {
                    pageIndicator.setCurrentItem(which);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arm_view);

        tag = OGArmActivity.class.getSimpleName();

        pager = (ViewPager) findViewById(R.id.armPager);
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.addItemOfType(ActionItem.ActionType.Schedule, R.id.action_bar_schedule);
        actionBar.setTitle(getString(R.string.arm));
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int id) {
                // Id -1 is the back item and closes the screen. Id 0 is the schedule item added
                // above.
                if (id != -1) {
                    if (id == 0) {
                        Intent i = new Intent(OGArmActivity.this, OGArmScheduleActivity.class);
                        i.putExtra("EXTRA_OPU_UID_KEY", selectedOpuUid);
                        startActivity(i);
                    }
                } else {
                    finish();
                }
            }
        });
        pageIndicator = (CirclePageIndicator) findViewById(R.id.armPageIndicator);
        emptyText = (TextView) findViewById(R.id.armEmptyText);
        DragonUiHelper.setupTabBar(this, R.drawable.tab_arm);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forces portrait on every start, and only when another orientation is requested.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // These registrations are removed in onStop(), so packets reach update() only while the
        // screen is started.
        EventManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);

        ArrayList<Device> devices = DeviceManager.getInstance().getFilteredOpus();

        if (AppSession.isLoggedIn() && (devices != null) && !devices.isEmpty()) {
            // setupPager() builds a fresh adapter on each start, and refreshPages() then shows it
            // and hides the empty text.
            setupPager(devices);
            refreshPages();

            Intent i = getIntent();
            if (i != null) {
                // After a successful activation, jump to the activated OPU and confirm it once.
                if (i.getBooleanExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess", false)) {
                    String uid = i.getStringExtra("OPU_UID");
                    // Every match is checked and the last one wins. A missing OPU_UID matches
                    // nothing and leaves the stored page as it was.
                    for (int j = 0; j < devices.size(); j++) {
                        if (devices.get(j).getAddress().equals(uid)) {
                            AppSession.selectedPage = j;
                        }
                    }
                    // Removing both extras keeps the dialog from showing again when the screen
                    // restarts with the same intent.
                    i.removeExtra("com.ralvovo.dragon.arm.OGArmActivity.CDASuccess");
                    i.removeExtra("OPU_UID");
                    showActivatedDialog();
                }
            }

            // Applies the stored page, including one just set by the activation branch.
            selectPage(AppSession.selectedPage);
        } else {
            showEmptyState();
        }

        disposeSessions();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            Packet p = (Packet) data;
            String groupName = p.getGroupName();
            // Any of these groups can change arm state, the device list or login policy, so the
            // whole pager is rebuilt. Other packets are ignored.
            if (groupName.equals("ARM_ON")
                    || groupName.equals("ARM_OFF")
                    || groupName.equals("SET_ARM_ON_ACK")
                    || groupName.equals("SET_ARM_OFF_ACK")
                    || groupName.equals("IPDLIST")
                    || groupName.equals("SERVICE_POLICY") ) {
                refreshPagesOnUi();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
