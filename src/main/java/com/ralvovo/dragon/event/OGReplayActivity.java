/*
 * Shows replays for the selected device in a swipeable ViewPager with a circle page indicator.
 * When there is nothing to play, it shows the details of the opened event or a no-replay message
 * instead. The activity runs inside a StorageTabActivity tab. In onResume it registers as an
 * Observer with the file media manager, EventManager and DeviceManager, and adds replayListener to
 * MessageSender; onPause undoes all of that. Incoming packets and decoders go to the
 * ReplayPagerAdapter, and a SNAPSHOT_LIST packet rebuilds the camera pages through messageHandler.
 * currentPosition and savedPosition carry the shown page across pause, stop and resume.
 */
package com.ralvovo.dragon.event;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.ReplayPagerAdapter;
import com.ralvovo.dragon.adapter.arm.SimplePageChangeListener;
import com.ralvovo.dragon.media.StreamingAudioTrack;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.OpuEvent;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import app.control.MessageSender;
import app.control.DeviceManager;
import app.control.ApiClient;
import app.control.ResultListener;
import app.control.AppSession;
import app.control.EventManager;
import app.filemedia.AckReceiver;
import app.decoder.BaseDecoder;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OGReplayActivity extends BaseActivity implements Observer {

	private final static String TAG = OGReplayActivity.class.getSimpleName();
	private static BoxLogger logger = BoxLogger.getInstance(TAG, Log.DEBUG);

	/**
	 * Key under which replayListener is added to MessageSender in onResume; onPause removes the
	 * listener with the same key.
	 */
	public static String connectionListenerKey = "REPLAY_CONNECTION_LISTENER";

	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private ReplayPagerAdapter adapter;
	/**
	 * Page now shown. onPause copies it to savedPosition and resets it to 0. onStop, or
	 * refreshReplayView for an external adapter, restores it.
	 */
	private int currentPosition = 0;
	private int savedPosition = 0;
	private View actionBarUnderline;
	private ArrayList<Device> events;
	private Device selectedEvent;
	private OpuDevice event;
	private TextView eventInfoView;

	private ActionBar actionBar;
	private String fromSource;

	private TextView noReplayView;

	/**
	 * Callbacks that touch views or the adapter post their work with runOnUiThread, since Android
	 * views may only be changed on the main thread.
	 */
	private ResultListener replayListener = new ResultListener() {

		@Override
		public void onMediaError(String name, String value) {
		}

		@Override
		public void onMediaLinkChanged(String name, int value) {
			// In production builds link-change codes are ignored. Otherwise the code is turned
			// into text by AckReceiver.getMessage and shown as a short toast.
			if(RelengProperties.getInstance().isProduction()){
				return;
			}
			final int errorcode = value;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DragonUiHelper.showShortToast(OGReplayActivity.this, AckReceiver.getMessage(errorcode),
							false);
				}
			});

		}

		@Override
		public void onNamedPair(String name, String value) {
		}

		@Override
		public void onLoggedIn() {
		}

		@Override
		public void onKeepAliveRoundTrip(long value) {
			// The value is passed to the adapter as the play time for its progress indicator. The
			// null check covers callbacks that arrive before refreshReplayView has created the
			// adapter.
			final long playTime = value;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(adapter != null)
						adapter.updateIndicator(playTime);
				}
			});
		}

		@Override
		public void onConnectionError(int value) {
		}
	};

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the activity, so
	 * both messages run on the main thread. 0 only redraws the pages; 1 switches from the fallback
	 * texts back to the pager and refills it with one camera per snapshot.
	 */
	private final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.redrawPages();
				break;
			case 1: // UPDATE_ADAPTER
				if (adapter == null)
					break;
				eventInfoView.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				setIndicatorVisible(View.VISIBLE);
				noReplayView.setVisibility(View.GONE);
				adapter.updateCameras(buildSnapshotCameras());
				adapter.redrawPages();
				// The indicator is moved back to currentPosition after the redraw and then
				// invalidated so it repaints.
				pageIndicator.setCurrentItem(currentPosition);
				pageIndicator.invalidate();
				break;
			}
		}
	};

	/**
	 * Builds a camera entry for every snapshot; a camera that cannot be copied
	 * gets a bare entry filled from the snapshot.
	 */
	private ArrayList<IpcamInfo> buildSnapshotCameras() {
		ArrayList<IpcamInfo> ipcams = new ArrayList<IpcamInfo>();

		List<OpuEvent> snapshots = EventManager.getInstance().getSnapshots();
		OpuEvent snapshot;
		for (Iterator<OpuEvent> iterator = snapshots.iterator(); iterator
				.hasNext();) {
			snapshot = iterator.next();
			// A null lookup makes clone throw, and the catch builds the entry from the snapshot
			// fields alone, so each snapshot still yields one entry, in list order.
			IpcamInfo ipcam = DeviceManager.getInstance()
					.findIpcamByUid(snapshot.getIpcamId());

			IpcamInfo result;
			try {
				result = (IpcamInfo) ipcam.clone();
				result.setEventId(snapshot.getEventId());
				result.setDisplayName(snapshot.getIpcamName());
			} catch (Exception e) {
				result = new IpcamInfo();
				result.setEventId(snapshot.getEventId());
				result.setOpuId(snapshot.getOpuId());
				result.setIpcamId(snapshot.getIpcamId());
				result.setDisplayName(snapshot.getIpcamName());
			}
			ipcams.add(result);
		}

		return ipcams;
	}

	/**
	 * Drops devices whose address is "0". iterator.remove is used because calling events.remove
	 * inside the loop would throw ConcurrentModificationException.
	 */
	private void removeDisabledEvents() {

		if (events != null && !events.isEmpty()) {
			for (Iterator<Device> iterator = events.iterator(); iterator.hasNext();) {
				if (iterator.next().getAddress().equals("0")) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The extras are removed after reading, so a later resume on the same intent sees null for
	 * both and does not open or report the event a second time.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		event = (OpuDevice) intent.getSerializableExtra("event");
		fromSource = intent.getStringExtra("from");
		intent.removeExtra("event");
		intent.removeExtra("from");
	}

	/**
	 * Hides the tab bar in landscape and shows it in portrait.
	 */
	private void updateTabBarVisibility() {
		// getParent is cast to StorageTabActivity, so the activity must be hosted in that tab
		// container. Any orientation other than portrait or landscape leaves the tab bar
		// unchanged.
		TabWidget tabBar = ((StorageTabActivity) this.getParent()).getTabWidget();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabBar.setVisibility(View.GONE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tabBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the screen. First it takes the device at AppSession.selectedPage from the filtered
	 * list, minus those with address "0". On first use it creates the adapter; later it resets the
	 * adapter unless the adapter is flagged external, in which case it keeps it and restores
	 * savedPosition. Then it picks pager or fallback text, and it always ends by clearing the
	 * external flag.
	 */
	private void refreshReplayView() {
        readIntentExtras();
        events = DeviceManager.getInstance().getFilteredOpus();
        removeDisabledEvents();
        if (adapter == null) {
            if (events != null && events.size() > 0) {
                // AppSession.selectedPage must be an index within the filtered list after
                // removals; a larger value throws IndexOutOfBoundsException.
                selectedEvent = events.get(AppSession.selectedPage);
                adapter = new ReplayPagerAdapter(OGReplayActivity.this, selectedEvent.getEntries(), selectedEvent, viewPager, fromSource, event);
            } else {
                adapter = new ReplayPagerAdapter(OGReplayActivity.this, null, null, viewPager, fromSource, event);
            }
            viewPager.setAdapter(adapter);
        } else if (!adapter.isExternal()) {
            if (events != null && events.size() > 0) {
                selectedEvent = events.get(AppSession.selectedPage);
                adapter.resetAdapter(selectedEvent.getEntries(), selectedEvent, viewPager, fromSource, event);
            } else {
                adapter.resetAdapter(null, null, viewPager, fromSource, event);
            }
            adapter.onResume();
            viewPager.setAdapter(adapter);
        }

        // The indicator is rebound on every refresh because setAdapter may be called again above.
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new PageChangeListener());
        pageIndicator.setOrientation(LinearLayout.HORIZONTAL);

        if(selectedEvent != null)
            actionBar.setTitle(selectedEvent.getFirmware());

        // An opened event is reported only when the screen was reached from an event item that
        // carried the event extra and a device is selected.
        if(fromSource != null && fromSource.equals("event item") && event != null && selectedEvent != null){
            ApiClient.getInstance().reportEvent(selectedEvent.getAddress(), event.getUid());
        }

        // Short-circuit order means getEntries is only reached when events has elements. A device
        // with no entries falls into the fallback branch just like an empty list.
        if (events == null || events.isEmpty() || selectedEvent.getEntries().isEmpty()) {
            // Only an opening from an event item with its event extra gets the detail text. For
            // example, a fresh resume after the extras were removed shows only the no-replay
            // message.
            if("event item".equals(fromSource) && event != null){
                eventInfoView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                setIndicatorVisible(View.GONE);
                noReplayView.setVisibility(View.VISIBLE);
                setActionBarVisible(true);
                showEventInfo(event);
            }
            else{
                eventInfoView.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                setIndicatorVisible(View.GONE);
                setActionBarVisible(true);
                noReplayView.setVisibility(View.VISIBLE);
            }
		} else {
            eventInfoView.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
			setIndicatorVisible(View.VISIBLE);

			noReplayView.setVisibility(View.GONE);

			setActionBarVisible(true);

			// An external adapter was kept as it was, so the page from before onPause is restored
			// instead of the 0 that onPause left.
			if (adapter.isExternal()) {
				currentPosition = savedPosition;
			}
			setCurrentPage(currentPosition);
		}
		adapter.clearExternalFlag();
	}

	/**
	 * Passing true shows the bar only in portrait and hides it in landscape; passing false hides
	 * it in every orientation.
	 */
	private void setActionBarVisible(boolean visible) {
		if (visible) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				actionBar.setVisibility(View.VISIBLE);
				actionBarUnderline.setVisibility(View.VISIBLE);
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				actionBar.setVisibility(View.GONE);
				actionBarUnderline.setVisibility(View.GONE);
			}
		} else {
			actionBar.setVisibility(View.GONE);
			actionBarUnderline.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the adapter, currentPosition and the indicator on the same page, then asks the adapter
	 * to schedule the event update for that page.
	 */
	private void setCurrentPage(int position) {
		if (adapter != null) {
			adapter.setSelectedPage(position);
		}
		currentPosition = position;
		pageIndicator.setCurrentItem(position);
		adapter.scheduleEventUpdate(position);
	}

	/**
	 * The value only applies in portrait; landscape always hides the indicator.
	 */
	private void setIndicatorVisible(int value) {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pageIndicator.setVisibility(View.GONE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			pageIndicator.setVisibility(value);
		}
	}

	/**
	 * Restores the tab bar first, since landscape may have hidden it. A search.reload.bundle extra
	 * means the screen was opened from search results: the bundle is handed back to
	 * OGStorageSearchActivity with CLEAR_TOP. Otherwise the "event" tab is selected.
	 */
	public void navigateBack() {
		StorageTabActivity parentActivity = (StorageTabActivity) this.getParent();
		if (parentActivity == null) {
			Log.e(TAG, "Cannot get parent Activity.");
			return;
		}
		TabWidget tabBar = parentActivity.getTabWidget();
		if (tabBar.getVisibility() != View.VISIBLE)
			tabBar.setVisibility(View.VISIBLE);

		Bundle bundle = getIntent().getBundleExtra("search.reload.bundle");

		if (bundle != null) {
			Intent intent = new Intent();
			intent.setClass(this, OGStorageSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("search.reload.bundle", bundle);
			parentActivity.showSearchResult(intent);
		} else {
			parentActivity.selectTab("event");
		}
	}

	@Override
	public void onBackPressed() {
		navigateBack();
	}

	/**
	 * The current page is reloaded for the new size. The orientation rules for tab bar, action bar
	 * and indicator are then applied again, because each depends on the current orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adapter != null) {
			adapter.reloadCurrentPage();
		}

		updateTabBarVisibility();
		setActionBarVisible(true);
		setIndicatorVisible(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, " onCreate()");

		setContentView(R.layout.replay_video);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.replay));
		actionBarUnderline = findViewById(R.id.action_bar_underline);
        actionBar.addItemOfType(ActionItem.ActionType.VideoShare, R.id.action_bar_video_share);
        actionBar.setOnActionBarListener(new ActionBarListener());

		eventInfoView = (TextView) findViewById(R.id.tv_event_info);
		viewPager = (ViewPager) findViewById(R.id.controlsPager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.controlsPageIndicator);
		noReplayView = (TextView) findViewById(R.id.no_replay_file);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ViewUtils.isNonEmpty(adapter)) {
			adapter.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (ValueChecks.isNonEmptyValue(adapter)) {
			adapter.logDebug("onKeyUp:" + KeyEvent.keyCodeToString(keyCode));
		}
		// Back is never passed to super on key down; navigation happens in onKeyUp. The key counts
		// as handled only while the no-replay text is hidden.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return noReplayView.getVisibility() != View.VISIBLE;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (ValueChecks.isNonEmptyValue(adapter)) {
			adapter.logDebug("onKeyUp:" + KeyEvent.keyCodeToString(keyCode));
			StreamingAudioTrack audioPlayer = adapter.getAudioPlayer();
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioManager != null) {
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				switch (keyCode) {

				case KeyEvent.KEYCODE_VOLUME_UP: {
					if (ValueChecks.isNonEmptyValue(audioPlayer)) {
						audioPlayer.applyVolume(currentVolume);
					}
					return true;
				}
				case KeyEvent.KEYCODE_VOLUME_DOWN: {
					if (ValueChecks.isNonEmptyValue(audioPlayer)) {
						audioPlayer.applyVolume(currentVolume);
					}
					return true;
				}
				case KeyEvent.KEYCODE_BACK: {

					this.onBackPressed();
					return super.onKeyUp(keyCode, event);
				}
				default:
					return super.onKeyUp(keyCode, event);
				}
			}
			else {

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					this.onBackPressed();
					return super.onKeyUp(keyCode, event);
				} else {
					return super.onKeyUp(keyCode, event);
				}
			}

		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
        super.onPause();
        if(ViewUtils.isNonEmpty(adapter)){
            adapter.onPause();
        }
        savedPosition = currentPosition;
        currentPosition = 0;
        MessageSender connector = MessageSender.getInstance();
        connector.getFileMediaManager().deleteObserver(this);
        connector.removeListener(connectionListenerKey);
        EventManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
    }

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, " onResume()");
		try {
			MessageSender connector = MessageSender.getInstance();
			connector.getFileMediaManager().addObserver(this);
			connector.addListener(connectionListenerKey, replayListener);
			EventManager.getInstance().addObserver(this);
            DeviceManager.getInstance().addObserver(this);
            OGApplication.getInstance().getSessionManager().viewOnResume(getApplicationContext());
			updateTabBarVisibility();
			if (AppSession.isLoggedIn()) {
				refreshReplayView();
			} else {
				isResumed = true;
			}

		} catch (Exception e) {
			logger.logException(e, "onResume");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(adapter != null){
			adapter.onStop();
		}
		// Undoes the reset to 0 made in onPause.
		currentPosition = savedPosition;
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			if (data instanceof Packet) {
				Packet pkt = (Packet) data;
				switch (pkt.getGroupName()) {
				case "START_FILE_MEDIA_ACK":
				case "FILE_INDEX":
				case "VIEW_SNAPSHOT_ACK":
				case "OPU_EVENT_LIST":
					if (adapter != null) {
						adapter.onObservedUpdate(observable, data);
					}
					break;
				case "SERVICE_POLICY":
					// Forwarded only once after a resume that found the user not logged in.
					// Clearing isResumed makes later SERVICE_POLICY packets be ignored.
					if (isResumed && adapter != null) {
						isResumed = false;
						adapter.onObservedUpdate(observable, data);
					}
					break;
				case "SNAPSHOT_LIST":
					// An empty DUID skips the rebuild. Otherwise message 1 is posted with no
					// delay, so the camera rebuild runs on the handler's thread rather than on the
					// thread that notified.
					final String duidStr = pkt.lookupValue("DUID");
					if(duidStr.isEmpty()){
						break;
					}
					Log.e(TAG, "UPDATE_ADAPTER");
					messageHandler.sendEmptyMessageDelayed(1, 0);

					break;
				case "EVENT_SENSOR_LOCATION":
					if (adapter != null) {
						adapter.onObservedUpdate(observable, data);
					}
					break;
				}
			} else if (data instanceof BaseDecoder) {
				final BaseDecoder decoder = (BaseDecoder) data;
				if (ViewUtils.isNonEmpty(decoder) && ViewUtils.isNonEmpty(adapter)) {

					// The decoder's debug flag marks it for audio and its warn flag for video;
					// when both are set, only the audio path is taken.
					if (decoder.isDebugEnabled()) {
						adapter.setAudioDecoder(decoder);
					} else if (decoder.isWarnEnabled()) {
						adapter.setVideoDecoder(decoder);
					}
					Log.d(TAG, "decoder arrived " + decoder.getUid());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Swiping through the indicator goes through setCurrentPage, so the adapter and
     * currentPosition follow the shown page.
     */
    class PageChangeListener extends SimplePageChangeListener {

        @Override
        public void onPageSelected(int position) {
            setCurrentPage(position);
        }

    }

    class ActionBarListener implements ActionBar.OnActionBarListener {

        @Override
        public void onActionBarItemClick(int itemId) {
            // Id -1 is the bar's back item. Other items are matched by the view id given to
            // addItemOfType in onCreate, so share triggers the adapter's first action.
            if (itemId == -1) {
                navigateBack();
            } else {
                ActionItem item = actionBar.getItem(itemId);
                switch (item.getPosition()) {
                case R.id.action_bar_video_share:
                	if(adapter != null)
                		adapter.clickFirstActionItem();
                	break;
                default:
                    Log.e(TAG, "Error actionbar itemId:" + item.getPosition() + " !");
                    break;

                }
            }
        }

    }

	/**
	 * Joins the label strings for the event's serial with commas and no spaces. For example, two
	 * labels give "A,B"; no labels give an empty string.
	 */
	private String getTriggerTypesText(OpuDevice event) {
		ArrayList<Integer> triggerTypes = DragonUiHelper.getAlertTypeLabels(event.getSerial());
		StringBuilder typesText = new StringBuilder();
		for (Integer typeLabel : triggerTypes) {
			if(typesText.length() > 0){
				typesText.append(",");
			}
			typesText.append(getString(typeLabel));
		}
		return typesText.toString();
	}


	/**
	 * Builds four lines: address, triggering device label, trigger types and event id. Only the
	 * last line has no trailing newline.
	 */
	private void showEventInfo(OpuDevice event){
		String triggerTypesValue = getTriggerTypesText(event);
		String addressValue = event.getAddress()+"\n";
		String triggeredSourceValue = addressValue + getString(R.string.trig_device) + ": " + event.getLabel() + "\n";
		String triggeredTypeValue = triggeredSourceValue + getString(R.string.trig_type) + ": " + triggerTypesValue + "\n";
		String eventIdValue = triggeredTypeValue + getString(R.string.event_id) + ": " + event.getUid();
		eventInfoView.setText(eventIdValue);
	}

}
