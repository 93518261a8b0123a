/*
 * Base for screens that have a navigation drawer. initDrawer builds the entries from build
 * features, user privilege and tour state, then binds them to the ListView inside the
 * DrawerLayout. A subclass calls it after its layout, which holds left_drawer and drawer_layout,
 * is set. Tapping an entry closes the drawer and passes the position and item to
 * onDrawerItemSelected. Back closes an open drawer before it leaves the screen. toggleDrawer and
 * the item listener depend on fields that only initDrawer sets.
 */
package com.ralvovo.dragon;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralvovo.dragon.adapter.MenuAdapter;
import com.ralvovo.model.DrawerItem;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.control.UserPrivilege;

import java.util.ArrayList;
import java.util.List;

public abstract class DrawerActivity extends BaseActivity
{
	protected ListView drawerList;

	protected MenuAdapter drawerAdapter;

	protected DrawerLayout drawerLayout;

	/**
	 * The list holds plain Objects, so taps on anything that is not a DrawerItem are ignored and
	 * the drawer stays open.
	 */
	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			if (drawerAdapter.getItem(position) instanceof DrawerItem) {
				drawerLayout.closeDrawer(drawerList);
				onDrawerItemSelected(position, (DrawerItem) drawerAdapter.getItem(position));
			}
		}
	};

	/**
	 * Builds the entries in display order; the int passed to each DrawerItem is what the selection
	 * handler receives with the item.
	 */
	private void buildDrawerItems()
	{
		List<Object> drawerListItems = new ArrayList<>();
		int storeResId = AppBuildType.current.getStoreNameResId();
		boolean isCallCenterSupported = AppBuildType.current.hasFeature(ServiceItem.CALL_CENTER_SERVICE);
		// This entry's last flag is true only when no call-center entry follows; the Amazon Echo
		// entry does the same with Google Assistant.
		drawerListItems.add(new DrawerItem(getString(storeResId), R.drawable.md_webstore_icon, 0, !isCallCenterSupported));
		if (isCallCenterSupported) {
			drawerListItems.add(new DrawerItem(getString(R.string.professional_monitoring), R.drawable.md_call_center_icon, 18, true));
		}
		// Add-a-device appears only when UserPrivilege allows it for this context.
		if(UserPrivilege.getInstance().canAddDevice(this)){
			drawerListItems.add(new DrawerItem(getString(R.string.add_a_device), R.drawable.md_add_device_icon, 17, false));
		}
		drawerListItems.add(new DrawerItem(getString(R.string.set_device), R.drawable.md_devices_icon, 1, true));
		drawerListItems.add(new DrawerItem(getString(R.string.users), R.drawable.md_users_icon, 2, false));
		drawerListItems.add(new DrawerItem(getString(R.string.my_profile), R.drawable.md_myprofile_icon, 5, true));
		drawerListItems.add(new DrawerItem(getString(R.string.history), R.drawable.md_history_icon, 4, false));
		// Notifications is added in both branches; during the tour only the voice control entry is
		// left out.
		if (!ProductTourManager.isTourActive()) {
			drawerListItems.add(new DrawerItem(getString(R.string.notifications), R.drawable.md_notification_icon, 6, true));
			if(AppBuildType.current.hasFeature(ServiceItem.VOICE_CONTROL)) {
				drawerListItems.add(new DrawerItem(getString(R.string.voice_control), R.drawable.md_voicecontrol, 10, false));
			}
		} else {
			drawerListItems.add(new DrawerItem(getString(R.string.notifications), R.drawable.md_notification_icon, 6, true));
		}
		if(AppBuildType.current.hasFeature(ServiceItem.DROPBOX)) {
			drawerListItems.add(new DrawerItem(getString(R.string.dropbox), R.drawable.md_dropbox, 14, false));
		}
		boolean isGoogleAssistantSuppported = AppBuildType.current.hasFeature(ServiceItem.GOOGLE_ASSISTANT);
		if(AppBuildType.current.hasFeature(ServiceItem.AMAZON_ECHO)) {
			drawerListItems.add(new DrawerItem(getString(R.string.amazon_echo), R.drawable.md_echo_icon, 12, !isGoogleAssistantSuppported));
		}
		if(isGoogleAssistantSuppported) {
			drawerListItems.add(new DrawerItem(getString(R.string.google_assistant), R.drawable.md_google_assistant_icon, 15, true));
		}
		drawerListItems.add(new DrawerItem(getString(R.string.rule_trigger_condition), R.drawable.md_trigger_condition, 16, true));
		drawerListItems.add(new DrawerItem(getString(R.string.network_speed_test), R.drawable.side_speedtest, 19, false));
		// Shown only with the NETWORK_LOG feature on a non-production build; its label is a fixed
		// string, not a resource.
		if (AppBuildType.current.hasFeature(ServiceItem.NETWORK_LOG) && !RelengProperties.getInstance().isProduction()) {
			drawerListItems.add(new DrawerItem("NetworkLog", R.drawable.md_about_icon, 9, false));
		}
		drawerListItems.add(new DrawerItem(getString(R.string.device_update), R.drawable.md_device_update_icon, 13, true));

		drawerListItems.add(new DrawerItem(getString(R.string.about), R.drawable.md_about_icon, 8, true));

		// A new adapter is made on each call, so setupDrawer must run afterwards to bind it.
		drawerAdapter = new MenuAdapter(this, drawerListItems);
		drawerAdapter.notifyDataSetChanged();
	}

	private void setupDrawer()
	{
		drawerList = (ListView) findViewById(R.id.left_drawer);
		int drawerBgColor = AppBuildType.Companion.getTitleBarColor(this);
		// Zero means no title bar color is set, and the layout's own background stays.
		if(drawerBgColor != 0) {
			drawerList.setBackgroundColor(drawerBgColor);
		}
		drawerList.setDivider(null);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(itemClickListener);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View panel, float slideOffset) {

			}

			@Override
			public void onDrawerClosed(View view) {
				// Each time the drawer closes, the list scrolls back to the top, so it opens at
				// the first entry.
				drawerList.smoothScrollToPosition(0);
			}

			@Override
			public void onDrawerOpened(View view) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
	}

	protected abstract void onDrawerItemSelected(int position, DrawerItem drawerItem);

	protected void initDrawer()
	{
		findViewById(R.id.opfamily_main_layout);
		buildDrawerItems();
		setupDrawer();
	}

	protected void toggleDrawer()
	{
		// Needs initDrawer to have run, since both fields start null.
		if (!drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.openDrawer(drawerList);
		} else {
			drawerLayout.closeDrawer(drawerList);
		}
	}

	@Override
	public void onBackPressed()
	{
       // Until initDrawer has set both fields, or while finishing, back presses are ignored.
       if (!isFinishing() && drawerLayout != null && drawerList != null) {
		   if (drawerLayout.isDrawerOpen(drawerList)) {
			   drawerLayout.closeDrawer(drawerList);
		   } else
			   super.onBackPressed();
	   }

	}
}
