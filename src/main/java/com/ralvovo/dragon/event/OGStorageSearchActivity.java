/*
 * Lets the user pick one OPU, optionally some of its cameras and sensors, and a range of days,
 * then starts OGQueryEventActivity with request code 1 to fetch stored events. Choosing an OPU
 * rebuilds the camera and sensor lists from DeviceManager. The year, month and day wheels edit one
 * shared Calendar and write the date into whichever date field was tapped last. startSearch saves
 * the range to the "date" preferences, and onResume reads it back into the date fields. A
 * successful query result goes to the hosting StorageTabActivity as a replay intent and sets
 * resultPending, which makes onStart relaunch the search from this activity's intent extras and
 * makes onResume skip its reset.
 */
package com.ralvovo.dragon.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.EventManager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.SelectableListAdapter;
import com.ralvovo.model.Device;
import com.ralvovo.model.DeviceInfo;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OGStorageSearchActivity extends BaseActivity {

	private TextView	opuTextView;
	private LinearLayout	searchLayout;
	private ImageView 	opuExpandView, ipcamExpandView, sensorExpandView;
	private TextView 	noRecordText;
	private ViewGroup ipcamView, sensorView;

	private ListView 		opuListView, ipcamListView, sensorListView;
	private SelectableListAdapter opuAdapter, ipcamAdapter, sensorAdapter;
	private View datePickerLayout;
	private TextView startText, endText;
	private ViewGroup startView, endView;

	private AbstractWheel yearWheel, monthWheel, dayWheel;
	/**
	 * Maps a year-wheel index to its year: index i holds 2000 + i, lining up with the 2000–2099
	 * wheel adapter.
	 */
	private int[] years;
	/**
	 * Working date shared by all wheel listeners and the date field listener; each full onResume
	 * replaces it with the current time.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Chooses which text field wheel scrolls write into: true for the start field, false for the
	 * end field.
	 */
	private boolean startSelected = true;
	private ActionBar actionBar;
	//ArrayList list for OPU ID and Name pairs
	private ArrayList<DeviceInfo> opuList = new ArrayList<DeviceInfo>();
	//ArrayList for IP cam ID and name pairs under selected OPU
	private ArrayList<DeviceInfo> ipcamList = new ArrayList<DeviceInfo>();
	//ArrayList for Sensor ID and name pairs under selected OPU
	private ArrayList<DeviceInfo> sensorList = new ArrayList<DeviceInfo>();

	/**
	 * Stays null until an OPU item is clicked; while it is null the search button does nothing.
	 */
	private DeviceInfo 	selectedOpu;
	private int selectedOpuPosition;

	/**
	 * Extras of the last query without the reload bundle itself; they are attached to the replay
	 * intent so the search can be relaunched.
	 */
	private Bundle searchBundle;
	/**
	 * Set after a RESULT_OK for request 1 and cleared by any non-OK result.
	 */
	private boolean resultPending;

	//Re-run the last search from the saved reload bundle
	private void rerunLastSearch() {
		// Runs only after a query has returned an event, so an ordinary start of the screen never
		// relaunches a search.
		if(!resultPending) {
			return;
		}
		// Read from the intent that started this activity, not from the query result; when the
		// extra is absent nothing is relaunched.
		Bundle bundle = getIntent().getBundleExtra("search.reload.bundle");
		if(bundle != null) {
			Intent intent = new Intent(this,OGQueryEventActivity.class);
			intent.putExtras(bundle);
			searchBundle = bundle;
			// Reuses request code 1 so the result goes through the same branch of
			// onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Called only from ActionBarCallback once selectedOpu is set; a date that fails to parse, or
	 * any other exception, is printed and no query starts.
	 */
	private void startSearch() {
		String startString = startText.getText().toString(),
		endString = endText.getText().toString();
		try {
			Date start = DateUtils.parseDate(startString),
				 end = DateUtils.parseDate(endString);
			// Widens the range to whole days: the start day begins at 00:00:00 and the end day
			// finishes at 23:59:59, so the same date in both fields covers one full day.
			Calendar c = Calendar.getInstance();
			c.setTime(start);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			start = c.getTime();

			c.setTime(end);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			end = c.getTime();

			// Because of the widening, this only triggers when the end day is earlier than the
			// start day; equal days give 00:00:00 before 23:59:59 and pass.
			if(end.before(start)) {
				DragonUiHelper.showCustomToast(this,
						getString(R.string.end_greater_start), true);
				return;
			}

			// onResume reads "start" and "end" back to refill the date fields next time; the OPU
			// values are stored alongside them.
			SharedPreferences pref = getSharedPreferences(
					"date", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("start", start.getTime());
			editor.putLong("end", end.getTime());
			editor.putString("opuName", selectedOpu.getType());
			editor.putString("opuId", selectedOpu.getName());
			editor.apply();

			EventManager.getInstance().reset();
			Intent queryIntent = new Intent(this,OGQueryEventActivity.class);
			// Times travel as decimal strings of epoch milliseconds, not as long extras.
			queryIntent.putExtra("start", ""+start.getTime());
			queryIntent.putExtra("end", ""+end.getTime());
			queryIntent.putExtra("opuName", selectedOpu.getType());
			queryIntent.putExtra("opuId", selectedOpu.getName());
			// opuName comes from getType(), opuId from getName() and ownerUid from getAddress(),
			// the same getters used for the OPU label and for loadDevices.
			queryIntent.putExtra("ownerUid",selectedOpu.getAddress());
			ArrayList<String> ipcamUids = new ArrayList<>();
			for(final DeviceInfo ipcamInfo : ipcamList) {
				if (ipcamInfo.isEnabled()) { //if selected then add ipcam uid to array list
					ipcamUids.add(ipcamInfo.getName());
				}
			}
			// Each uid list is attached only when at least one entry is ticked; with none ticked
			// the extra is absent rather than empty.
			if(!ipcamUids.isEmpty()) {
				queryIntent.putStringArrayListExtra("ipcamUid", ipcamUids);
			}
			ArrayList<String> sensorUids = new ArrayList<>();
			for(final DeviceInfo sensorInfo : sensorList) {
				if (sensorInfo.isEnabled()) { //if selected then add Sensor uid to array list
					sensorUids.add(sensorInfo.getName());
				}
			}
			if(!sensorUids.isEmpty()) {
				queryIntent.putStringArrayListExtra("sensorUid", sensorUids);
			}
			// The snapshot is taken before the reload bundle is added, so it does not contain
			// itself; onActivityResult forwards this same snapshot.
			searchBundle = queryIntent.getExtras();
			queryIntent.putExtra("search.reload.bundle", searchBundle);
			startActivityForResult(queryIntent,1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//process date picker
	class DateFieldClickListener implements View.OnClickListener {

		/**
		 * The picker is opened first because setDatePickerVisible resets both borders; the red
		 * border set afterwards marks the active field. If parsing fails, startSelected has
		 * already switched and the picker stays open, but the wheels and borders keep their state.
		 */
		@Override
		public void onClick(View view) {
			setDatePickerVisible(true);
			Date date;
			switch(view.getId()) {
			case R.id.end_view:
				startSelected = false;

				try {
					date = DateUtils.parseDate(endText.getText().toString());
					calendar.setTime(date);
					moveWheelsToCalendarDate();
					startView.setBackgroundResource(R.drawable.rectcorner);
		    		endView.setBackgroundResource(R.drawable.rectcorner_redborder);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.start_view:
				startSelected = true;

				try {
					date = DateUtils.parseDate(startText.getText().toString());
					calendar.setTime(date);
					moveWheelsToCalendarDate();
					startView.setBackgroundResource(R.drawable.rectcorner_redborder);
		    		endView.setBackgroundResource(R.drawable.rectcorner);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

	}

	//Move the year, month and day wheels to the current calendar date
	public void moveWheelsToCalendarDate() {
		// Finds the index whose year equals the calendar year; a year outside 2000–2099 leaves the
		// year wheel where it was.
		for (int i = 0; i < years.length; i++) {
			int year = calendar.get(Calendar.YEAR);
			if (years[i] == year) {
				yearWheel.setCurrentItem(i);
				break;
			}
		}
		// Calendar.MONTH is zero-based, matching the wheel index, since the month adapter starts
		// at 1 (index 0 shows 1).
		int month = calendar.get(Calendar.MONTH);
		monthWheel.setCurrentItem(month);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Day wheel index is the day minus one, e.g. the 15th is index 14.
		dayWheel.setCurrentItem(day - 1);
	}

	/**
	 * Position -1 closes the screen; the check item starts a search only once an OPU is chosen;
	 * any other item is ignored.
	 */
	class ActionBarCallback implements ActionBar.OnActionBarListener {

		@Override
		public void onActionBarItemClick(final int position) {
			if(position == -1) {
				OGStorageSearchActivity.this.finish();
				return;
			}
			//Search button touched
			ActionItem item = actionBar.getItem(position);
			int itemPos = item.getPosition();
			if (itemPos == R.id.action_bar_check) {
				if (selectedOpu != null) {
					startSearch();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_search);
		years = new int[100];
		for (int i = 2000; i < 2100; i++) {
			years[i - 2000] = i;
		}
		ArrayList<Device> devList = DeviceManager.getInstance().getOpuList();

		// Drops the OPU whose id is "0" before anything is shown or counted.
		devList = removeDefaultOpu(devList);

		actionBar = (ActionBar)findViewById(R.id.action_bar);

		// The search button exists only when at least one OPU remains; with none, onResume shows
		// the no-record text instead of the form.
		if (devList != null && devList.size() > 0) {
			actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
		}

		actionBar.setOnActionBarListener(new ActionBarCallback());

		actionBar.setTitle(getString(R.string.search));

		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		opuExpandView = (ImageView) findViewById(R.id.opu_expand_view);
		opuTextView = (TextView) findViewById(R.id.opuText);
	    opuListView = (ListView) findViewById(R.id.opuListView);
	    ipcamExpandView = (ImageView) findViewById(R.id.ipcam_expand_view);
	    ipcamView = (ViewGroup) findViewById(R.id.ipcam_view);
	    ipcamListView = (ListView) findViewById(R.id.IpcamListView);
	    sensorExpandView = (ImageView) findViewById(R.id.sensor_expand_view);
	    sensorView = (ViewGroup) findViewById(R.id.sensor_view);
	    sensorListView = (ListView) findViewById(R.id.sensorListView);
		datePickerLayout = findViewById(R.id.date_picker_layout);
		startView = (ViewGroup) findViewById(R.id.start_view);
		endView = (ViewGroup) findViewById(R.id.end_view);
		noRecordText = (TextView) findViewById(R.id.noRecordEvent);

		//setup opu list
		//get OPU device
		if (devList != null) {
			// Each OPU becomes an unselected DeviceInfo built from the device's address, firmware
			// and owner uid.
			for(int i = 0; i < devList.size(); i++) {
				Device dev = devList.get(i);
				DeviceInfo opuInfo = new DeviceInfo(
						dev.getAddress(),
						dev.getFirmware(),
						dev.getOwnerUid(), false);
				opuList.add(opuInfo);
			}
		}
		opuAdapter = new SelectableListAdapter(this, opuList);

		opuListView.setAdapter(opuAdapter);
		opuListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		opuListView.setOnItemClickListener(new OpuItemClickListener());

		//default opu is last time user chose
		selectedOpuPosition = AppSession.selectedPage;
		// performItemClick runs OpuItemClickListener, which selects the OPU and loads its cameras
		// and sensors; a stored position out of range, such as -1 or one past a removed OPU,
		// leaves nothing selected.
		if (selectedOpuPosition >= 0 && selectedOpuPosition < opuList.size()) {
			opuListView.performItemClick(
					opuAdapter.getView(selectedOpuPosition, null, null),
					selectedOpuPosition,
					opuAdapter.getItemId(selectedOpuPosition));
		}

		startText = (TextView) startView.findViewById(R.id.startText);
		endText = (TextView) findViewById(R.id.endText);

		//OPU list expand listener
		ViewGroup opuView = (ViewGroup)findViewById(R.id.opu_view);
		opuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (opuListView.getVisibility() == View.VISIBLE) {
					setOpuListVisible(false);
				} else {
					setOpuListVisible(true);
				}
			}

		});

		//Camera list expand listener
		ipcamView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ipcamListView.getVisibility() == View.VISIBLE) {
					setIpcamListVisible(false);
				} else {
					setIpcamListVisible(true);
				}
			}

		});
		//Sensor list expand listener
		sensorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sensorListView.getVisibility() == View.VISIBLE) {
					setSensorListVisible(false);
				} else {
					setSensorListVisible(true);
				}
			}

		});
		DateFieldClickListener clickListener = new DateFieldClickListener();
		startView.setOnClickListener(clickListener);
		endView.setOnClickListener(clickListener);

		yearWheel = (AbstractWheel) findViewById(R.id.yearView);
		monthWheel = (AbstractWheel) findViewById(R.id.monthView);
		dayWheel = (AbstractWheel) findViewById(R.id.dayView);
		yearWheel.setViewAdapter(new NumericWheelAdapter(this, 2000, 2099));
		monthWheel.setViewAdapter(new NumericWheelAdapter(this, 1, 12));
		// Starts with the length of the current month; the month listener rebuilds it whenever the
		// month changes.
		dayWheel.setViewAdapter(
				new NumericWheelAdapter(this, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		monthWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				// The day is moved to 1 before changing the month so the lenient Calendar cannot
				// roll into the next month, then clamped. Example: day 31, switching to month
				// index 1 in a non-leap year gives maximum 28, so the day becomes 28 and the day
				// wheel index 27.
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MONTH, wheel.getCurrentItem());
				calendar.set(Calendar.DAY_OF_MONTH,
						Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
				dayWheel.setViewAdapter(new NumericWheelAdapter(
						OGStorageSearchActivity.this, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
				dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
				if (startSelected) {
					startText.setText(DateUtils.formatDateOnly(calendar.getTime()));
				} else {
					endText.setText(DateUtils.formatDateOnly(calendar.getTime()));
				}
			}

			@Override
			public void onScrollingStarted(AbstractWheel wheel) {

			}

		});
		dayWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				// Wheel index plus one gives the day of month, e.g. index 0 is day 1.
				calendar.set(Calendar.DAY_OF_MONTH, wheel.getCurrentItem()+1);
				if (startSelected) {
					startText.setText(DateUtils.formatDateOnly(calendar.getTime()));
				} else {
					endText.setText(DateUtils.formatDateOnly(calendar.getTime()));
				}
			}

			@Override
			public void onScrollingStarted(AbstractWheel wheel) {

			}

		});
		yearWheel.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				// Year comes from the years table, so index 0 sets 2000.
				calendar.set(Calendar.YEAR, years[wheel.getCurrentItem()]);
				if (startSelected) {
					startText.setText(DateUtils.formatDateOnly(calendar.getTime()));
				} else {
					endText.setText(DateUtils.formatDateOnly(calendar.getTime()));
				}
			}

			@Override
			public void onScrollingStarted(AbstractWheel wheel) {

			}

		});
		// All three wheels wrap, so scrolling past December shows 1 again without changing the
		// year.
		yearWheel.setCyclic(true);
		dayWheel.setCyclic(true);
		monthWheel.setCyclic(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While a replay is showing, the selection and date fields are left as they were instead
		// of being reset.
		if(resultPending) return;
		ArrayList<Device> devList = removeDefaultOpu(DeviceManager.getInstance().getOpuList());
		if (devList == null || devList.size() == 0) {
			searchLayout.setVisibility(View.GONE);
			noRecordText.setVisibility(View.VISIBLE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			noRecordText.setVisibility(View.GONE);
			setOpuListVisible(false);
			setIpcamListVisible(false);
			setSensorListVisible(false);
			setDatePickerVisible(false);
			// Calendar is reset to now, so the wheels show today while the fields show the saved
			// range, or today when nothing was saved.
			calendar = Calendar.getInstance();
			SharedPreferences pref = getSharedPreferences(
					"date", Context.MODE_PRIVATE);
			long timeInMills = pref.getLong(
					"start", calendar.getTimeInMillis());
	        String dateTimeStr = DateUtils.formatDateOnly(new Date(timeInMills));
			startText.setText(dateTimeStr);
			timeInMills = pref.getLong("end", calendar.getTimeInMillis());
			dateTimeStr = DateUtils.formatDateOnly(new Date(timeInMills));
			endText.setText(dateTimeStr);
			moveWheelsToCalendarDate();
		}
		// Runs on every resume, including while resultPending is set.
		Activity parent = getParent();
		if(parent != null && parent instanceof StorageTabActivity) {
			((StorageTabActivity)parent).prepareReplayTab();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		rerunLastSearch();
	}

	/**
	 * Opening closes the three device lists; both branches clear the red border from both date
	 * fields.
	 */
	private void setDatePickerVisible(boolean bOpen) {
		if (bOpen) {
			datePickerLayout.setVisibility(View.VISIBLE);
			setOpuListVisible(false);
			setIpcamListVisible(false);
			setSensorListVisible(false);
		} else {
			DragonUiHelper.collapseView(datePickerLayout);
		}
		startView.setBackgroundResource(R.drawable.rectcorner);
		endView.setBackgroundResource(R.drawable.rectcorner);
	}

	  /**
	   * Opening the camera list closes the other lists and the date picker; closing touches only
	   * this list.
	   */
	  private void setIpcamListVisible(boolean bOpen) {
		    if (bOpen) {
		        ipcamListView.setVisibility(View.VISIBLE);
		        ipcamExpandView.setImageResource(R.drawable.expand_down_view);
		        setOpuListVisible(false);
		        setSensorListVisible(false);
		        setDatePickerVisible(false);
		    } else {
		    	DragonUiHelper.collapseView(ipcamListView);
		    	ipcamExpandView.setImageResource(R.drawable.expand_right_view);
		    }
	  }

	  /**
	   * Opening calls the other setters only with false, and the false branches never call other
	   * setters, so the mutual calls stop after one level.
	   */
	  private void setOpuListVisible(boolean bOpen) {
		    if (bOpen) {
		    	opuListView.setVisibility(View.VISIBLE);
		    	opuExpandView.setImageResource(R.drawable.expand_down_view);
		    	setIpcamListVisible(false);
		    	setSensorListVisible(false);
		    	setDatePickerVisible(false);
		    } else {
		    	DragonUiHelper.collapseView(opuListView);
		    	opuExpandView.setImageResource(R.drawable.expand_right_view);
		    }
	  }

	/**
	 * Same pattern for the sensor list: opening closes the rest, closing collapses only this list.
	 */
	private void setSensorListVisible(boolean bOpen) {
		if (bOpen) {
			sensorListView.setVisibility(View.VISIBLE);
			sensorExpandView.setImageResource(R.drawable.expand_down_view);
			setOpuListVisible(false);
			setIpcamListVisible(false);
			setDatePickerVisible(false);
		} else {
			DragonUiHelper.collapseView(sensorListView);
			sensorExpandView.setImageResource(R.drawable.expand_right_view);
		}
	}
	/**
	 * Query IPCam and Sensors list of the OPU and load them into list views
     */
	private void loadDevices(final String opuId) {
		// A null or empty id leaves the current camera and sensor lists untouched.
		if(opuId == null || opuId.isEmpty()) return ;
		// Lists are rebuilt from scratch, so ticks from a previously chosen OPU never carry over
		// and new entries start unticked.
		ipcamList.clear();
		sensorList.clear();
		Device dev = DeviceManager.getInstance().findOpuByUid(opuId);
		for (final IpcamInfo ipcamInfo : dev.getEntries()) {
			DeviceInfo deviceInfo = new DeviceInfo(
					ipcamInfo.getIpcamId(), ipcamInfo.getName(), dev.getOwnerUid(), false);
			ipcamList.add(deviceInfo);
		}
		// The whole camera section is hidden when the OPU has no cameras, and likewise for sensors
		// below.
		if(ipcamList.isEmpty()) {
			ipcamView.setVisibility(View.GONE);
		} else {
			ipcamView.setVisibility(View.VISIBLE);
			ipcamAdapter = new SelectableListAdapter(this, ipcamList);
			ipcamListView.setAdapter(ipcamAdapter);
			ipcamListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			ipcamListView.setOnItemClickListener(new IpcamItemClickListener());
		}
		for (final SensorInfo sensorInfo : dev.getDevices()) {
			//if PanelId = "0" means this sensor under the OPU
			if(sensorInfo.getPanelId() != null && !sensorInfo.getPanelId().equals("0")) continue;
			DeviceInfo deviceInfo = new DeviceInfo(
					sensorInfo.getSensorId(), sensorInfo.getName(), dev.getOwnerUid(), false);
			sensorList.add(deviceInfo);
		}
		if(sensorList.isEmpty()) {
			sensorView.setVisibility(View.GONE);
		} else {
			sensorView.setVisibility(View.VISIBLE);
			sensorAdapter = new SelectableListAdapter(this, sensorList);
			sensorListView.setAdapter(sensorAdapter);
			sensorListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			sensorListView.setOnItemClickListener(new SensorItemClickListener());
		}
	}

	/**
	 * Removes only the first entry with id "0" from the list it is given and returns that same
	 * list; null in gives null out.
	 */
	private ArrayList<Device> removeDefaultOpu(ArrayList<Device> devList) {
		if (devList == null)
			return null;
		Device defaultDevice = null;
		for (Device item : devList) {
			if ("0".equals(item.getId())) {
				defaultDevice = item;
				break;
			}
		}

		devList.remove(defaultDevice);

		return devList;
	}

	/**
	 * Listener when OPU item selected, we will resolve corresponding IPCam and Sensors
	 * and load them into list views
	 */
	private class OpuItemClickListener implements AdapterView.OnItemClickListener {
		public OpuItemClickListener() {

		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A position past the end of the list is logged and ignored.
			if(position >= opuList.size()) {
				Log.e("OGStorageSearchActivity", "Position index is greater than array size!");
				return;
			}
			// All flags are cleared before the clicked one is set, so exactly one OPU is enabled
			// in the data itself, not only in the ListView.
			for(int i = 0; i < opuList.size(); i++) {
				DeviceInfo info = opuList.get(i);
				info.setEnabled(false);
			}
			selectedOpu = opuList.get(position);
			selectedOpu.setEnabled(true);
			opuAdapter.notifyDataSetChanged();
			// The label shows getType(), while loadDevices receives getName() as the OPU uid.
			opuTextView.setText(selectedOpu.getType());
			setOpuListVisible(false);
			selectedOpuPosition = position;
			// The position is stored in AppSession.selectedPage, which onCreate reads to preselect
			// the same OPU.
			AppSession.selectedPage = position;
			loadDevices(selectedOpu.getName());
		}
	}

	private class IpcamItemClickListener implements AdapterView.OnItemClickListener {
		public IpcamItemClickListener() {

		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A position past the end of the list is logged and ignored.
			if(position >= ipcamList.size()) {
				Log.e("OGStorageSearchActivity", "IPcam clicked position is greater than array size!");
				return;
			}
			DeviceInfo ipcam = ipcamList.get(position);
			// Each click toggles the entry. startSearch reads these flags to build the
			// uid lists.
			ipcam.setEnabled(!ipcam.isEnabled());
			ipcamAdapter.notifyDataSetChanged();
		}
	}

	private class SensorItemClickListener implements AdapterView.OnItemClickListener {
		public SensorItemClickListener() {

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position >= sensorList.size()) {
				Log.e("OGStorageSearchActivity", "Sensor clicked position is greater than array size!");
				return;
			}
			DeviceInfo sensor = sensorList.get(position);
			// Toggles the tick; startSearch sends every ticked sensor's getName() value as
			// sensorUid.
			sensor.setEnabled(!sensor.isEnabled());
			sensorAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 1:
				// The event and its "from" value are copied into a new intent for
				// OGReplayActivity, together with searchBundle so the search can be relaunched
				// later.
				Bundle bundle = intent.getExtras();
				OpuDevice opuDevice = (OpuDevice) bundle.get("event");
				String from = bundle.getString("from");
				Intent stupidIntent = new Intent();
				stupidIntent.putExtra("event", opuDevice);
				stupidIntent.putExtra("from", from);
				stupidIntent.setClass(OGStorageSearchActivity.this, OGReplayActivity.class);
				stupidIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				stupidIntent.putExtra("search.reload.bundle", searchBundle);
				// Assumes this activity is hosted by StorageTabActivity, which shows the replay.
				StorageTabActivity parent = (StorageTabActivity)getParent();
				parent.showReplayIntent(stupidIntent);
				// Makes the next onStart relaunch the search and the next onResume skip its reset.
				resultPending = true;
				return;
			}
		} else {
			// Any non-OK result clears the flag, so the following resume resets the form normally;
			// a RESULT_OK with another request code leaves it unchanged.
			resultPending = false;
		}
	}

	@Override
	public void onBackPressed() {
		//ignore back presses while the activity is already finishing
		if(!isFinishing())
			super.onBackPressed();
	}
}
