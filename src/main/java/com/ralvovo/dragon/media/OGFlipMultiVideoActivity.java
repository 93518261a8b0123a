/*
 * Shows the cameras of every device in a swipeable pager, four cameras to a page, and starts and
 * stops their streams as pages come into view. onResume registers the activity as an observer of
 * the media manager, DeviceManager and UserManager, then builds the pages through
 * refreshVideoPages and setupViewPager. onPause unregisters, stops streaming and saves the current
 * page in the application state. Decoders, device packets and link changes arrive through update
 * and the static DecoderHandler, and go to the CameraGridAdapter of the page on screen, found by
 * the GridView tagged with the page index. Decoders that arrive while no pager exists wait in
 * pendingDecoders until the pager is set up.
 */
package com.ralvovo.dragon.media;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.ConnStateAdapter;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.PushNoticeHandler;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.CameraGridAdapter;
import com.ralvovo.dragon.media.ad.AdLifecycleObserver;
import com.ralvovo.dragon.service.MediaServiceConnection;
import com.ralvovo.dragon.service.StartMediaServiceManager;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.ui.DragCheckViewPager;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.CallerTrace;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.Link;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.MessageSender;
import app.control.UserManager;
import app.decoder.BaseDecoder;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class OGFlipMultiVideoActivity extends FragmentActivity implements ConnectionListener,
		MediaServiceConnection.TimeoutListener, Observer {
	private static final String TAG = OGFlipMultiVideoActivity.class
			.getSimpleName();
	private static BoxLogger logger = BoxLogger.getInstance(TAG,3);
	/**
	 * Static so it outlives a recreated activity; onCreate and onResume rebind it to the current
	 * instance with setActivity.
	 */
	private static DecoderHandler decoderHandler;

	/**
	 * Raised by onResume, and by startVideosStreaming when the page's adapter does not exist yet.
	 * gridListener or the next startVideosStreaming consumes it by passing it to setAllMuted and
	 * clearing it.
	 */
	private boolean startStreamingPending;
	
	/**
	 * Total pages across all devices, at least 1 after refreshVideoPages;
	 * VideoPagerAdapter.getCount returns it.
	 */
	private int pageCount = 0;
	/**
	 * Camera opened in single view. While it is set, onPause keeps its stream out of the per-page
	 * stop and skips stopAllStreams; onResume clears it.
	 */
	private String singleViewAgentUid = null;
	private int currentPage = 0;
	private ImageView networkIndicator;
	private View tabBar;
	private int networkIndicatorSize;
	/**
	 * noVideos is set when the placeholder page is shown or the user is not logged in yet, so the
	 * next IPDLIST packet rebuilds the pages. stateSaved blocks back presses from
	 * onSaveInstanceState until onResume.
	 */
	private boolean noVideos = false, stateSaved = false;
	/**
	 * Decoders that arrived while viewPager was null; updateDecoder(null) replays them once the
	 * pager exists.
	 */
	private ArrayList<Object> pendingDecoders = new ArrayList<Object>();
	
	private int statusBarHeight, tabBarHeight, pageIndicatorHeight, actionBarHeight;
	private ActionBar actionBar;
	private AdLifecycleObserver adLifecycleObserver;
	DragCheckViewPager viewPager;
	CirclePageIndicator pageIndicator;
	/**
	 * True between onPause and onResume; onPageShowing then records the page but starts no
	 * streams.
	 */
	private boolean paused;
	
	/**
	 * Called when a page fragment has built its grid adapter. It acts only if that page is on
	 * screen and a start is still pending, which covers startVideosStreaming having run before the
	 * adapter existed.
	 */
	private GridAdapterListener gridListener = new GridAdapterListener(){
		@Override
		public void onAdapterReady(CameraGridAdapter adapter, int position) {
			//Auto stream
			if (ValueChecks.isNonEmptyValue(viewPager) 
					&& viewPager.getCurrentItem() == position
					&& startStreamingPending 
					&& ValueChecks.isNonEmptyValue(adapter)){
				adapter.setAllMuted(startStreamingPending);
				startStreamingPending = false;
			}
		}
	};

	public interface GridAdapterListener {
		void onAdapterReady(CameraGridAdapter adapter, int position);
	}
	
	/**
	 * Computes the space left for video. The page indicator and status bar always count; the tab
	 * bar plus network indicator, and the action bar, count only when visible. Both callers set
	 * bar visibility first, so the result matches what is shown. Width goes to
	 * DragonUiHelper.notificationCount and the remaining height to DragonUiHelper.lastMode.
	 */
	private void updateContentSizes(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int totalTopBars = pageIndicatorHeight + statusBarHeight;
		if (tabBar.getVisibility() == View.VISIBLE){
			totalTopBars += tabBarHeight + networkIndicatorSize;
		}
		if (actionBar.getVisibility() == View.VISIBLE){
			totalTopBars += actionBarHeight;
		}
		DragonUiHelper.notificationCount = metrics.widthPixels;
		DragonUiHelper.lastMode = metrics.heightPixels - totalTopBars;
	}
	
	/**
	 * Clears the pager references first, so decoders arriving during the rebuild are queued by
	 * updateDecoder rather than sent to stale views.
	 */
	private void refreshVideoPages() {
		viewPager = null;
		pageIndicator = null;
		try {
			int totalPages = 0;
			ArrayList<Device> opuList = DeviceManager.getInstance().getOpuList();
			if (opuList != null) {
				Iterator<Device> iterator = opuList.iterator();
				while (iterator.hasNext()) {
					Device device = iterator.next();
					try {
						int itemsPerPage = 0;
						// Only this device's page count; the currentPage field keeps the page to
						// show.
						int devicePageCount = 0;
						ArrayList<IpcamInfo> agentList = device.getEntries();
						if (agentList != null) {
							itemsPerPage = (int) (4.0f);//Max 4 items per page
							// Four cameras per page, rounded up: 6 cameras give ceil(1.5) = 2
							// pages, 4 give 1 and an empty list gives 0. A failure on one device
							// is logged and the loop goes on with the next.
							devicePageCount = (int) Math.ceil((float) agentList
									.size() / itemsPerPage);
							logInfo(device.getFirmware() + " pageForThisOpu = "
									+ devicePageCount);
						}
						totalPages += devicePageCount;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			RelativeLayout noVideoLyt = (RelativeLayout) findViewById(R.id.flipNoVideoText);
			LinearLayout videoLyt = (LinearLayout) findViewById(R.id.flipVideoLayout);

			// With no cameras the placeholder layout is shown and one page is still counted, so
			// the pager has an item; noVideos makes the next IPDLIST packet rebuild.
			if (totalPages == 0) {
				noVideoLyt.setVisibility(View.VISIBLE);
				videoLyt.setVisibility(View.INVISIBLE);
				noVideos = true;
				totalPages = 1;
			} else {
				noVideoLyt.setVisibility(View.INVISIBLE);
				videoLyt.setVisibility(View.VISIBLE);
			}
			
			setPageCount(totalPages);
	
			logInfo("tmpPageNum:" + totalPages);
			// currentPage may come from saved state or a single-view result and can exceed a
			// smaller page count; in that case it falls back to the first page.
			if (currentPage >= getPageCount()) {
				currentPage = 0;
			}
			
			setupViewPager();
			updateViewPagerMargin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Binds the pager and indicator to pagerAdapter and selects currentPage; pagerAdapter must
	 * already exist, as onCreate creates it. Page changes reach onPageShowing through the
	 * indicator's listener.
	 */
	private void setupViewPager() {
		try {
			viewPager = (DragCheckViewPager)findViewById(R.id.flipViewPager);
			pagerAdapter.setListener(gridListener);
			pagerAdapter.onPageChanged(currentPage);
			pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
			pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageSelected(int position) {
					onPageShowing();
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			viewPager.setAdapter(pagerAdapter);
			pageIndicator.setViewPager(viewPager, currentPage);
			viewPager.setCurrentItem(currentPage);
			// Deferred by 100 ms so page fragments can build their grid adapters before queued
			// decoders are replayed and the media manager re-sends decoders.
			viewPager.postDelayed(new Runnable(){
				@Override
				public void run() {
					/**
					 * Make sure all adapters are ready
					 */
					updateDecoder(null);
					MessageSender.getInstance().getMediaManager().refreshDecoders();
				}
			}, 100L);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the ad observer the value getAgentUidForPage returns for the page on screen.
	 */
	private void notifyAdObserver(){
		if (adLifecycleObserver != null){
			adLifecycleObserver.onServicePlanChanged(getAgentUidForPage(
					currentPage));
		}
	}
	
	/**
	 * Rebuilds the pages after a rotation while keeping each cell's playable state. The four
	 * isPlayable flags are read before the rebuild, because notifyDataSetChanged recreates every
	 * fragment. At 500 ms the pages are recreated. At 1000 ms the new adapter of the same page
	 * gets the saved flags through stopItem and pending decoders are flushed, so the second delay
	 * must stay longer than the first.
	 */
	private void restoreGridState() {
		if (viewPager == null){
			return;
		}
		try {
			final int page = viewPager.getCurrentItem();
			CameraGridAdapter adapter = getGridAdapter(page);
			final boolean [] hbrStops = new boolean [4];
			for (int i = 0; i < (float) 4; i ++){
				hbrStops[i] = adapter.isPlayable(i);
			}			
			viewPager.postDelayed(new Runnable(){
				@Override
				public void run() {
					//Release and reload all children for change from Landscape
					try {				
						if (pagerAdapter != null){
							pagerAdapter.notifyDataSetChanged();
						}
					} catch (Exception e){
						logger.logException(e, "replaceCurFragment");
					}
				}
			}, 500L);
			viewPager.postDelayed(new Runnable(){
				@Override
				public void run() {
					CameraGridAdapter adapter = getGridAdapter(page);
					for (int i = 0; adapter != null && i < (float) 4; i ++){
						adapter.stopItem(i, hbrStops[i]);
					}
					updateDecoder(null);
					MessageSender.getInstance().getMediaManager().refreshDecoders();
				}
			}, 1000L);
			updateViewPagerMargin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Syncs currentPage with the pager and, unless paused, starts the new page's streams and
	 * notifies the ad observer. It then stops the page shown before. Returns false when something
	 * outside the start step throws, for example with a null viewPager.
	 */
	private boolean onPageShowing() {
		try {
			int prevPageNumber = currentPage;
			currentPage = viewPager.getCurrentItem();
			logInfo("-- showingPage() prev:"
					+ prevPageNumber + " savedCurPage:" + currentPage);
			if (!paused) {
				try {
					startVideosStreaming(currentPage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyAdObserver();
			}
			if (prevPageNumber != currentPage){
				stopVideosStreamingForPage(prevPageNumber);
			}
			return true;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Pauses every cell of the page on screen; does nothing without a pager or a built adapter.
	 */
	private void pauseCurrentGrid(){
		if (viewPager == null){
			return;
		}
		int curPosition = viewPager.getCurrentItem();
		CameraGridAdapter curAdapter = getGridAdapter(curPosition);
		if (curAdapter == null){
			return;
		}
		curAdapter.pauseAll();
	}
	
	/**
	 * Runs the rebuild on the UI thread since it touches views. Afterwards the adapter recreates
	 * all fragments and the page on screen is restarted.
	 */
	private void refreshOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshVideoPages();
				pagerAdapter.notifyDataSetChanged();
				onPageShowing();
			}
		});
	}

	/**
	 * In portrait the pager is pushed down by the network indicator size plus padding; in
	 * landscape the margin is 0.
	 */
	private void updateViewPagerMargin(){
		DragCheckViewPager viewGroup = viewPager;
		if (viewGroup != null){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewGroup.getLayoutParams();
			int orient = getResources().getConfiguration().orientation;
			boolean landscape = orient == Configuration.ORIENTATION_LANDSCAPE;
			int topMargin = landscape? 0: networkIndicatorSize;
			if (topMargin != 0){
				params.topMargin = topMargin;
			} else {
				params.topMargin = 0;
			}
			viewPager.setLayoutParams(params);
		}
	}
	
	/**
	 * Returns the name DeviceManager gives the first camera of the page, not its id, or an empty
	 * string when the page has no cameras.
	 */
	private String getAgentUidForPage(int currentPage){
		ArrayList<IpcamInfo> pageArray = MediaUtils.getPageItems(currentPage);
		if (pageArray != null && pageArray.size() >= 1){
			IpcamInfo ipcam = pageArray.get(0);
			String agentUid = ipcam.getIpcamId();
			String agentName = DeviceManager.getInstance().getIpcamName(agentUid);			
			return agentName;
		} else {
			return "";
		}
	}
	
	/**
	 * If the page's grid adapter exists, it gets the pending flag through setAllMuted and the flag
	 * is cleared. Otherwise the flag is raised so gridListener applies it once the adapter is
	 * ready. Either way, MediaUtils starts the page's cameras.
	 */
	private void startVideosStreaming(int pageNumber) {
		CameraGridAdapter adapter = getGridAdapter(pageNumber);
		if (adapter != null){
			adapter.setAllMuted(startStreamingPending);
			startStreamingPending = false;
		} else {
			startStreamingPending = true;
		}
		logInfo("-- MultiVideo::startVideosStreaming() pageNumber"
				+ pageNumber + " gridAdapter:" + adapter);
		ArrayList<IpcamInfo> appsInThisPage = MediaUtils.getPageItems(
				pageNumber);
		MediaUtils.startAll(appsInThisPage);
	}
	
	/**
	 * Walks the devices in list order, adding each one's page count, until it reaches the device
	 * whose address equals the camera's OPU id. It then adds the camera's page within that device.
	 * Example: device A with 6 cameras (2 pages) before device B, with the camera at index 5 in B,
	 * gives 2 + floor(5/4) = 3. Devices with no cameras add no pages, matching refreshVideoPages.
	 * An unknown camera, a missing list or no matching device yields page 0.
	 */
	private int findPageForAgent(String agentUid) {
		ArrayList<Device> opuList = DeviceManager.getInstance().getOpuList();
		IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(agentUid);
		if (ipcam == null || opuList == null) {
			return 0;
		}
		int pageIndex = 0;
		Iterator<Device> iterator = opuList.iterator();
		while (iterator.hasNext()) {
			Device device = iterator.next();
			if (device == null){
				continue;
			}
			ArrayList<IpcamInfo> agentList = device.getEntries();
			if (agentList != null && agentList.size() > 0) {
				String opuId = ipcam.getOpuId();
				if (opuId.equals(device.getAddress())) {
					int agentIndex = indexOfAgent(agentList, agentUid);
					pageIndex += (int) Math.floor((float) agentIndex / 4);
					return pageIndex;
				} else {
					int itemsPerPage = (int) (4.0f);
					pageIndex += (int) Math.ceil((float) (agentList.size()) / itemsPerPage);
				}
			}
		}
		return 0;
	}

	public int getPageCount() {
		return pageCount;
	}

	@Override
	public void onConnected(String agentUid) {
		logInfo("onStartMedia for " + agentUid);
		MediaUtils.startMedia(agentUid, false);
	}
	
	/**
	 * Page grids are tagged with their page index, so this finds a page's GridView only while its
	 * fragment view is attached. Returns null with no pager, no such view or any failure.
	 */
	public CameraGridAdapter getGridAdapter(int page){
		try {
			if (viewPager == null){
				return null;
			}
			GridView grid = (GridView)viewPager.findViewWithTag(page);
			if (grid == null){
				return null;
			}
			return (CameraGridAdapter)grid.getAdapter();
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}


	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the single-view screen started in onDisconnected. The page holding the
		// returned camera becomes currentPage, which the following onResume uses when it rebuilds
		// the pager.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String retAgentUid = data.getStringExtra("AGENT_UID");
					currentPage = findPageForAgent(retAgentUid);
					singleViewAgentUid = retAgentUid;
					return;
				}
			}
		}
		return;
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored from onSaveInstanceState until onResume clears stateSaved.
		if (stateSaved){
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Bars are hidden in landscape and the grid is paused. Sizes are recomputed before the
		// cells relayout so they use the new height, and restoreGridState then rebuilds the pages.
		super.onConfigurationChanged(newConfig);

		boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape){
			tabBar.setVisibility(View.GONE);
			actionBar.setVisibility(View.GONE);
		} else {
			tabBar.setVisibility(View.VISIBLE);
			actionBar.setVisibility(View.VISIBLE);
		}
		try {
			pauseCurrentGrid();
			updateContentSizes();
			for (int i = 0; i < getPageCount(); ++i) {
				CameraGridAdapter adapter = getGridAdapter(i);
				if (adapter != null){
					adapter.relayoutCells();
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		restoreGridState();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flipvideo);
		actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.video));
		actionBar.setOnActionBarListener(new FinishActivityListener(this));
		logInfo("onCreate");
		adLifecycleObserver = new AdLifecycleObserver(this);
		getLifecycle().addObserver(adLifecycleObserver);
		if (decoderHandler == null){
			decoderHandler = new DecoderHandler(this);
		} else {
			decoderHandler.setActivity(this);
		}

		MediaUtils.resetQueue();
		
		tabBar = findViewById(R.id.tab_bar);
		currentPage = OGApplication.getInstance().getAppState();

		networkIndicator = (ImageView) findViewById(R.id.network_indicator);
		// Top margin used in portrait: indicator size plus its padding, in pixels.
		networkIndicatorSize = (int)getResources().getDimension(
				R.dimen.network_traffic_indicator_size) 
				+ (int)getResources().getDimension(
						R.dimen.network_traffic_indicator_padding);
	
		StartMediaServiceManager.getInstance()
			.startMediaService(getApplicationContext());

		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
		statusBarHeight = ViewUtils.getStatusBarHeight(this);
		// Fixed heights of the tab bar, page indicator and action bar, converted from dp to pixels
		// for updateContentSizes.
		tabBarHeight = (int)TypedValue.applyDimension(
						   TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		pageIndicatorHeight = (int)TypedValue.applyDimension(
						   TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								48, getResources().getDisplayMetrics());
		DragonUiHelper.setupTabBar(this, R.drawable.tab_multi);
		DragonUiHelper.checkPlayServices(this);		
	}
	
	@Override
	protected void onDestroy() {
		try{
			StartMediaServiceManager.getInstance().stopMediaService();
			super.onDestroy();
			logInfo("onDestroy()");
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		logInfo("onPause");
		
		paused = true;
		noVideos = false;
		
		MessageSender messageSender = MessageSender.getInstance();
		messageSender.getMediaManager().deleteObserver(this);
		DeviceManager.getInstance().deleteObserver(this);	
		UserManager.getInstance().deleteObserver(this);
		messageSender.removeListener(OGFlipMultiVideoActivity.class.getName());
		StartMediaServiceManager.getInstance().setListener(null);	
	
		logInfo("m_singleViewAgentUid=" + singleViewAgentUid);
		try {
			for (int i = 0; i < getPageCount(); ++i) {
				try {
					stopVideosStreamingExcept(i, singleViewAgentUid);
					CameraGridAdapter adapter = getGridAdapter(i);
					if (adapter != null){
						adapter.refresh();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if (singleViewAgentUid == null) {					
				messageSender.getMediaManager().stopAllStreams();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			OGApplication.getInstance().setAppState(
					viewPager.getCurrentItem());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//Clear reference for GC
		viewPager = null;
		pageIndicator = null;
		System.gc();
		logInfo("onPause DONE");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		logInfo("onPostResume");
		try {
			if (AppSession.isLoggedIn()) {
				pagerAdapter.notifyDataSetChanged();
				logInfo("MultiVideo::onPostResume() going to call showingPage()");
				onPageShowing();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		logInfo("onResume()");
		if (decoderHandler != null){
			decoderHandler.setActivity(this);
		}

		stateSaved = false;
		startStreamingPending = true;
		paused = false;
		boolean landscape = getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
		if (landscape){
			tabBar.setVisibility(View.GONE);
			actionBar.setVisibility(View.GONE);
		} else {
			tabBar.setVisibility(View.VISIBLE);
			actionBar.setVisibility(View.VISIBLE);
		}
		updateContentSizes();
		try {
			OGApplication.getInstance().getSessionManager().setCurrentActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MessageSender messageSender = MessageSender.getInstance();	
		messageSender.addListener(OGFlipMultiVideoActivity.class.getName(), decoderHandler);
		messageSender.getMediaManager().addObserver(this);
		DeviceManager.getInstance().addObserver(this);
		UserManager.getInstance().addObserver(this);
		PushNoticeHandler.setActivity(this);

		StartMediaServiceManager.getInstance().setListener(this); 
		
		if (AppSession.isLoggedIn()) {
			refreshVideoPages();
		} else {
			logInfo("not loggged in yet, update fragments ui later");
			noVideos = true;
		}		
		// Cleared after the rebuild, so the camera chosen for single view before pausing no longer
		// protects its stream.
		singleViewAgentUid = null;
		networkIndicator.setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		stateSaved = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		OGApplication.getInstance().getSessionManager().counter = 0;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onError(String agentUid) {
		logInfo("onStopMedia for " + agentUid);
		MediaUtils.stopAndForget(agentUid);
	}
	
	/**
	 * Both log helpers write only while AppSession.isDeviceConnected() is false. Each line is
	 * prefixed with the caller's method name and this instance's hash, which tells old and new
	 * instances apart after recreation.
	 */
	public void logDebug(String msg){
		if (!AppSession.isDeviceConnected()) {
			Log.d(TAG, "[" + CallerTrace.currentMethodName() + "] " + this.hashCode() + " " + msg);
		}
	}

	public void logInfo(String msg){
		if (!AppSession.isDeviceConnected()) {
			Log.i(TAG, "[" + CallerTrace.currentMethodName() + "] " + this.hashCode() + " " + msg);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		try {
			if (data instanceof Packet) {
				handleHeaderUpdate(data);
        		logInfo("header:" + data);
        	} else if (data instanceof Link) {
        		logInfo("hbrConnected " + (Link)data);
        		MessageSender.getInstance().getMediaManager().refreshDecoders();
			} else if (data instanceof BaseDecoder){
				updateDecoder(data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dispatches on the packet group name. IPDLIST rebuilds only while noVideos is set, while
	 * IPDLIST_CACHE and REMOVE_USER_NOTICE always rebuild. CONNECT_STATUS is handled only for TYPE
	 * "2", with STATUS "1" taken as connected. REMOVE_DEVICE with TID "1" rebuilds, and with TID
	 * "2" it is treated as a disconnect of DUID.
	 */
	private void handleHeaderUpdate(Object data){
		Packet packet = (Packet) data;
		String groupName = packet.getGroupName();
		if ("IPDLIST".equals(groupName)){
			if (noVideos) {
				logInfo("MultiVideo::update() IPDLIST");
				noVideos = false;
				refreshOnUiThread();
			}
		} else if ("IPDLIST_CACHE".equals(groupName)){
			logInfo("MultiVideo::update() IPDLIST from diskcache");
			refreshOnUiThread();
		} else if ("CONNECT_STATUS".equals(groupName)) {
			String opuUid = packet.lookupValue("DUID");
			String type = packet.lookupValue("TYPE");
			String connected = packet.lookupValue("STATUS");
			logInfo("In MultiView::update() got CONNECT_STATUS");
			if (type.equals("2")) {
				boolean statusConnected = "1".equals(connected);
				onConnectStatusChanged(opuUid, statusConnected);
			}
		} else if ("ADD_USER_ACCEPT".equals(groupName)){
			noVideos = true;
		} else if ("REMOVE_USER_NOTICE".equals(groupName)){
			refreshOnUiThread();
		} else if ("REMOVE_DEVICE".equals(groupName)){
			String tid = packet.lookupValue("TID");
			if (tid.equals("1")) {
				refreshOnUiThread();
			} else if (tid.equals("2")) {
				onConnectStatusChanged(packet.lookupValue("DUID"), false);
			}		
		}
	}
	
	@Override
	public void onStartMediaTimeout(String agentUid) {
		logInfo("onStartMediaTimeout for " + agentUid);
		if (viewPager == null){
			return;
		}
		int curPosition = viewPager.getCurrentItem();
		CameraGridAdapter curAdapter = getGridAdapter(curPosition);
		if (curAdapter == null){
			return;
		}
		if (curAdapter.hasPlayer(agentUid)){
			curAdapter.stopStream(agentUid);
		}
	}


	@Override
	public void onDisconnected(String agentUid) {
		try {
			logInfo("startSingleVideo " + agentUid);
			// search from opu list
			ArrayList<Device> opuList = DeviceManager.getInstance().getOpuList();
			for (Device device : opuList) {
				ArrayList<IpcamInfo> agentList = device.getEntries();
				if (agentList == null) {
					continue;
				}
				Iterator<IpcamInfo> agentIter = agentList.iterator();
				while (agentIter.hasNext()) {
					IpcamInfo ipcam = agentIter.next();
					String ipcamUid = ipcam.getIpcamId();
					if (ipcamUid != null && ipcamUid.equals(agentUid)) {
						if (ipcam.isLineActive()) {
							singleViewAgentUid = agentUid;
							Intent intent = new Intent(
									OGFlipMultiVideoActivity.this,
									OGVideoActivity.class);
							intent.putExtra("agentUid", ipcam.getIpcamId());
							intent.putExtra("dispname",
									ipcam.getOpuName() + ":"
											+ ipcam.getDisplayName());
							intent.putExtra("function", ipcam.getFunction());
							startActivityForResult(intent, 1);
						}
						return;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			singleViewAgentUid = null;
		}
	}
	
	private void stopVideosStreamingForPage(int pageNumber) {
		stopVideosStreamingExcept(pageNumber, null);
	}

	/**
	 * Pauses the page's cells, then hands its cameras to MediaUtils.switchTo together with
	 * agentUid. That argument is null from stopVideosStreamingForPage and singleViewAgentUid from
	 * onPause.
	 */
	private void stopVideosStreamingExcept(int pageNumber, String agentUid) {
		CameraGridAdapter adapter = getGridAdapter(pageNumber);
		if (adapter != null){
			adapter.pauseAll();
		}
		logInfo("-- MultiVideo::stopVideosStreaming() pageNumber"
				+ pageNumber);
		ArrayList<IpcamInfo> appsInThisPage = MediaUtils.getPageItems(
				pageNumber);
		MediaUtils.switchTo(appsInThisPage, agentUid);
	}
	
	/**
	 * Without a pager, a non-null decoder is queued. With a pager, the decoder is offered to the
	 * current page's adapter; if warn is enabled and attachIfMatch accepts it, the page is
	 * reselected. A null argument replays the queue. The replayed calls find the pager present and
	 * never add to the list, so iterating it and then clearing it stays consistent.
	 */
	private void updateDecoder(Object decoder){
		try {			
			boolean ready = ValueChecks.isNonEmptyValue(viewPager);
			if (ready) {
				if (ValueChecks.isNonEmptyValue(decoder)) {
					BaseDecoder bdecoder = (BaseDecoder) decoder;
					if (ValueChecks.isNonEmptyValue(bdecoder)) {
						int curPage = viewPager.getCurrentItem();
						CameraGridAdapter curAdapter = getGridAdapter(
								curPage);
						
						if (ValueChecks.isNonEmptyValue(curAdapter)) {
							if (bdecoder.isWarnEnabled() && curAdapter.attachIfMatch(this, bdecoder)) {
								logInfo("==> UpdateDecoder:" + bdecoder.hashCode() + " page:"
										+ curPage + " adapter:" + curAdapter.hashCode());
								viewPager.setCurrentItem(curPage);
							}
						}
						logDebug("decoder arrived " + bdecoder.getUid());
					} else {
						logDebug("decoder null");
					}
				} else { //send pending decoders
					Iterator<Object> iter = pendingDecoders.iterator();
					while (iter.hasNext()){
						Object delayed = iter.next();
						updateDecoder(delayed);
					}
					pendingDecoders.clear();
				}
			} else {
				if (ValueChecks.isNonEmptyValue(decoder)){
					pendingDecoders.add(decoder);
				}
			}
		} catch (Exception e){
			logger.logException(e, "updateDecoder");
		} 
	}
	
	/**
	 * Acts only when the page on screen plays opuUid. On a disconnect, the stream is forgotten and
	 * the cell starts it again. On a connect, the page's streams are stopped and onPageShowing
	 * starts them again.
	 */
	private void onConnectStatusChanged(String opuUid, boolean connected) {
		try {
			final int curPage = viewPager.getCurrentItem();
			final CameraGridAdapter curAdapter = getGridAdapter(curPage);
			if (curAdapter.hasPlayer(opuUid)) {
				final String agentUid = opuUid;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!connected) {
							MediaUtils
									.stopAndForget(agentUid);
							curAdapter.startStream(agentUid);
						} else {
							stopVideosStreamingForPage(curPage);
							try {
								onPageShowing();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Linear search by camera id. A missing camera yields 0, the same as the first entry, so it
	 * maps to the device's first page.
	 */
	private int indexOfAgent(ArrayList<IpcamInfo> agentList, String agentUid) {
		int len = agentList.size();
		for (int i = 0; i < len; i++) {
			IpcamInfo agent = agentList.get(i);
			if (agent != null
					&& agent.getIpcamId().equals(agentUid)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Connection callbacks from MessageSender, registered in onResume under this class name. Each
	 * reads the activity from activityRef and returns when none is there.
	 */
	private static class DecoderHandler extends ConnStateAdapter {
		public DecoderHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void onLoggedIn() {
			super.onLoggedIn();
		}

		@Override
		public void onMediaLinkChanged(String agentUid, int state) {
			final OGFlipMultiVideoActivity activity = (OGFlipMultiVideoActivity)activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			int position = activity.viewPager.getCurrentItem();
			CameraGridAdapter gridAdapter = activity.getGridAdapter(position);
			if (gridAdapter == null){
				return;
			}
			if (gridAdapter.hasPlayer(agentUid)){
				gridAdapter.setStatus(agentUid, state);
			}			
		}
		
		@Override
		public void onKeepAliveRoundTrip(final long timestamp) {
			final OGFlipMultiVideoActivity activity = (OGFlipMultiVideoActivity)
					activityRef.get();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					MediaUtils.updateDot(activity.networkIndicator, timestamp);
				}
			});			
		}

		@Override
		public void onMediaError(String agentUid, String status) {
			super.onMediaError(agentUid, status);
			final OGFlipMultiVideoActivity activity = (OGFlipMultiVideoActivity)
					activityRef.get();
			int statusCode = 0;
			try {
				statusCode = Integer.parseInt(status);
			} catch (Exception error){
				statusCode = 0;
			}

			try {
				DeviceResourceMaps.hbrMessages.get(statusCode).intValue();
			} catch (Exception e){
			}
			Log.e(TAG, "MultiVideo::onVideoErr() agentUid:"
					+ agentUid + " status:" + status);
			
			if (agentUid == null){
				if (activity == null) {
					return;
				}
				try {
					int pages = activity.pagerAdapter.getCount();
					for (int i = 0; i < pages; ++i){
						VideoGridFragment f = (VideoGridFragment)activity.pagerAdapter.getItem(i);
						f.getAdapter().onVideoError(agentUid, statusCode);
					}
					activity.refreshOnUiThread();
				} catch (Exception e){
					e.printStackTrace();
				}
			}else {
				try {
					MediaUtils.stopAndForget(agentUid);
					if (activity != null) {
						int position = activity.viewPager.getCurrentItem();
						CameraGridAdapter gridAdapter = activity.getGridAdapter(position);
						if (gridAdapter == null){
							return;
						}
						if (!gridAdapter.hasPlayer(agentUid)){
							gridAdapter.addPendingError(agentUid, statusCode);
							return;
						}
						if (gridAdapter.hasPlayer(agentUid)) {
							gridAdapter.onVideoError(agentUid, statusCode);
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}		
			}
		}
	}
	
	/**
	 * One grid fragment per page
	 */
	private class VideoPagerAdapter extends FragmentStatePagerAdapter{
		public VideoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getItemPosition(Object ab) {
			// Returning POSITION_NONE for every fragment makes notifyDataSetChanged destroy and
			// recreate all pages; restoreGridState and the rebuild paths depend on this.
			return -2; // POSITION_NONE
		}
		@Override
		public int getCount() {
			return getPageCount();
		}
		@Override
		public Fragment getItem(int position){
			// Each new fragment reports its ready adapter through adapterListener, which forwards
			// to the listener set by setupViewPager, if any.
			VideoGridFragment fragment = 
					(VideoGridFragment)VideoGridFragment.getFragment(position);
			fragment.setOnAdapterReadyListener(adapterListener);
			return fragment;
		}
		public void setListener(GridAdapterListener listener){
			this.listener = listener;
		}
		private GridAdapterListener listener;
		private VideoGridFragment.OnAdapterReadyListener adapterListener 
			= new VideoGridFragment.OnAdapterReadyListener(){
			@Override
			public void onAdapterReady(CameraGridAdapter adapter, int position) {
				if (ValueChecks.isNonEmptyValue(listener)){
					listener.onAdapterReady(adapter, position);
				}
			}
		};
		public void onPageChanged(int position){
			
		}
	}
	/**
	 * Created in onCreate before any page is built; DecoderHandler reads it through the activity.
	 */
	VideoPagerAdapter pagerAdapter;
}
