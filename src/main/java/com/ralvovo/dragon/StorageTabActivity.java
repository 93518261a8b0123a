/*
 * Hosts a five-tab storage screen. The event, search and replay tabs each run an activity, while
 * the home and call tabs have empty content and act as buttons. A pending notification left in the
 * session manager (pendingAction 1 plus an event id and a device uid) is read and reset once, in
 * initTabs on create and in onResume, so the event tab can open on that event. Other screens push
 * new intents into the search and replay tabs through the public methods here. Picking home leaves
 * for OGFamilyAppActivity and finishes; touching call runs a listener instead of switching tabs.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.ralvovo.dragon.event.OGEventActivity;
import com.ralvovo.dragon.event.OGReplayActivity;
import com.ralvovo.dragon.event.OGStorageSearchActivity;
import com.ralvovo.model.PermissionHelper;
import com.ralvovo.wwalarmdragon.R;

public class StorageTabActivity extends TabActivity {

	private TabHost.TabSpec eventTab;
	private TabHost.TabSpec replayTab;
	private TabHost.TabSpec searchTab;

	/**
	 * Empty until the first permission result with request code 5566; after that it holds the
	 * write-storage text and is passed to PermissionHelper for every later result.
	 */
	private String permissionMessage = "";

	/**
	 * Always replaces the event tab's intent, adding only the ids that are non-null, but switches
	 * to the tab only when both ids are present. For example, an event id with a null uid sets
	 * that one extra and leaves the current tab unchanged.
	 */
	private void reloadEventTab(final String gcmeventId, final String gcmopuUid) {
		Intent newIntent = new Intent(this, OGEventActivity.class);
		
		if (gcmeventId != null)
			newIntent.putExtra("gcmeventId", gcmeventId);
		if (gcmopuUid != null)
			newIntent.putExtra("opuUid", gcmopuUid);

		eventTab.setContent(newIntent);
		Log.i("StorageTab", "reloadEventTab gcmeventId=" + gcmeventId
				+ " gcmopuUid=" + gcmopuUid);
		if (gcmeventId == null || gcmopuUid == null)
			return;

		getTabHost().setCurrentTabByTag(eventTab.getTag());
		
	}

	/**
	 * Replaces the search tab's intent, then selects the tab; failures are printed and ignored.
	 */
	public void showSearchResult(Intent intent) {
		try {
			searchTab.setContent(intent);
			getTabHost().setCurrentTabByTag(searchTab.getTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On API 24 and later the change is also forwarded to the child activity in the current
        // tab; on older versions it is not forwarded here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.onConfigurationChanged(newConfig);
            }
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		initTabs();
		
		Log.i("StorageTab", "onCreate()");

		DragonUiHelper.checkPlayServices(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The default message is filled in only once and never overwrites a message already set.
		if (requestCode == 5566 && permissionMessage.isEmpty()) {
			permissionMessage = getString(R.string.need_permission_write_storage);
		}
		PermissionHelper.getInstance().handleResult(this, requestCode, permissions, grantResults, permissionMessage, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read then reset to 0, so a pending action is handled once and a later resume sees
		// nothing.
		int myAction = OGApplication.getInstance().getSessionManager().pendingAction;
		OGApplication.getInstance().getSessionManager().pendingAction = 0;

		// 1: jump to the pending notification event
		if (myAction == 1) {
			String gcmeventId = OGApplication.getInstance().getSessionManager().pendingNotificationEventId;
			String gcmopuUid = OGApplication.getInstance().getSessionManager().pendingNotificationOpuUid;
			Log.i("StorageTab", "onResume() eventid=" + gcmeventId + " opu="
					+ gcmopuUid);
			// Ids are cleared after reading, so a stale notification cannot reopen on the next
			// resume.
			OGApplication.getInstance().getSessionManager().pendingNotificationEventId = null;
			OGApplication.getInstance().getSessionManager().pendingNotificationOpuUid = null;
			reloadEventTab(gcmeventId, gcmopuUid);
		} else {
			Log.i("StorageTab", "onResume() empty");
			reloadEventTab(null, null);
		}
		try {
			// Registers this activity with the session manager on every resume; a failure is
			// printed and the screen stays usable.
			OGApplication.getInstance().getSessionManager().bindActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order in which tabs are added fixes their indexes: event 0, search 1, replay 2, home 3,
	 * call 4. The call-tab touch listener below is tied to index 4, so reordering or adding tabs
	 * changes which tab it affects.
	 */
	private void initTabs() {
		String gcmeventId = null;
		String gcmopuUid = null;
		// Uses the same read-then-reset as onResume, so a notification consumed here is not seen
		// there.
		int myAction = OGApplication.getInstance().getSessionManager().pendingAction;
		OGApplication.getInstance().getSessionManager().pendingAction = 0;
		if (myAction == 1) {
			gcmeventId = OGApplication.getInstance().getSessionManager().pendingNotificationEventId;
			gcmopuUid = OGApplication.getInstance().getSessionManager().pendingNotificationOpuUid;
			OGApplication.getInstance().getSessionManager().pendingNotificationEventId = null;
			OGApplication.getInstance().getSessionManager().pendingNotificationOpuUid = null;
		}

		eventTab = createTabWithExtras("event", R.string.video_gram, R.drawable.tab_event,
				OGEventActivity.class, gcmeventId, gcmopuUid);
		searchTab = createTab("search", R.string.search, R.drawable.tab_search,
				OGStorageSearchActivity.class);
		replayTab = createTab("replay", R.string.replay, R.drawable.tab_replay,
				OGReplayActivity.class);
		createTab("home", R.string.home, R.drawable.tab_home,
				null);
		createTab("call", R.string.call, R.drawable.tab_bar_call_btn, null);
		

		// On ACTION_UP this runs the call listener, clears the icon's selected and pressed state,
		// and consumes the event so the call tab is not selected; other actions return false and
		// pass through.
		getTabWidget().getChildAt(4).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					View.OnClickListener listener = DragonUiHelper.createCallTabListener(StorageTabActivity.this, v);
					listener.onClick(v);
					ImageView icon = (ImageView) getTabHost().getTabWidget().getChildTabViewAt(4).findViewById(R.id.icon);
					icon.setSelected(false);
					icon.setPressed(false);
					return true;
				}
				return false;
			}
		});
		getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Tab ids carry the "storage_tab_" prefix, hence the substring test. The new task
				// is cleared before OGFamilyAppActivity starts, and this screen then finishes.
				if ( tabId.contains("home") ) {
					Intent intent = new Intent(StorageTabActivity.this, OGFamilyAppActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					StorageTabActivity.this.finish();
				}
			}
		});
	}

	public void showReplayIntent(Intent intent) {
		try {

			replayTab.setContent(intent);
			getTabHost().setCurrentTabByTag(replayTab.getTag());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the replay tab to a bare replay intent with null "event" and "from" extras and
	 * CLEAR_TOP, without switching to it.
	 */
	public void prepareReplayTab() {
		Intent intent = new Intent();
		intent.setClass(this, OGReplayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("event", (Parcelable) null);
		intent.putExtra("from", (String) null);
		replayTab.setContent(intent);
	}

	/**
	 * Expects a bare name such as "replay" and adds the same prefix that createTab uses.
	 */
	public void selectTab(final String tabId) {
		
		final String tag = "storage_tab_" + tabId;

		getTabHost().setCurrentTabByTag(tag);
	}

	/**
	 * Adds one tab whose indicator is the inflated tab_indicator layout showing only the icon. A
	 * null class gives an empty View as content, which is how the home and call tabs act as
	 * buttons.
	 */
	private TabHost.TabSpec createTab(final String tag, final int labelId,
			final int imageId, final Class<?> cls) {
		final TabHost tabHost = getTabHost();
		Intent intent = null;

		if (cls != null) {
			intent = new Intent(this, cls);
		}

		final TabHost.TabSpec spec = tabHost.newTabSpec("storage_tab_" + tag);

		final LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflated against the tab widget for layout params but not attached; addTab attaches it.
		final View tabIndicator = mInflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		final ImageView icon = (ImageView) tabIndicator
				.findViewById(R.id.icon);
		icon.setImageResource(imageId);
		spec.setIndicator(tabIndicator);
		if (intent != null) {
			spec.setContent(intent);
		} else {
			spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(final String tag) {
					return new View(StorageTabActivity.this);
				}
			});
		}
		tabHost.addTab(spec);
		return spec;
	}
	
	/**
	 * Same as createTab, but the intent also carries whichever of the event id and device uid are
	 * non-null.
	 */
	private TabHost.TabSpec createTabWithExtras(final String tag, 
			final int labelId,
			final int imageId, final Class<?> cls, final String gcmEventId, final String gcmOpuUid) {
		final TabHost tabHost = getTabHost();
		Intent intent = null;

		if (cls != null) {
			intent = new Intent(this, cls);
			if (gcmEventId != null)
				intent.putExtra("gcmeventId", gcmEventId);
			if (gcmOpuUid != null) {
				intent.putExtra("opuUid", gcmOpuUid);
			}
		}

		final TabHost.TabSpec spec = tabHost.newTabSpec("storage_tab_" + tag);

		final LayoutInflater mInflater = LayoutInflater.from(this);
		final View tabIndicator = mInflater.inflate(R.layout.tab_indicator,
				getTabWidget(), false);
		final ImageView icon = (ImageView) tabIndicator
				.findViewById(R.id.icon);
		icon.setImageResource(imageId);
		spec.setIndicator(tabIndicator);
		if (intent != null) {
			spec.setContent(intent);
		} else {
			spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(final String tag) {
					return new View(StorageTabActivity.this);
				}
			});
		}
		tabHost.addTab(spec);
		return spec;
	}

}
