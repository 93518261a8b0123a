/*
 * Runs the home screen: a header pager with one page per OPU from DeviceManager's filtered list, a
 * grid of feature tiles that open other screens, and a drawer menu. On resume it registers as an
 * Observer of EventManager and DeviceManager, and update() turns incoming packets into refresh
 * messages that the static ActivityHandler applies on the thread that created it. onPause
 * unregisters and saves the pager position in AppSession.selectedPage. Push-notification launches
 * are decoded by handleNotificationIntent into a numeric code in the session manager's
 * pendingCount, which handleLaunchIntent later maps to a target screen, deferring that work until
 * an IPDLIST packet when no user is logged in at resume.
 */
package com.ralvovo.dragon;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.VoiceControl.OGVoiceControlActivity;
import com.ralvovo.dragon.account.OGMyProfileActivity;
import com.ralvovo.dragon.account.OGUsersActivity;
import com.ralvovo.dragon.activitytracker.OGActivityTrackerActivity;
import com.ralvovo.dragon.adapter.HomeOpuPagerAdapter;
import com.ralvovo.dragon.adapter.WaterfallGridAdapter;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.automation.OGAutomationActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.OGDropboxActivity;
import com.ralvovo.dragon.device.sensorcontrol.SensorControlRecordStore;
import com.ralvovo.dragon.dispenser.OGHealthActivity;
import com.ralvovo.dragon.historylog.OGHistoryLogActivity;
import com.ralvovo.dragon.innovateCda.InnovateCdaActivity;
import com.ralvovo.dragon.instavideo.OGInstaVideoActivity;
import com.ralvovo.dragon.integration.echo.EchoActivity;
import com.ralvovo.dragon.integration.google.GoogleAssistantActivity;
import com.ralvovo.dragon.locator.OGLRGLocatorActivity;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.dragon.media.VideoGridFragment;
import com.ralvovo.dragon.meeting.OGMeetingActivity;
import com.ralvovo.dragon.notification.OGNotificationActivity;
import com.ralvovo.dragon.rules.view.RuleListActivity;
import com.ralvovo.dragon.scene.SceneActivity;
import com.ralvovo.dragon.temperature.OGTemperatureActivity;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.ui.OpuSelectionDialogFragment;
import com.ralvovo.dragon.ui.WaterfallGridView;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.DrawerItem;
import com.ralvovo.model.Device;
import com.ralvovo.model.GridItem;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.ActivationManager;
import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.control.EventManager;
import app.control.ManagementCommandSender;
import app.control.ServerConnector;
import app.push.PushManager;
import app.proto.field.KeyValueCollection;
import app.proto.packet.Packet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class OGFamilyAppActivity extends DrawerActivity implements Observer, WaterfallGridAdapter.ItemClickListener {

	private static final String TAG = OGFamilyAppActivity.class.getSimpleName();
	private static BoxLogger logger = BoxLogger.getInstance(TAG, 3);

	private WaterfallGridView mGridView;
	private WaterfallGridAdapter mGridAdapter;

	/**
	 * True only between onResume and onPause; refreshPager, postRefresh and updateAccessButton do
	 * nothing while it is false, so updates that arrive in the background are dropped, not queued.
	 */
	private boolean mIsVisible = false;
	/**
	 * Per-instance flag so the announcement callback opens the dialog at most once per activity,
	 * even though showAnnouncementIfNeeded runs on every logged-in resume and again on a deferred
	 * IPDLIST.
	 */
	private boolean mIsAnnouncementAlreadyShown = false;
	
	private ImageButton publicAccessButton;

	private RelativeLayout opuHeader;
	private RelativeLayout opuHeaderCover;
	private RelativeLayout header;
	private View mHomeHeader;
	ViewPager mViewPager;
	CirclePageIndicator mPageIndicator;
	HomeOpuPagerAdapter mPagerAdapter;

	/**
	 * -1 marks a dimension not yet read; the first call to getScreenHeight or getScreenWidth fills
	 * both fields, and the values are then kept for the life of this instance.
	 */
	private int mScreenHeight = -1;
	private int mScreenWidth = -1;

	/**
	 * Static, so it outlives any one activity; onCreate either creates it or rebinds its weak
	 * reference to the new instance, and a message sent by an older instance is handled by
	 * whichever activity it points to when it runs.
	 */
	private static ActivityHandler mHanlder;

	private ImageView headerImage;
	private ImageView footerImage;
	/**
	 * Zero until layoutHeaderViews computes the grid area; that method only lays out while
	 * ViewUtils.isNonEmpty reports this value as empty.
	 */
	private int mGridHeight;

	/**
	 * Registers this instance with BoxLogger at construction, before any lifecycle callback runs.
	 */
	public OGFamilyAppActivity() {
		BoxLogger.setContext(this);
	}

	private void openHistoryLog() {
		startActivity(new Intent(this, OGHistoryLogActivity.class));
	}

	private void openInstaVideo() {
		startActivity(new Intent(this, OGInstaVideoActivity.class));
	}

	private void openMeeting() {
		startActivity(new Intent(this, OGMeetingActivity.class));
	}

	private void openFlipMultiVideo() {
		// retryCount is a session-wide value that each entry point sets before opening its screen:
		// 0 here, 1 for the storage tab, 2 for automation and 3 for arm. Nothing in this class
		// resets it on return.
		OGApplication.getInstance().getSessionManager().retryCount = 0;
		startActivity(new Intent(this, OGFlipMultiVideoActivity.class));
	}

	private void openMyProfile() {
		// The profile is requested before the screen opens; request code 1000 is matched in
		// onActivityResult, where RESULT_OK sends the user back to login.
		ManagementCommandSender.getInstance().requestProfile();
		startActivityForResult(new Intent(this, OGMyProfileActivity.class), 1000);
	}

	private void openNetworkLog() {
		startActivity(new Intent(this, OGNetworkLogActivity.class));
	}

	private void openNewReleaseIntro() {
		startActivity(new Intent(this, OGNewReleaseIntro.class));
	}

	private void openNotifications() {
		startActivity(new Intent(this, OGNotificationActivity.class));
	}
	
	private void openRuleList() {
		startActivity(new Intent(this, RuleListActivity.class));
	}
	
	private void openAutomation() {
		OGApplication.getInstance().getSessionManager().retryCount = 2;
		startActivity(new Intent(this, OGAutomationActivity.class));
	}
	
	private void openInnovateCda() {
		startActivity(new Intent(this, InnovateCdaActivity.class));
	}
	
	private void openStorageTab() {
		OGApplication.getInstance().getSessionManager().retryCount = 1;
		startActivity(new Intent(this, StorageTabActivity.class));
	}
	
	private void showInfoDialog() {
		// A true result from guardCloudSync stops here, so the OPU selection dialog never opens in
		// that case.
		if (ProductTourManager.guardCloudSync(this)) return;
		OpuSelectionDialogFragment dialog = OpuSelectionDialogFragment.Companion.newInstance(DeviceManager.getInstance().getFilteredOpus());
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	private void openDefaultCamera() {
		// With exactly one camera across all filtered OPUs, that camera opens directly; with zero
		// or several, the multi-video screen opens instead.
		IpcamInfo camera = getSingleCamera();
		if (camera != null) {
			startVideoForCamera(camera);
		} else {
			openFlipMultiVideo();
		}
	}
	
	private void openUsers() {
		startActivity(new Intent(this, OGUsersActivity.class));
	}

	private void openVoiceControl() {
		startActivity(new Intent(this, OGVoiceControlActivity.class));
	}

	/**
	 * The OPU on the currently selected pager page supplies the address; any failure, such as
	 * selectedPage past the end of the list, falls back to the address "0".
	 */
	private void callSelectedOpu() {
		try{
			Device opu = DeviceManager.getInstance().getFilteredOpus().get(AppSession.selectedPage);
			String address = opu.getAddress();
			DragonUiHelper.showPromoteStoreLink(this, address);
		}catch (Exception e) {
			DragonUiHelper.showPromoteStoreLink(this,"0");
		}
	}
	
	/**
	 * Sizes the brand header, the grid and the OPU header from resource fractions. It runs from
	 * onCreateView, which fires for every inflated view, so the guard lets it act only while
	 * mGridHeight is still empty and after the header has a measured height. The brand header
	 * takes contentHeight times home_brand_height; the remainder is split between the grid and the
	 * OPU header.
	 */
	private void layoutHeaderViews() {
		if (!ViewUtils.isNonEmpty(mGridHeight) && ViewUtils.isNonEmpty(header) && ViewUtils.isNonEmpty(header.getMeasuredHeight())) {
			int contentHeight = ViewUtils.getContentHeight(this);
			
			float iconPercent = ViewUtils.getResourceFloat(this, R.dimen.home_brand_height);
			int headerHeight = (int) (contentHeight * iconPercent);
			mGridHeight = contentHeight - headerHeight;
			
			float opuHeaderPercent = ViewUtils.getResourceFloat(this, R.dimen.home_header_height);
			int opuHeaderHeight = (int)(getScreenHeight() * opuHeaderPercent) ;
			
			int gridHeight = mGridHeight;
			// Grid height is rounded down to a multiple of three rows
			int gridItemHeight = (gridHeight - opuHeaderHeight) / 3 * 3;
			// Example: contentHeight 1600 at 0.2 gives headerHeight 320 and mGridHeight 1280;
			// screen height 1800 at 0.25 gives opuHeaderHeight 450; (1280 - 450) / 3 * 3 = 828 for
			// the grid, and the OPU header and its cover get 1280 - 828 = 452, absorbing the
			// two-pixel remainder.
			ViewUtils.applyLayoutParams(mGridView, ViewUtils.getScreenWidth(this), gridItemHeight, 0, 0, 0, 0);
			ViewUtils.applyLayoutParams(opuHeader, ViewUtils.getScreenWidth(this), gridHeight - gridItemHeight, 0, 0, 0, 0);
			ViewUtils.applyLayoutParams(opuHeaderCover, ViewUtils.getScreenWidth(this), gridHeight - gridItemHeight, 0, 0, 0, 0);
			ViewUtils.applyLayoutParams(header, ViewUtils.getScreenWidth(this), headerHeight, 0, 0, 0, 0);
			
			// The sidebar toggle is made square, its side a fraction of the screen width; e.g.
			// 1080 pixels at 0.1 gives 108 by 108.
			int btnWidth = getScreenWidth();
			float btnPercent = ViewUtils.getResourceFloat(this, R.dimen.home_brand_menu_height);
			int btnHeight = (int) (btnWidth * btnPercent);
			
			View v = header.findViewById(R.id.sidebar_toggle_button);
			v.getLayoutParams().width = v.getLayoutParams().height = btnHeight;
		}	
	}
	
	private void refreshTiles() {
		// Clearing first matters: buildTiles returns the full list, so adding without clearing
		// would duplicate every tile.
		mGridAdapter.clear();
		ArrayList<GridItem> items = buildTiles();
		mGridAdapter.addAll(items);
		mGridAdapter.notifyDataSetChanged();
	}
	
	private void restorePlanSubscriptions() {
		try {
			ArrayList<Device> opus = DeviceManager.getInstance().getOpuList();
			for (Device opu : opus) {
				// Only SensorInfo entries are considered; other sensor objects leave isPillTracker
				// false and are skipped. For each pill-tracker sensor the schedule is requested
				// for that sensor, and the OPU-wide pill status is requested once per such sensor,
				// so an OPU with two pill trackers asks for it twice.
				for (Object obj : opu.getSensors()) {
					boolean isPillTracker = false;
					String sensorId = "";
					if (obj instanceof SensorInfo) {
						sensorId = ((SensorInfo) obj).getSensorUid();
						isPillTracker = ((SensorInfo) obj).isPillTracker();
					}
					if (isPillTracker) {
						DeviceCommandSender.getInstance().getCtrlSchedule(opu.getAddress(), sensorId);
						DeviceCommandSender.getInstance().getPillTakenStatus(opu.getAddress());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The decorative header and footer images exist only for the non-generic style; onCreate's
	 * scroll listener and onResume's visibility setup both depend on this check.
	 */
	private boolean shouldShowHeaderFooter() {
		return !AppBuildType.SignUpConfig.isGenericStyle();
	}
	
	private void showTourWelcome() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
		AlertDialog dialog = DragonUiHelper.createAlertDialog(this, -1, R.string.tour_welcome, R.string.ok, listener);
		dialog.show();
	}
	
	/**
	 * Returns false, keeping this screen, when the launch came from a notification, after first
	 * clearing the "signout" preference. Otherwise, if the launch intent marks the task as brought
	 * to front, it finishes this instance and returns true. handleNotificationIntent runs first in
	 * every case, so notifications are cleared and pendingCount is reset even when the activity
	 * then finishes.
	 */
	private boolean skipEntryIfNecessary() {
		
		boolean fromNotification = handleNotificationIntent();
		
		if (fromNotification) {
			Log.i(TAG, "FamilyAct::skipEntryActivityIfNecessary() from notification");
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("signout", false);
			editor.apply();

			return false;
		}

		
		boolean gotoNext = isBroughtToFront();
		if (gotoNext) {
			Log.i(TAG, "FamilyAct::skipEntryActivityIfNecessary() isBroughtToFront and finish current Login instance");
			finish();
			return true;
		}
		
		return false;
	}

	private void showAnnouncementIfNeeded() {
		// Nothing is fetched while the product tour is active.
		if (ProductTourManager.isTourActive()) {
			return;
		}
		try {
			AppSession.CompletionListener callback = new AppSession.CompletionListener() {
				@Override
				public void onComplete() {
					// The dialog opens only when announcementResult is not 3, at least one
					// announcement exists and this instance hasn't shown it; the flag is set after
					// the call so later callbacks skip it.
					if (OGApplication.getInstance().getSessionManager().announcementResult != 3 && OGApplication.getInstance().getSessionManager().announcementCount > 0 && !mIsAnnouncementAlreadyShown) {
						showAnnouncementDialog(OGFamilyAppActivity.this);
						mIsAnnouncementAlreadyShown = true;
					}
				}
			};
			OGApplication.getInstance().getSessionManager().fetchAnnouncement(this, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onPostResume; an exception from the pager refresh also skips the access-button
	 * update.
	 */
	private void refreshAll() {
		try {
			refreshPager(true);
			updateAccessButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateAccessButton() {
		if (!mIsVisible) return;
		// Outside the tour the button is hidden; during the tour it is shown, signs out when
		// tapped, and the tiles are rebuilt so the tour rules in buildTiles take effect.
		boolean inTour = ProductTourManager.isTourActive();
		publicAccessButton.setVisibility(inTour ? View.VISIBLE : View.GONE);
		publicAccessButton.setOnClickListener(view -> signOut());
		if (inTour) {
			refreshTiles();
		}
	}
	
	/**
	 * Chooses one follow-up screen after resume. The code comes from the intent's EVENT_NOTICE
	 * extra, or from pendingCount when that is 0, so an extra written back by putEventNotice takes
	 * precedence over a pending push. With no code and fgCount equal to 1 it schedules handler
	 * message 0 one second later; otherwise it shows the release intro on the first run outside
	 * the tour. It runs on every logged-in resume, so most branches clear pendingCount, rewrite
	 * the extra, or both, so that returning from the opened screen doesn't reopen it.
	 */
	private void handleLaunchIntent() {
		logger.setLogLevel(0);
		logger.debug("getIntent:" + getIntent() + " extra:" + getIntent().getExtras() + " flags:" + describeIntentFlags(getIntent().getFlags()));

		int noticeType = 0;
		Bundle bundle = null;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			bundle = extras;
			// A missing EVENT_NOTICE key reads as 0, the same as no notice.
			noticeType = bundle.getInt("EVENT_NOTICE");
		}

		if (noticeType == 0) {
			noticeType = OGApplication.getInstance().getSessionManager().pendingCount;
		}

		if (noticeType != 0) {
			// Codes 1, 3 to 6, 8, 24 and 25 are set by handleNotificationIntent; e.g. an ARM_ON
			// push sets 5 and lands in openArm. Codes it sets that aren't listed here, such as 2
			// or 7, only reset pendingCount in the default branch.
			switch (noticeType) {
			case 1: {
				OGApplication.getInstance().getSessionManager().pendingCount = 0;
				String opuUid = (bundle != null) ? bundle.getString("OPU_UID") : null;
				// Example: the event's OPU has one camera and all OPUs have three, so the extra
				// becomes 33 and that camera opens; on return handleLaunchIntent takes case 33 and
				// shows the multi-video screen. With one camera in total the extra becomes 0 and
				// return lands on the home screen.
				ArrayList<IpcamInfo> cameras = getCamerasForOpu(opuUid);
				ArrayList<IpcamInfo> allCameras = getCamerasForOpu(null);

				if (cameras.size() == 0) {
					// Cameras not yet available - defer Video by updating intent
					putEventNotice(intent, 0);
					openStorageTab();
				} else if (cameras.size() == 1) {
					if (allCameras.size() == 1) {
						// The only camera available - remove notice type from intent to avoid repeating home screen
						putEventNotice(intent, 0);
					} else if (allCameras.size() > 1) {
						// Not the only camera available - set notice type to show Flip MultiVideo on back
						putEventNotice(intent, 33);
					}
					startVideoForCamera(cameras.get(0));
				} else if (cameras.size() > 1) {
					// Clear notice from intent, so back returns to home
					putEventNotice(intent, 0);
					openFlipMultiVideo();
				}
				break;
			}
			case 4:
			case 5:
			case 6:
			case 24:
			case 25:
			{
				OGApplication.getInstance().getSessionManager().pendingCount = 0;
				openArm();
				break;
			}
			case 3:
			{
				// An upgrade notice opens the firmware update screen.
				OGApplication.getInstance().getSessionManager().pendingCount = 0;
				openDeviceUpdate();
				break;
			}
			case 8:
			{
				OGApplication.getInstance().getSessionManager().pendingCount = 0;
				openAutomation();
				break;
			}
			// 26 and 27 are set by SHARE_NOTICE and CONF_NOTICE pushes; unlike the other cases
			// they leave pendingCount unchanged.
			case 26:
				openInstaVideo();
				break;
			case 27:
				openMeeting();
				break;
			// 33 is written only by case 1 above; clearing it before opening makes the next return
			// land on the home screen.
			case 33: {
				putEventNotice(intent, 0);
				openFlipMultiVideo();
				break;
			}
			case 34: {
				if (extras != null) {
					String opuUid = extras.getString("OPU_UID");
					putEventNotice(intent, 0);
					// A BACKUP_RELINK value of "0" opens the backup screen for that OPU. Any other
					// value only selects the OPU's page, through selectedPage, using a
					// case-insensitive match. If several OPUs match, the last one wins.
					if("0".equals(extras.getString("BACKUP_RELINK"))) {
						try
						{
							// The backup screen is loaded by class name at runtime; if that class
							// can't be found the exception is printed and nothing opens.
							Class<?> act = Class.forName("com.ralvovo.dragon.device.OGManageBackupActivity");
							Intent manageBackupIntent = new Intent(this, act);
							manageBackupIntent.putExtra("OPU_UID", opuUid);
							startActivity(manageBackupIntent);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}  else if (opuUid != null) {
						// The chosen page is shown later by rebuildOpuPager, which onResume calls
						// after this method.
						ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
						for (int i = 0; i < opus.size(); i++) {
							Device opu = opus.get(i);
							if (opu.getAddress().equalsIgnoreCase(opuUid)) {
								AppSession.selectedPage = i;
							}
						}
					}
				}
				break;
			}
			default: {
				OGApplication.getInstance().getSessionManager().pendingCount = 0;
				break;
			}
			}

		} else if (OGApplication.getInstance().getSessionManager().fgCount == 1) {
			// Handler message 0 re-checks pendingCount and loginInProgress after the delay before
			// opening the device list or CDA screen.
			mHanlder.sendEmptyMessageDelayed(0, 1000);
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			// isNewInstall defaults to true, so the release intro opens on the first resume that
			// reaches this branch and the flag is then stored as false; during the tour the flag
			// is left untouched, so the intro can still appear after the tour.
			boolean isNewVersionInstalled = pref.getBoolean("isNewInstall", true);
			if (isNewVersionInstalled && !ProductTourManager.isTourActive()) {
				editor.putBoolean("isNewInstall", false);
				editor.apply();
				openNewReleaseIntro();
			}
		}
	}
	
	/**
	 * Handles two message kinds on the thread that created it, which is onCreate's main thread: 0
	 * performs the delayed foreground redirect and 1 refreshes the pager with msg.obj as the
	 * alarmReason flag. It holds the activity weakly so a pending message can't keep a destroyed
	 * activity alive; a cleared reference turns the message into a no-op.
	 */
	private static class ActivityHandler extends Handler {

		private WeakReference<OGFamilyAppActivity> mActivityRef;

		ActivityHandler(OGFamilyAppActivity context) {
			mActivityRef = new WeakReference<OGFamilyAppActivity>(context);
		}

		/**
		 * Called from onCreate when the static handler already exists, so later messages reach the
		 * newest instance.
		 */
		public void setActivity(OGFamilyAppActivity activity) {
			mActivityRef.clear();
			mActivityRef = new WeakReference<OGFamilyAppActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0: {
				// Acts only if no push code arrived during the delay. A login still in progress
				// consumes this message: both the flag and fgCount are reset and no screen opens.
				if (OGApplication.getInstance().getSessionManager().pendingCount == 0) {

					if(OGApplication.getInstance().getSessionManager().loginInProgress) {
						OGApplication.getInstance().getSessionManager().loginInProgress = false;
						OGApplication.getInstance().getSessionManager().fgCount = 0;
						return;
					}

					if (OGApplication.getInstance().getSessionManager().fgCount == 1 && !OGApplication.getInstance().getSessionManager().loginInProgress ) {
						OGFamilyAppActivity activity = mActivityRef.get();
						if (activity != null) {
							// fgCount is reset only when an activity was found, so a message that
							// finds the reference cleared leaves fgCount at 1 for a later message.
							if (ActivationManager.getInstance().isNewCdaEnabled(activity)) {
								activity.openInnovateCda();
							} else {
								activity.openDeviceList();
							}
							OGApplication.getInstance().getSessionManager().fgCount = 0;
						}
					}
				}
				break;
			}

			case 1: {
				// postRefresh sends every what-1 message in this class with a Boolean obj;
				// unboxing anything else would throw.
				boolean alarmReason = (Boolean) msg.obj;
				OGFamilyAppActivity activity = mActivityRef.get();
				if (activity != null) {
					activity.refreshPager(alarmReason);
					if (alarmReason) {
						activity.updateAccessButton();
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Recreates the pager and its adapter from mHomeHeader on every resume, so initHeader must
	 * already have run. A null OPU list becomes one blank Device page, and a saved selectedPage
	 * past the end is reset to 0, e.g. page 3 with two OPUs shows page 0. It also sets the
	 * indicator's bottom margin from a screen-height fraction and hides the cover over the header.
	 */
	private void rebuildOpuPager() {
		 mPageIndicator = (CirclePageIndicator) mHomeHeader.findViewById(R.id.controlsPageIndicator);
		 mViewPager = (ViewPager) mHomeHeader.findViewById(R.id.viewpager);
		 mPagerAdapter = new HomeOpuPagerAdapter(OGFamilyAppActivity.this, DeviceManager.getInstance().getFilteredOpus());

		ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
		if (opus == null) {
			opus = new ArrayList<Device>();
			Device defaultOpu = new Device();
			opus.add(defaultOpu);
		}

		mPagerAdapter.setOpus(opus);

		mViewPager.setAdapter(mPagerAdapter);
		mPageIndicator.setViewPager(mViewPager);

		if (AppSession.selectedPage >= opus.size()) {
			AppSession.selectedPage = 0;
		}
		mViewPager.setCurrentItem(AppSession.selectedPage);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPageIndicator.getLayoutParams();
		float bottomMarginPercent = ViewUtils.getResourceFloat(this, R.dimen.home_header_indicator_bottom_margin);

		int bottomMargin = (int) (getScreenHeight() * bottomMarginPercent);
		params.bottomMargin = bottomMargin;

		opuHeaderCover.setVisibility(View.GONE);

	}

	/**
	 * Enables the tour, clears the session and the "date" preferences and marks the app as not in
	 * the foreground, then relaunches this activity as the root of a fresh task; CLEAR_TASK
	 * removes every other screen in that task.
	 */
	private void restartInTourMode() {
		try {
			ProductTourManager.setTourEnabled(true);
			OGApplication.getInstance().getSessionManager().clearSession();
			SharedPreferences.Editor editor = getSharedPreferences("date", MODE_PRIVATE).edit();
			editor.clear();
			editor.apply();

			AppSession.setVisible(false);
			OGApplication.getInstance().getSessionManager().onForegroundChanged(false);

			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			intent.setClass(this, OGFamilyAppActivity.class);
			finish();
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The username is read before clearSession runs. Without a saved "uname" the user goes to
	 * phone verification; with one, to the login screen with auto sign-in off and the "signout"
	 * preference set to true, which skipEntryIfNecessary clears again on a notification launch.
	 */
	private void signOut() {
		try {
			ProductTourManager.setTourEnabled(false);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			String username = pref.getString("uname", null);
			OGApplication.getInstance().getSessionManager().clearSession();
			EventManager.getInstance().clearCurrentEvents();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			if (FileUtils.isNullOrEmpty(username)) {
				intent.setClass(this, OGPhoneVerifyActivity.class);
			} else {
				intent.setClass(this, OGLoginActivity.class);
				intent.putExtra("AutoSignIn", false);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("signout", true);
				editor.apply();
			}
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each GridItem's first argument is its type, and onGridItemClick dispatches on that type, so
	 * both must change together. The insta-video and meeting tiles appear only outside production
	 * and outside the tour. The demo tile appears only outside the tour with its feature enabled.
	 * Activity is always the last tile.
	 */
	private ArrayList<GridItem> buildTiles() {
		// 3 is only the initial capacity; the list ends up with between 9 and 12 tiles.
		ArrayList<GridItem> items = new ArrayList<GridItem>(3);
		int backgroundVideo, backgroundEvent, backgroundAutomation,
		backgroundTemperature, backgroundDispense, backgroundActivity,
		backgroundInstaVideo, backgroundMeeting, backgroundLocator,
		backgroundUsers, backgroundDemo, backgroundScene;

		// The generic style gives every tile the same background.
		if (AppBuildType.SignUpConfig.isGenericStyle()) {
			backgroundVideo = backgroundEvent = backgroundAutomation
					= backgroundTemperature = backgroundDispense = backgroundActivity
					= backgroundInstaVideo = backgroundMeeting = backgroundLocator
					= backgroundUsers = backgroundDemo = backgroundScene = R.drawable.general_title_bg;
		} else {
			backgroundVideo = R.drawable.video_tile_bg;
			backgroundEvent = R.drawable.videogram_tile_bg;
			backgroundAutomation = R.drawable.automation_tile_bg;
			backgroundTemperature = R.drawable.temperature_tile_bg;
			backgroundDispense = R.drawable.dispenser_tile_bg;
			backgroundActivity = R.drawable.activity_tracker_tile_bg;
			backgroundInstaVideo = R.drawable.insta_video_tile_bg;
			backgroundMeeting = R.drawable.meeting_tile_bg;
			backgroundLocator = R.drawable.mini_locator_tile_bg;
			backgroundUsers = R.drawable.users_title_bg;
			backgroundDemo = R.drawable.free_tour_title_bg;
			backgroundScene = R.drawable.scene_title_bg;
		}
		items.add(new GridItem(0, R.string.video, R.drawable.icon_s3_white, backgroundVideo));
		items.add(new GridItem(1, R.string.video_gram, R.drawable.icon_events, backgroundEvent));
		items.add(new GridItem(2, R.string.automation, R.drawable.icon_automation, backgroundAutomation));
		items.add(new GridItem(3, R.string.energy, R.drawable.icon_temperature, backgroundTemperature));
		items.add(new GridItem(4, R.string.health, R.drawable.icon_dispenser, backgroundDispense));
		items.add(new GridItem(13, R.string.scene, R.drawable.main_tile_scene, backgroundScene));
		items.add(new GridItem(6, R.string.gps, R.drawable.icon_locator, backgroundLocator));
		items.add(new GridItem(7, R.string.users, R.drawable.icon_users, backgroundUsers));

		boolean newProvision = !RelengProperties.getInstance().isProduction() && !ProductTourManager.isTourActive();

		if (newProvision) {
			items.add(new GridItem(8, R.string.insta_video, R.drawable.icon_instavideo, backgroundInstaVideo));
			items.add(new GridItem(9, R.string.meeting, R.drawable.icon_meeting, backgroundMeeting));
		}

		if (!ProductTourManager.isTourActive() && AppBuildType.SignUpConfig.isFeatureEnabled(ServiceItem.HOME_PAGE_DEMO_TILE)) {
			items.add(new GridItem(12, R.string.demo, R.drawable.icon_free_tour, backgroundDemo));
		}
		items.add(new GridItem(5, R.string.activity, R.drawable.icon_activity_tracker, backgroundActivity));
		return items;
	}
	
	/**
	 * Reads the default display's metrics once and caches both dimensions; getScreenWidth does the
	 * same, so whichever runs first fills both fields.
	 */
	private int getScreenHeight() {
		if (mScreenHeight == -1) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			mScreenHeight = metrics.heightPixels;
			mScreenWidth = metrics.widthPixels;
		}
		return mScreenHeight;
	}

	private int getScreenWidth() {
		if (mScreenWidth == -1) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			mScreenHeight = metrics.heightPixels;
			mScreenWidth = metrics.widthPixels;
		}
		return mScreenWidth;
	}

	private void openAbout() {
		Intent intent = new Intent(this, OGAboutActivity.class);
		// Stays null when no OPU exists at selectedPage; the about screen then receives a null
		// OPU_UID extra.
		String opuUid = null;
		try {
			Device opu = DeviceManager.getInstance().getFilteredOpus().get(AppSession.selectedPage);
			opuUid = opu.getAddress();
		} catch (Exception e) {
			// no-op
		}
		intent.putExtra("OPU_UID", opuUid);
		startActivity(intent);
	}	

	/**
	 * With alarmReason true the OPU list is re-read and re-applied: a null or empty list becomes
	 * one placeholder page with address "-1", an out-of-range selected page is reset to 0, and the
	 * indicator is hidden for a single page. With false only the existing pages are redrawn
	 * through notifyDataSetChanged, as update() requests for connection and arm changes.
	 */
	private void refreshPager(boolean alarmReason) {
		if (!mIsVisible) return;
		
		if (mGridAdapter != null) {
			refreshTiles();
		}
		
		if (mPagerAdapter != null) {
			if (alarmReason) {
				ArrayList<Device> opuList = DeviceManager.getInstance().getFilteredOpus();
				if (opuList == null || opuList.size()==0){
					opuList = new ArrayList<Device>();
					Device defualtOpu = new Device();
					defualtOpu.setAddress("-1");
					opuList.add(defualtOpu);
				}
				mPagerAdapter.setOpus(opuList);
				if (AppSession.selectedPage >= opuList.size()) {
					AppSession.selectedPage = 0;
				}
				mViewPager.setCurrentItem(AppSession.selectedPage);
				if(opuList.size()<=1){
					mPageIndicator.setVisibility(View.INVISIBLE);
				}else{
					mPageIndicator.setVisibility(View.VISIBLE);
				}

			} else {
				mPagerAdapter.notifyDataSetChanged();
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opfamily);
		
		initDrawer();
		
		// The handler is static, so a second instance reuses it and only rebinds the weak
		// reference.
		if (mHanlder == null) {
			mHanlder = new ActivityHandler(this);
		} else {
			mHanlder.setActivity(this);
		}

		mGridView = (WaterfallGridView) findViewById(R.id.grid_view);
		header = (RelativeLayout) findViewById(R.id.opfamilyHeader);

		// initHeader must run before layoutHeaderViews and onResume's rebuildOpuPager, which use
		// the header views it finds and inflates.
		initHeader();
		// mIsVisible is still false during onCreate, so this call returns at once, before
		// publicAccessButton (assigned below) is touched; onPostResume repeats it once visible.
		updateAccessButton();
		
		mGridAdapter = new WaterfallGridAdapter(this, R.id.grid_item_layout);
		ArrayList<GridItem> items = buildTiles();
		mGridAdapter.addAll(items);
		mGridAdapter.setItemClickListener(this);
		mGridView.setAdapter(mGridAdapter);

		publicAccessButton = (ImageButton) findViewById(R.id.public_access_button);
		// The sampleText field is registered with OGApplication as its current EditText.
		EditText sampleText = (EditText) findViewById(R.id.sampleText);
		OGApplication.setCurrentEditText(sampleText);

		headerImage = (ImageView) findViewById(R.id.header_view);
		footerImage = (ImageView) findViewById(R.id.footer_view);

		findViewById(R.id.sidebar_toggle_layout).setOnClickListener(view -> {
			toggleDrawer();
		});

		if (shouldShowHeaderFooter()){
			mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					int gridviewHeight = mGridView.getHeight();
					int itemHeight = mGridAdapter.computeItemWidth();
					int extraSpace = mGridAdapter.getExtraCount();
					View topChild = mGridView.getChildAt(firstVisibleItem);
					View lastChild = mGridView.getChildAt(visibleItemCount - 1);

					if (!AppBuildType.SignUpConfig.isGenericStyle()) {
						// The header image hides only when the first item is at the top and its
						// top edge sits at or below extraSpace, so the grid hasn't scrolled past
						// its leading gap.
						if (firstVisibleItem == 0 && topChild != null && (int) topChild.getY() >= extraSpace) {
							headerImage.setVisibility(View.INVISIBLE);
						} else {
							headerImage.setVisibility(View.VISIBLE);
						}

						// The footer hides only when the last item is visible, at most six items
						// show, and the last item's bottom plus extraSpace fits inside the grid;
						// e.g. Y 800 plus height 300 plus 50 gives 1150, which fits in a
						// 1200-pixel grid, so the footer hides.
						if (firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount <= 6 && lastChild != null &&
								((int) lastChild.getY() + itemHeight + extraSpace) <= gridviewHeight) {
							footerImage.setVisibility(View.INVISIBLE);
						} else {
							footerImage.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
		
		// The token must be non-null here because isEmpty is called on it directly. A non-empty
		// saved FCM token is only logged; an empty one makes this unregister from push when push
		// is enabled.
		String regId = ServerConnector.getInstance().getFcmToken(getApplicationContext());
		if (!regId.isEmpty()) {
			Log.i(TAG, "Got saved registration id=" + regId);
		} else {
			if (AppBuildType.SignUpConfig.isPushEnabled()) {
				PushManager.getInstance().unregister(this);
			}
		}

		if (ProductTourManager.isTourActive()) {
			// Posting defers the welcome dialog until after onCreate returns.
			mHanlder.post(() -> showTourWelcome());
		}

		// The return value is ignored; when this finishes the activity, the line below still runs
		// because finish doesn't end onCreate.
		skipEntryIfNecessary();

		SensorControlRecordStore.INSTANCE.clearAll(this);
	}
	
	/**
	 * Called for each view the layout inflater creates; layoutHeaderViews relies on its own guard
	 * to act only once the header has been measured.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		layoutHeaderViews();
		
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		// Video resources are released before the superclass tears the activity down.
		VideoGridFragment.releaseAll();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Observers are removed before the visibility flag clears, and the pager's current page is
		// saved so rebuildOpuPager can restore it on the next resume.
		EventManager.getInstance().deleteObserver(this);
		DeviceManager.getInstance().deleteObserver(this);
		mIsVisible = false;

		AppSession.selectedPage = mViewPager.getCurrentItem();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		refreshAll();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is set before the observers are added, so refreshes triggered by the first
		// notifications aren't dropped by postRefresh.
		mIsVisible = true;

		EventManager.getInstance().addObserver(this);
		DeviceManager.getInstance().addObserver(this);
		
		// Without a login, setting isResumed defers the announcement and launch-intent handling
		// until update() receives IPDLIST.
		if (AppSession.isLoggedIn()) {
			showAnnouncementIfNeeded();
			handleLaunchIntent();
		} else {
			isResumed = true;
		}

		headerImage.setVisibility(shouldShowHeaderFooter() ? View.VISIBLE : View.GONE);
		footerImage.setVisibility(shouldShowHeaderFooter() ? View.VISIBLE : View.GONE);

		// Runs after handleLaunchIntent so a page chosen there, as in case 34, is the one shown.
		rebuildOpuPager();
	}
	
	/**
	 * Observer callback from EventManager and DeviceManager; UI work here goes through postRefresh
	 * or runOnUiThread instead of touching views directly. data must be a Packet; a cast failure,
	 * like any other exception here, is caught and printed.
	 */
	@Override
	public void update(Observable observable, Object data) {
		try {
			Packet packet = (Packet) data;
			String command = packet.getGroupName();
			switch (command) {
			case "IPDLIST":
			{
				// A new device list triggers a full pager rebuild; if a resume was deferred for
				// lack of login, the deferred work runs now and only once, because isResumed is
				// cleared first.
				postRefresh(true);
				if (isResumed) {
					isResumed = false;
					if (DeviceManager.getInstance().getFilteredOpus() != null) {
						DeviceCommandSender.getInstance().getBackupToken("0","0");
					}

					showAnnouncementIfNeeded();
					handleLaunchIntent();
				}

				if (OGApplication.getInstance().getSessionManager().fgCount == 1) {
					mHanlder.sendEmptyMessageDelayed(0, 1000);
				}

				break;
			}
			case "CONNECT_STATUS": {				
				String connType = packet.lookupValue("TYPE");

				// Only TYPE "1" triggers a redraw; other connection types are ignored.
				if (connType.equals("1")) {
					postRefresh(false);
				}
				break;
			}
			case "ARM_ON":
			case "ARM_OFF":
			case "SET_ARM_ON_ACK":
			case "SET_ARM_OFF_ACK": {
				postRefresh(false);
				break;
			}
			case "PUSH_NOTICE":{
				KeyValueCollection responses = packet.getKeyValues();
				String type = responses.getValue("VALUENAME");
				// For these three values, the OPU whose address exactly equals OPU_UID becomes the
				// selected page and gets settings data "2" for SUBSCRIBE_MULTI_LOC and
				// SERVICE_CHANGED or "1" for ENABLE_SERVICE; the pager is then reset on the UI
				// thread.
				if(type.equals("SUBSCRIBE_MULTI_LOC")||type.equals("ENABLE_SERVICE")||type.equals("SERVICE_CHANGED")){
					String uid = responses.getValue("OPU_UID");
					if(uid!= null && !uid.isEmpty()){
						ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
						for(int i = 0;i<opus.size();i++){
							Device opu = opus.get(i);
							if(opu.getAddress().equals(uid)){
								AppSession.selectedPage = i;
								switch(type){
									case "SUBSCRIBE_MULTI_LOC":
									case "SERVICE_CHANGED":
										opu.setSettingsData("2");
										break;
									case "ENABLE_SERVICE":
										opu.setSettingsData("1");
										break;
									default:
										Log.e(TAG,"error for set OPU plan status.");
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mPagerAdapter.setOpus(opus);
										mViewPager.setCurrentItem(AppSession.selectedPage);
									}
								});
							}
						}
					}
				}

				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends what 1 to the static handler, which calls refreshPager on its own thread; nothing is
	 * sent while the activity isn't visible.
	 */
	private void postRefresh(boolean alarmReason) {
		if (!mIsVisible) return;
		
		Message message = new Message();
		message.what = 1;
		message.obj = alarmReason;
		mHanlder.sendMessage(message);
	}

	/**
	 * Finds the OPU header containers by resource name at runtime. Inflating home_header with
	 * opuHeader as parent but without attaching gives it matching layout params; addView then
	 * attaches it at full size.
	 */
	private void initHeader() {
		Resources resources = this.getResources();
		String packageName = this.getPackageName();
		opuHeader = (RelativeLayout) findViewById(resources.getIdentifier("opu_header", "id", packageName));
		opuHeaderCover = (RelativeLayout) findViewById(resources.getIdentifier("opu_header_cover", "id", packageName));

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mHomeHeader = inflater.inflate(R.layout.home_header, opuHeader, false);
		opuHeader.addView(mHomeHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only the profile screen's result is handled: RESULT_OK sends the user to login with auto
		// sign-in off and finishes this screen; other results and request codes are ignored.
		case 1000: {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, OGLoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("AutoSignIn", false);
				startActivity(intent);
				finish();
			}

			break;
		}
		}
	}
	
	/**
	 * True only when BROUGHT_TO_FRONT and NEW_TASK are both set and the launch didn't come from
	 * history; e.g. flags 0x10400000 qualify, while 0x10500000, which adds LAUNCHED_FROM_HISTORY,
	 * doesn't.
	 */
	private boolean isBroughtToFront() {
		boolean gotoNext = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			int intentFlags = launchIntent.getFlags();
			// Called only for its logging; the returned string is discarded.
			describeIntentFlags(intentFlags);
						
			if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 
					&& (intentFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
					&& (intentFlags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				gotoNext = true;
			}
		}
		Log.e(TAG, "FamilyApp::isBroughtToFront() bgToFg=" + gotoNext);
		return gotoNext;
	}

	/**
	 * Returns the comma-separated names of every listed flag whose bits are all set in
	 * intentFlags, logging each one; the order follows HashMap iteration and isn't fixed. Activity
	 * and receiver flags share bit values, so 0x10000000 reports both FLAG_ACTIVITY_NEW_TASK and
	 * FLAG_RECEIVER_FOREGROUND; flags of 0 yield an empty string.
	 */
	private String describeIntentFlags(int intentFlags) {
		HashMap<String, Integer> flagsMap = new HashMap<String, Integer>();

		flagsMap.put("FLAG_ACTIVITY_BROUGHT_TO_FRONT", 0x00400000);
		flagsMap.put("FLAG_ACTIVITY_CLEAR_TASK", 0x00008000);
		flagsMap.put("FLAG_ACTIVITY_CLEAR_TOP", 0x04000000);
		flagsMap.put("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET", 0x00080000);
		flagsMap.put("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS", 0x00800000);
		flagsMap.put("FLAG_ACTIVITY_FORWARD_RESULT", 0x02000000);
		flagsMap.put("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY", 0x00100000);
		flagsMap.put("FLAG_ACTIVITY_MULTIPLE_TASK", 0x08000000);
		flagsMap.put("FLAG_ACTIVITY_NEW_TASK", 0x10000000);
		flagsMap.put("FLAG_ACTIVITY_NO_ANIMATION", 0x00010000);
		flagsMap.put("FLAG_ACTIVITY_NO_HISTORY", 0x40000000);
		flagsMap.put("FLAG_ACTIVITY_NO_USER_ACTION", 0x00040000);
		flagsMap.put("FLAG_ACTIVITY_PREVIOUS_IS_TOP", 0x01000000);
		flagsMap.put("FLAG_ACTIVITY_REORDER_TO_FRONT", 0x00020000);
		flagsMap.put("FLAG_ACTIVITY_RESET_TASK_IF_NEEDED", 0x00200000);
		flagsMap.put("FLAG_ACTIVITY_SINGLE_TOP", 0x20000000);
		flagsMap.put("FLAG_ACTIVITY_TASK_ON_HOME", 0x00004000);	

		flagsMap.put("FLAG_DEBUG_LOG_RESOLUTION", 0x00000008);
		flagsMap.put("FLAG_EXCLUDE_STOPPED_PACKAGES", 0x00000010);
		flagsMap.put("FLAG_FROM_BACKGROUND", 0x00000004);
		flagsMap.put("FLAG_GRANT_READ_URI_PERMISSION", 0x00000001);
		flagsMap.put("FLAG_GRANT_WRITE_URI_PERMISSION", 0x00000002);
		flagsMap.put("FLAG_INCLUDE_STOPPED_PACKAGES", 0x00000020);
		flagsMap.put("FLAG_RECEIVER_FOREGROUND", 0x10000000);
		flagsMap.put("FLAG_RECEIVER_REGISTERED_ONLY", 0x40000000);
		flagsMap.put("FLAG_RECEIVER_REPLACE_PENDING", 0x20000000);
		
		StringBuilder stringBuilder = new StringBuilder();
		Set<String> keys = flagsMap.keySet();
		for (String key : keys) {
			Integer flagValue = flagsMap.get(key);
			// Comparing with flagValue instead of testing for non-zero requires all of the flag's
			// bits to be set.
			if ((intentFlags & flagValue.intValue()) == flagValue.intValue()) {
				Log.e(TAG, "DO have flag:" + key);
				if (stringBuilder.length() > 0) {
					stringBuilder.append(", ");
				}
				stringBuilder.append(key);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Clears every posted notification and the alert count and resets pendingCount to 0, then maps
	 * the launch intent's IDENTIFIER extra, case-insensitively, to a pendingCount code; e.g.
	 * "ARM_OFF_BY" sets 6. IDENTIFIER is removed from the intent so a later call won't map it
	 * again. Returns false when there is no intent, extras or IDENTIFIER, and true once IDENTIFIER
	 * exists even if it matches no known value; after an exception the result is whether
	 * IDENTIFIER had been found.
	 */
	private boolean handleNotificationIntent() {
		boolean identified = false;
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

			EventManager.getInstance().resetAlertCount();
			OGApplication.getInstance().getSessionManager().pendingCount = 0;

			Intent intent = getIntent();
			if (intent == null)	return false;
			
			Bundle bundle = intent.getExtras();
			if (bundle == null) return false;
			
			String identifier = bundle.getString("IDENTIFIER");
			if (identifier == null) return false;

			identified = true;
			Log.i(TAG, "got intent with GCM info");
			intent.removeExtra("IDENTIFIER");
			
			if (identifier.equalsIgnoreCase("EVENT_NOTICE")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 1;
				// EVENT_ID and OPU_UID overwrite the session fields only when present and
				// non-empty.
				String userAddress = bundle.getString("EVENT_ID");
				String macAddress = bundle.getString("OPU_UID");
				Log.i(TAG,"------- GCM_EVENT " + userAddress + " : " + macAddress);
				if (userAddress != null && userAddress.length() > 0) {
					OGApplication.getInstance().getSessionManager().userAddress = userAddress;
				}
				if (macAddress != null && macAddress.length() > 0) {
					OGApplication.getInstance().getSessionManager().deviceId = macAddress;
				}
			} else if (identifier.equalsIgnoreCase("HOTLINE_LIST")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 2;
			} else if (identifier.equalsIgnoreCase("IPD_UPGRADE_NOTICE")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 3;
			} else if (identifier.equalsIgnoreCase("SET_ARM_ON_ACK")
					|| identifier.equalsIgnoreCase("SET_ARM_ON_ACK_BY")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 4;
			} else if (identifier.equalsIgnoreCase("ARM_ON")
					|| identifier.equalsIgnoreCase("ARM_ON_BY")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 5;
			} else if (identifier.equalsIgnoreCase("ARM_OFF")
					|| identifier.equalsIgnoreCase("ARM_OFF_BY")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 6;
			} else if (identifier.equalsIgnoreCase("ARMSTAY_ON")
					|| identifier.equalsIgnoreCase("ARMSTAY_ON_BY")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 24;
			} else if (identifier.equalsIgnoreCase("SET_ARMSTAY_ON_ACK")
					|| identifier.equalsIgnoreCase("SET_ARMSTAY_ON_ACK_BY")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 25;
			} else if (identifier.equalsIgnoreCase("OPU_OFFLINE_REMINDER")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 7;
			} else if (identifier.equalsIgnoreCase("OPU_ONLINE_REMINDER")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 23;
			} else if (identifier.equalsIgnoreCase("CDA_NOTICE")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 8;
			} else if (identifier.equalsIgnoreCase("BREAK_NOTICE")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 18;
			} else if (identifier.equalsIgnoreCase("ADD_DEVICE_OK")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 19;
			} else if (identifier.equalsIgnoreCase("ADD_DEVICE_FAIL")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 20;
			} else if (identifier.equalsIgnoreCase("RPLC_OPU_OK")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 21;
			} else if (identifier.equalsIgnoreCase("RPLC_OPU_FAIL")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 22;
			} else if (identifier.equalsIgnoreCase("SHARE_NOTICE")) {
				// SHARE_NOTICE and CONF_NOTICE reuse the same two session fields for other extras,
				// OPU_UID and USER_UID or CONF_ID and SUBJECT, and write them even when null.
				String macAddress = bundle.getString("OPU_UID");
				String agentId = bundle.getString("USER_UID");
				OGApplication.getInstance().getSessionManager().pendingCount = 26;
				OGApplication.getInstance().getSessionManager().userAddress = macAddress;
				OGApplication.getInstance().getSessionManager().deviceId = agentId;
			} else if (identifier.equalsIgnoreCase("CONF_NOTICE")) {
				String macAddress = bundle.getString("CONF_ID");
				String agentId = bundle.getString("SUBJECT");
				OGApplication.getInstance().getSessionManager().pendingCount = 27;
				OGApplication.getInstance().getSessionManager().userAddress = macAddress;
				OGApplication.getInstance().getSessionManager().deviceId = agentId;
			} else if (identifier.equalsIgnoreCase("IPC_OFFLINE")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 28;
			} else if (identifier.equalsIgnoreCase("IPC_ONLINE")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 29;
			} else if (identifier.equalsIgnoreCase("FLASH_DETACH")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 30;
			} else if (identifier.equalsIgnoreCase("SD_DETACH")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 31;
			} else if (identifier.equalsIgnoreCase("SET_ARM_ON_FAIL")) {
				OGApplication.getInstance().getSessionManager().pendingCount = 32;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return identified;
	}
	
	private IpcamInfo getSingleCamera() {
		// If only a single camera exists, return it
		IpcamInfo soloCamera = null;
		// Zero or several cameras give null, which openDefaultCamera answers with the multi-video
		// screen.
		ArrayList<IpcamInfo> cameras = getCamerasForOpu(null);
		if (cameras.size() == 1) {
			soloCamera = cameras.get(0);
		}
		return soloCamera;
	}

	private void openActivityTracker() {
		startActivity(new Intent(this, OGActivityTrackerActivity.class));
	}
	
	private void openAnnouncement() {
		try {
			// Any failure building the URL or starting the web view is printed and nothing opens.
			String domain = UrlUtils.getAfterAnnouncementUrl(this);
			Intent intent = new Intent();
			intent.setClass(this, OGWebViewActivity.class);
			intent.putExtra("url", domain);
			intent.putExtra("title", getString(R.string.announcement));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openArm() {
		try {
			OGApplication.getInstance().getSessionManager().retryCount = 3;
			startActivity(new Intent(this, OGArmActivity.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openDeviceList() {
		startActivity(new Intent(this, OGDeviceListActivity.class));
	}
	
	private void openDeviceUpdate() {
		startActivity(new Intent(this, OGDeviceUpdateActivity.class));
	}
	
	/**
	 * The OPU comes from the pager's current page, not AppSession.selectedPage. Non-owners and an
	 * empty OPU list get the same owner-only notice; an owner whose OPU doesn't have push enabled
	 * gets a subscription notice instead.
	 */
	private void openDropbox() {
		if (ProductTourManager.guardSettings(this)) return;
		try {
			ArrayList<Device> opuList = DeviceManager.getInstance().getFilteredOpus();
			if (opuList.size() > 0) {
				Device opu = opuList.get(mViewPager.getCurrentItem());
				if (!OGApplication.getInstance().getSessionManager().isCurrentUser(opu.getModel())) {
					DragonUiHelper.showSimpleDialog(this, R.string.notice, R.string.only_owner_can_access_dropbox);
				} else if (!DeviceAccessPolicy.INSTANCE.isOpuPushEnabled(opu)) {
					DragonUiHelper.showSubscribeNotice(this, R.string.in_plan_to_backup, opu.getAddress());
				} else {
					if (ProductTourManager.guardSettings(this)) return;
					Intent intent = new Intent(this, OGDropboxActivity.class);
					intent.putExtra("OPU_UID", opu.getAddress());
					startActivity(intent);
				}
			} else {
				DragonUiHelper.showSimpleDialog(this, R.string.notice, R.string.only_owner_can_access_dropbox);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With null, cameras from every filtered OPU that has a camera list are combined; with an id,
	 * only the first such OPU whose address equals it exactly, case-sensitively, contributes and
	 * the loop stops. An unknown id or a null OPU list gives an empty list, never null.
	 */
	private ArrayList<IpcamInfo> getCamerasForOpu(String opuId) {
		ArrayList<IpcamInfo> cameras = new ArrayList<IpcamInfo>();
		ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
		if (opus != null) {
			for (int i = 0; i < opus.size(); i++) {
				Device opu = opus.get(i);
				ArrayList<IpcamInfo> opuCams = opu.getCameras();
				if (opuCams != null) {
					if (opuId == null) {
						cameras.addAll(opuCams);
					} else if (opuId.equals(opu.getAddress())) {
						cameras.addAll(opuCams);
						break;
					}
				}
			}
		}
		return cameras;
	}
	
	private void startVideoForCamera(IpcamInfo camera) {
		// The display name is the OPU name and camera name joined by ":"; EXTRA_START_FROM_HOME
		// marks the launch as coming from this screen.
		String cameraName = camera.getOpuName() + ":" + camera.getDisplayName();
		Intent intent = new Intent(this, OGVideoActivity.class);
		intent.putExtra("agentUid", camera.getIpcamId());
		intent.putExtra("dispname", cameraName);
		intent.putExtra("function", camera.getFunction());
		intent.putExtra("EXTRA_START_FROM_HOME", true);
		startActivityForResult(intent, 1);
	}

	private void openEcho() {
		if (ProductTourManager.guardPlayback(this)) return;
		startActivity(new Intent(this, EchoActivity.class));
	}

	
	private void openEmergency() {
		startActivity(new Intent(this, OGEmergencyActivity.class));
	}
	
	private void openTemperature() {
		startActivity(new Intent(this, OGTemperatureActivity.class));
	}
		
	private void openGoogleAssistant() {
		if (ProductTourManager.guardBackup(this)) return;
		startActivity(new Intent(this, GoogleAssistantActivity.class));
	}
	
	private void openLocator() {
		startActivity(new Intent(this, OGLRGLocatorActivity.class));
	}
	
	private void openHealth() {
		// When logged in, pill-tracker schedules are requested before the health screen opens;
		// otherwise isResumed is set so the next IPDLIST runs the deferred resume work.
		if(AppSession.isLoggedIn()) {
            restorePlanSubscriptions();
        }else{
            isResumed = true;
        }
		startActivity(new Intent(this, OGHealthActivity.class));
	}
	
	/**
	 * Writing the extra back and calling setIntent makes later getIntent calls, including the next
	 * handleLaunchIntent on resume, see the new code.
	 */
	private void putEventNotice(Intent intent, int type) {
		intent.putExtra("EVENT_NOTICE", type);
		setIntent(intent);
	}
		
	/**
	 * Dispatches drawer entries by DrawerItem.type; types not listed here do nothing.
	 */
	@Override
	protected void onDrawerItemSelected(int position, DrawerItem item) {
		switch(item.type) {
		case 0:
			callSelectedOpu();
			break;
		case 1:
			openDeviceList();
			break;
		case 2:
			openUsers();
			break;
		case 4:
			openHistoryLog();
			break;
		case 5:
			openMyProfile();
			break;
		case 6:
			openNotifications();
			break;
		case 7:
			openAnnouncement();
			break;
		case 8:
			openAbout();
			break;
		case 9:
			openNetworkLog();
			break;
		case 10:
			openVoiceControl();
			break;
		case 12:
			openEcho();
			break;
		case 13:
			openDeviceUpdate();
			break;
		case 14:
			openDropbox();
			break;
		case 15:
			openGoogleAssistant();
			break;
		case 16:
			openRuleList();
			break;
		case 17:
			openInnovateCda();
			break;
		case 18:
			showInfoDialog();
			break;
		case 19: {
			startActivity(new Intent(this, OGNetworkTestActivity.class));
			break;
		}
		}
	}

	/**
	 * Dispatches on GridItem.type as assigned in buildTiles; type 12 asks for confirmation before
	 * restartInTourMode rebuilds the task, and cancel only dismisses.
	 */
	@Override
	public void onGridItemClick(int position, GridItem item) {
		switch (item.type) {
		case 0:
			openDefaultCamera();
			break;
		case 1:
			openStorageTab();
			break;
		case 4:
			openHealth();
			break;
		case 11:
			openEmergency();
			break;
		case 5:
			openActivityTracker();
			break;
		case 6:
			openLocator();
			break;
		case 10:
			openArm();
			break;
		case 3:
			openTemperature();
			break;
		case 2:
			openAutomation();
			break;
		case 7:
			openUsers();
			break;
		case 8:
			openInstaVideo();
			break;
		case 9:
			openMeeting();
			break;
		case 12:
			DragonUiHelper.createTwoButtonDialog(this, android.R.string.dialog_alert_title, R.string.you_are_about_to_switch_to_free_tour_mode_, R.string.switch_, android.R.string.cancel, (dialog1, which1) ->  restartInTourMode(), (dialog12, which12) -> dialog12.dismiss()).show();
			break;
		case 13: {
			startActivity(new Intent(this, SceneActivity.class));
			break;
		}
		}
	}

	/**
	 * Shows the session's current announcement unless its key, the domain and id joined by "#"
	 * (e.g. domain D and id 42 give "D#42"), equals the one saved under USER_ANNOUNCEMENT_ID. The
	 * no-remind button saves that key so this announcement doesn't show again; cancel only
	 * dismisses, so it can return on a later instance. The dialog ignores back presses and taps
	 * outside, and it is built on the UI thread because the fetch callback may run elsewhere.
	 */
	private void showAnnouncementDialog(Context context) {
		BaseActivity activity = (BaseActivity) context;
		if (activity == null) return;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

					final String domain = OGApplication.getInstance().getSessionManager().announcementDomain;
					final int pathId = OGApplication.getInstance().getSessionManager().announcementId;
					final String title = OGApplication.getInstance().getSessionManager().announcementTitle;
					final String content = OGApplication.getInstance().getSessionManager().announcementContent;
					final int level = OGApplication.getInstance().getSessionManager().announcementCount;

					String announcementId = pref.getString("USER_ANNOUNCEMENT_ID", "");
					String currentAnnouncementId = domain + "#" + pathId;
					if (!announcementId.equals(currentAnnouncementId) && level > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

						builder.setTitle(title);
						builder.setMessage(content);

						builder.setPositiveButton(R.string.no_remind, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor editor = pref.edit();
								editor.putString("USER_ANNOUNCEMENT_ID", domain + "#" + pathId);
								editor.apply();

								if (dialog != null) {
									dialog.dismiss();
								}
							}
						});

						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (dialog != null) {
									dialog.dismiss();
								}
							}
						});

						builder.setCancelable(false);
						builder.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
