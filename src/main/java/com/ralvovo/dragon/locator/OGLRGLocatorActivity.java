/*
 * Pages through owner devices in a ViewPager with a page indicator, one page per uid from
 * SensorMessageHandler.getOpuUids, and shows a no-sensor label when a logged-in user has no
 * filtered owners. The selected page is kept in AppSession, so the pager returns to it on resume
 * and after each refresh. While resumed, the activity observes both SensorMessageHandler and
 * DeviceManager: LRG_LOCATION packets reload the page items, and a SERVICE_POLICY packet rebuilds
 * the adapter once after a resume that found the user logged out.
 */
package com.ralvovo.dragon.locator;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.LocatorPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.SensorMessageHandler;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public class OGLRGLocatorActivity extends BaseActivity implements Observer {

    private TextView noSensorLabel;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private LocatorPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locator);
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.gps));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        pager = (ViewPager) findViewById(R.id.locatorPager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.locatorPageIndicator);

        // The pager stays hidden until onResume decides whether there is anything to show.
        pager.setVisibility(View.GONE);
        createPagerAdapter();
        noSensorLabel = (TextView) findViewById(R.id.no_sensor);

        // Map indicator-page
        pageIndicator.setOnPageChangeListener(new PageSelectListener());
        DragonUiHelper.setupTabBar(this, R.drawable.tab_locator);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the observers added in onResume so no packets arrive while paused.
        SensorMessageHandler.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SensorMessageHandler.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        // Needs the adapter set by createPagerAdapter in onCreate before it is attached here.
        pageIndicator.setViewPager(pager);
        pager.setVisibility(View.VISIBLE);
        try {
            // When logged out, isResumed is set so the next SERVICE_POLICY packet rebuilds the
            // adapter; the pager is left visible.
            if (AppSession.isLoggedIn()) {
                if (!DeviceManager.getInstance().getFilteredOpus().isEmpty()) {
                    noSensorLabel.setVisibility(View.GONE);
                    // The page to open comes from AppSession.selectedPage.
                    pager.setCurrentItem(AppSession.selectedPage);
                } else {
                    pager.setVisibility(View.GONE);
                    noSensorLabel.setVisibility(View.VISIBLE);
                }
            } else {
                isResumed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter from the current owner uids and attaches it. Failures are printed, and
     * the previous adapter, if any, stays.
     */
    private void createPagerAdapter() {
        try {
            adapter = new LocatorPagerAdapter(OGLRGLocatorActivity.this,
                    SensorMessageHandler.getInstance().getOpuUids());
            // set up ViewPager
            pager.setAdapter(adapter);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packets may arrive off the UI thread, so the item swap and page restore are posted to it;
     * the existing adapter is reused rather than replaced.
     */
    private void refreshPager() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.setItems(SensorMessageHandler.getInstance().getOpuUids());
                    adapter.notifyDataSetChanged();
                    pager.setCurrentItem(AppSession.selectedPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every observed message is taken to be a Packet, and group names are compared ignoring
        // case.
        final Packet packet = (Packet) data;
        String groupName = packet.getGroupName();
        if (groupName.equalsIgnoreCase("SERVICE_POLICY")) {
            if (isResumed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createPagerAdapter();
                    }
                });
                // Cleared right after scheduling, so later SERVICE_POLICY packets do not rebuild
                // the adapter again.
                isResumed = false;
            }
        } else if (groupName.equalsIgnoreCase("LRG_LOCATION")) {
            this.refreshPager();
        }
    }

    class PageSelectListener extends SimplePageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Storing the page lets onResume and refreshPager restore it.
            AppSession.setSelectedPage(position);
        }
    }
}
