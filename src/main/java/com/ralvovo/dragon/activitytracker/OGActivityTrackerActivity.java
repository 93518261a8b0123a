/*
 * Pages through the ids from ActivityDataStore.getOpuIds in a ViewPager with a circle indicator,
 * or shows a no-sensor text when DeviceManager's filtered list is empty. The selected page is
 * saved in AppSession on every change and restored in onStart. While started, the activity
 * observes DeviceManager. A SERVICE_POLICY packet that arrives while isResumed is set reloads the
 * ids into the adapter once.
 */
package com.ralvovo.dragon.activitytracker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.ActivityTrackerPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivityDataStore;
import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGActivityTrackerActivity extends BaseActivity implements Observer {

	/**
	 * Holds the list from getOpuIds; the same reference is handed to the adapter.
	 */
	private ArrayList<String> sensorUids;

	private ViewPager pager;
	private CirclePageIndicator pageIndicator;
	private ActivityTrackerPagerAdapter pagerAdapter;

	private TextView noSensorView;

	/**
	 * Saves each selected position so onStart can reopen the same page.
	 */
	class PagerPageListener extends SimplePageChangeListener {

		@Override
		public void onPageSelected(int position) {
			AppSession.setSelectedPage(position);
		}
	}

	/**
	 * Posted to the UI thread because it is called from update. notifyDataSetChanged after
	 * setItems makes the pager read the new count.
	 */
	private void reloadOpuIds() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setContentVisible(false);
				OGActivityTrackerActivity.this.sensorUids = ActivityDataStore.INSTANCE.getOpuIds();
				pagerAdapter.setItems(sensorUids);
				pagerAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * true shows the no-sensor text and hides the pager; false does the reverse.
	 */
	private void setContentVisible(boolean dragonVisible) {
		noSensorView.setVisibility(dragonVisible ? View.VISIBLE : View.GONE);
		if (pager != null) {
			pager.setVisibility(dragonVisible ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracker);
		tag = OGActivityTrackerActivity.class.getSimpleName();

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.activity));

		actionBar.setOnActionBarListener(new FinishActivityListener(this));

		pager = (ViewPager)this.findViewById(R.id.activity_tracker_pager);
		pageIndicator = (CirclePageIndicator)this.findViewById(R.id.activity_tracker_pager_indicator);

		// The pager stays hidden while its adapter and indicator are attached, then is shown.
		pager.setVisibility(View.GONE);
		this.sensorUids = ActivityDataStore.INSTANCE.getOpuIds();
		pagerAdapter = new ActivityTrackerPagerAdapter(this, sensorUids);
		pager.setAdapter(pagerAdapter);

		noSensorView = (TextView)findViewById(R.id.no_sensor);

		pageIndicator.setOnPageChangeListener(new PagerPageListener());
		pageIndicator.setViewPager(pager);

		pager.setVisibility(View.VISIBLE);

		DragonUiHelper.setupTabBar(this, R.drawable.tab_activity_tracker);
	}

	@Override
	public void onStart() {
		super.onStart();
		DeviceManager.getInstance().addObserver(this);

		// Any exception in this block is printed and swallowed, so the screen keeps its current
		// visibility.
		try {
			if (AppSession.isLoggedIn()) {
				if (!DeviceManager.getInstance().getFilteredOpus().isEmpty()) {
					setContentVisible(false);
					// Opens at the page held in AppSession.selectedPage.
					pager.setCurrentItem(AppSession.selectedPage);
				} else {
					setContentVisible(true);
				}
			} else {
				// Leaves isResumed set, so the next SERVICE_POLICY packet reloads the ids.
				isResumed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		DeviceManager.getInstance().deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		Packet packet = (Packet)data;

		String groupName = packet.getGroupName();
		// Clearing isResumed first means only the first SERVICE_POLICY packet after it was set
		// triggers a reload.
		if (groupName.equals("SERVICE_POLICY") && isResumed) {

			isResumed = false;
			reloadOpuIds();

		}
	}
}
