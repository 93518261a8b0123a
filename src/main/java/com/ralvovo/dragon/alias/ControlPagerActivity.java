/*
 * Base screen that shows one pager page per OPU of the subclass's site tree, or a placeholder text
 * when there is nothing to show. onCreate loads the English alias names and builds an
 * OpuPagerAdapter from the subclass's config and page class. onResume starts observing
 * DeviceManager, restores the page kept in AppSession, and ends by calling onDeviceReady. Each
 * DEVICE_ALIAS packet updates the stored config, and the pager and placeholder are then switched
 * on the UI thread. Page changes are written back to AppSession so the next resume returns to the
 * same page.
 */
package com.ralvovo.dragon.alias;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.OpuPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.model.SiteTree;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.SensorDataManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public abstract class ControlPagerActivity extends BaseActivity implements Observer
{

	// Views
	private ViewPager controlsPager;
	private TextView noSensorText;
	private OpuPagerAdapter pagerAdapter;
	private CirclePageIndicator pageIndicator;
	/**
	 * Taken from the ENABLE value of the latest DEVICE_ALIAS packet and read by refreshPagerState.
	 */
	private boolean hasSensor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fills the static name pools that AliasActivity.getTypeNames reads; it runs only once per
		// process.
		AliasResources.loadEnglishNames(this);
		setContentView(getLayoutId());

		// action bar handling
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getPageTitle());

		actionBar.setOnActionBarListener(new FinishActivityListener(this));

		// opu pager
		controlsPager = (ViewPager) findViewById(R.id.controlsPager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.controlsPageIndicator);
		// Kept hidden until onResume decides between the pager and the placeholder.
		controlsPager.setVisibility(View.GONE);

		pagerAdapter = new OpuPagerAdapter(this, getAssistantConfig(), getPageClass());
		controlsPager.setAdapter(pagerAdapter);
		noSensorText = (TextView) findViewById(R.id.no_sensor_or_opu);
		pageIndicator.setOnPageChangeListener(new PageChangeListener());
		DragonUiHelper.setupTabBar(this, getTitleResId());
	}

	protected abstract SiteTree getAssistantConfig();

	protected abstract int getLayoutId();

	protected abstract String getNoDeviceMessage();

	protected abstract Class getPageClass();

	protected abstract int getTitleResId();

	protected abstract String getPageTitle();

	/**
	 * Called at the end of every onResume, after the visibility has been set.
	 */
	protected abstract void onDeviceReady();

	@Override
	protected void onPause()
	{
		super.onPause();
		DeviceManager.getInstance().deleteObserver(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DeviceManager.getInstance().addObserver(this);
		pageIndicator.setViewPager(controlsPager);
		controlsPager.setVisibility(View.VISIBLE);

		// With no agents, the placeholder replaces the pager. Otherwise the page stored in
		// AppSession.selectedPage is restored.
		if (SensorDataManager.getInstance().getAgentCount() > 0)
		{
			noSensorText.setVisibility(View.GONE);
			controlsPager.setCurrentItem(AppSession.selectedPage);
		} else
		{
			controlsPager.setVisibility(View.GONE);
			noSensorText.setVisibility(View.VISIBLE);
		}

		onDeviceReady();
	}

	@Override
	public void update(Observable observable, Object data)
	{
		Packet packet = (Packet) data;
		if (packet.getGroupName().equals("DEVICE_ALIAS"))
		{
			FileUtils.ignoreLog(packet);
			// Written before the refresh is posted, so the UI-thread runnable sees this packet's
			// value.
			this.hasSensor = isEnabled(packet);
			// Hands DeviceManager the packet together with its ALIAS_TYPE value before the pager
			// is rebuilt from getAssistantConfig.
			DeviceManager.getInstance().updateAssistantConfig(packet.lookupValue("ALIAS_TYPE"), packet);

			refreshPagerState();
		}

	}

	/**
	 * Any non-empty value other than "0" counts as enabled. For example, "1" gives true, while "0"
	 * and "" give false.
	 */
	private boolean isEnabled(Packet packet)
	{

		if (packet == null)
		{
			return false;
		}

		String enabledStr = packet.lookupValue("ENABLE");

		if (!enabledStr.isEmpty() && !"0".equals(enabledStr))
		{
			return true;
		}

		return false;
	}

	private void refreshPagerState()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// With no OPUs only the placeholder text changes and the visibility is left alone.
				// When enabled, the pager is shown and reloaded with fresh config; otherwise the
				// subclass's message replaces the pager.
				if (DeviceManager.getInstance().getOpuCount() == 0)
				{
					noSensorText.setText(R.string.no_echo_opu_linked);
				} else if (hasSensor)
				{
					noSensorText.setVisibility(View.GONE);
					controlsPager.setCurrentItem(AppSession.selectedPage);
					controlsPager.setVisibility(View.VISIBLE);
					pageIndicator.setVisibility(View.VISIBLE);
					pagerAdapter.setOpuList(getAssistantConfig());
					pagerAdapter.notifyDataSetChanged();
				} else
				{
					noSensorText.setText(getNoDeviceMessage());
					pageIndicator.setVisibility(View.GONE);
					controlsPager.setVisibility(View.GONE);
					noSensorText.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * Stores each selected page in AppSession, which onResume and refreshPagerState restore.
	 */
	private class PageChangeListener extends SimplePageChangeListener
	{
		@Override
		public void onPageSelected(int position)
		{
			AppSession.setSelectedPage(position);
		}
	}

}
