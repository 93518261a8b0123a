/*
 * Runs the form for adding or editing a guest access code on a lock. The form has a name, an
 * access code, an email, and two schedule panels (start and end), each with day, hour, minute and
 * AM/PM wheels. onResume registers the activity as a DeviceManager observer, caches the existing
 * codes and, when a lock code id was passed in, requests that code. update() fills the form from
 * the LOCK_CODE reply and closes the activity or shows an error on save or delete
 * acknowledgements. Each panel keeps a base date text and a day offset, and the current wheel
 * positions are added to them to produce the dates that are shown and sent.
 */
package com.ralvovo.dragon.lock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

import app.proto.packet.Packet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class OGLockAddGuestActivity extends BaseActivity implements Observer {

	private TextView nameView;
	private TextView accessCodeView;
	private TextView emailView;
	private Button removeButton;

	private String sensorUid;
	private String lockCodeId;
	private String guestName;
	private String accessCode;
	private SchedulePicker schedulePicker;
	/**
	 * Holds the most recent error or confirm dialog, so it can be dismissed before a new one
	 * replaces it.
	 */
	private AlertDialog dialog;
	private ActionBar actionBar;
	private String guestEmail;
	/**
	 * Raw START_TIME and END_TIME values from the last LOCK_CODE packet. They are kept apart from
	 * the panels, whose startDateText is rewritten by applyScheduleTo, so hasUnsavedChanges can
	 * compare against what was loaded.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Set false on every resume and true when a matching LOCK_CODE packet arrives; removal is
	 * allowed only while it is true.
	 */
	private boolean codeLoaded;
	/**
	 * Shown after each save or delete command is sent, and cancelled when update() receives the
	 * matching acknowledgement.
	 */
	private LockWaitDialog lockCodeSyncer;
	/**
	 * Snapshot of the lock's users taken in onResume, used only for the duplicate-code check.
	 */
	private ArrayList<UserCodeItem> existingCodes;

	/**
	 * Checks name, email and access code in that order, then duplicates, then the schedule; the
	 * first failure shows a dialog and returns before anything is sent.
	 */
	private void validateAndSave() {

		String strName = nameView.getText().toString().trim();
		String strCode = accessCodeView.getText().toString().trim();
		String strUserEmail = emailView.getText().toString().trim();

		String invalidMsg = LockInputValidator.validateUserName(this, strName, 1);
		if (invalidMsg != null) {
			showErrorDialog(invalidMsg);
			return;
		}
		invalidMsg = LockInputValidator.validateEmail(this, strUserEmail);
		if (invalidMsg != null) {
			showErrorDialog(invalidMsg);
			return;
		}
		invalidMsg = LockInputValidator.validateAccessCode(this, strCode);
		if (invalidMsg != null) {
			showErrorDialog(invalidMsg);
			return;
		}
		String strDuplicate = getResources().getString(R.string.duplicate_code);
		if (isDuplicateCode(strCode, lockCodeId)) {
			showErrorDialog(strDuplicate);
			return;
		}
		// Both times are built in the transfer format, so equal strings mean the same minute. If
		// formatSchedule fails for both panels it returns "" twice, and that pair is also rejected
		// as the same. An end time before the start time is not rejected here; only
		// WheelChangeListener marks it.
		String activeStartTime = formatSchedule(schedulePicker.turnOnPanel, true);
		String inActiveStartTime = formatSchedule(schedulePicker.turnOffPanel, true);
		if (activeStartTime.equals(inActiveStartTime)) {
			AlertDialog ald = DragonUiHelper.createAlertDialog(this, R.string.error, R.string.start_end_time_same,
					R.string.ok, null);
			ald.show();
			return;
		}

		DeviceCommandSender.getInstance().saveLockCode(
				sensorUid,
				lockCodeId,
				Integer.toString(1),
				strCode,
				strName,
				null,
				null,
				strUserEmail,
				activeStartTime, 
				inActiveStartTime
				);
		// The wait dialog stays up until update() receives SAVE_LOCK_CODE_ACK and cancels it.
		lockCodeSyncer.show();

	}

	/**
	 * Null values leave the current text in place, so a field is overwritten only once its value
	 * is known. Refreshing the panels also rebuilds the day wheel adapters.
	 */
	private void fillFields() {
		if (guestName != null)
			nameView.setText(guestName);
		if (accessCode != null)
			accessCodeView.setText(accessCode);
		if (guestEmail != null)
			emailView.setText(guestEmail);
		

		schedulePicker.refreshPanels(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_ls_add_guest);

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnActionBarListener(new ActionBarListener());
		actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);

		nameView = (TextView) findViewById(R.id.add_user_name);
		accessCodeView = (TextView) findViewById(R.id.add_user_accesscode);
		emailView = (TextView) findViewById(R.id.add_user_email);
		removeButton = (Button) findViewById(R.id.add_user_remove);

		// Must exist before onResume, because save, delete and the acknowledgement handler all use
		// it.
		lockCodeSyncer = new LockWaitDialog(this);

		// The lock code id decides the mode: present and non-empty means edit, otherwise add.
		Intent intent = getIntent();
		sensorUid = intent.getStringExtra("duid");
		lockCodeId = intent.getStringExtra("lock_code_id");
		guestName = intent.getStringExtra("name");
		intent.getStringExtra("typeName");
		intent.getIntExtra("totalUser", 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addObserver in onResume, so packets are delivered only while the activity is
		// in the foreground.
		DeviceManager.getInstance().deleteObserver(this);
	}

	public void onRemoveUser(View view) {
		// Nothing happens until the code has been loaded and the activity is editing an existing
		// code.
		if (view.getId() == R.id.add_user_remove && codeLoaded) {
			if ((lockCodeId != null) && !"".equals(lockCodeId)) {
				if ((dialog != null) && dialog.isShowing())
					dialog.dismiss();

				final String strName = getString(R.string.mng_intg_lc_guest_code);
				dialog = DragonUiHelper
						.createConfirmDialog(
								this,
								R.string.remove,
								String.format(getString(R.string.mng_intg_lc_remove_user_warning), strName),
								R.string.remove,
								R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The delete command is sent only after the user confirms;
										// its DEL_LOCK_CODES_ACK is handled in update().
										DeviceCommandSender.getInstance().deleteLockCode( sensorUid, Integer.toString(1), lockCodeId);
										lockCodeSyncer.show();
									}

								});
				dialog.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DeviceManager.getInstance().addObserver(this);
		// Re-read on each resume so the duplicate check sees the current user list.
		existingCodes = DeviceManager.getInstance().getLockUsers(sensorUid);
		codeLoaded = false;

		// The picker is built once. On every resume its panels are reset to no startDateText, so
		// they show the current time until a code is loaded.
		if (schedulePicker == null)
			schedulePicker = new SchedulePicker(this);
		else
			schedulePicker.turnOnPanel.startDateText = schedulePicker.turnOffPanel.startDateText = null;
		fillFields();

		// In edit mode the stored code is requested here, and the form is filled when update()
		// receives the LOCK_CODE reply.
		if ((lockCodeId != null) && !"".equals(lockCodeId)) {
			actionBar.setTitle(getString(R.string.mng_intg_lc_edit_guest));
			DeviceCommandSender.getInstance().getLockCode(sensorUid, String.valueOf(1),
					lockCodeId);
			actionBar.setOnActionBarListener(new ActionBarListener());
		} else {
			actionBar.setTitle(getString(R.string.mng_intg_lc_add_guest));
			removeButton.setVisibility(View.GONE);
		}
	}

	public void showErrorDialog(String error) {
		if ((dialog != null) && dialog.isShowing())
			dialog.dismiss();
		dialog = DragonUiHelper.createAlertDialog(this, R.string.error, error,
				R.string.ok, null);
		dialog.show();
	}

	/**
	 * Owns the start and end panels and toggles their wheel areas when a panel header is clicked.
	 */
	class SchedulePicker implements View.OnClickListener {
		private SchedulePanel turnOnPanel;
		private SchedulePanel turnOffPanel;

		public SchedulePicker(BaseActivity activity) {
			bindViews(activity);
		}

		@Override
		public void onClick(View v) {
			if (v == turnOnPanel.layout) {
				setPanelVisible(turnOffPanel, false);
				togglePanel(turnOnPanel);
			} else if (v == turnOffPanel.layout) {
				setPanelVisible(turnOnPanel, false);
				togglePanel(turnOffPanel);
			}
		}

		private void bindViews(BaseActivity activity) {
			turnOnPanel = new SchedulePanel();
			turnOnPanel.layout = (ViewGroup) activity.findViewById(R.id.add_user_turnon_layout);
			turnOnPanel.summaryView = (TextView) activity.findViewById(R.id.add_user_turnon_textview);
			turnOnPanel.wheelLayout = (ViewGroup) activity.findViewById(R.id.add_user_turnon_wheel_layout);
			turnOnPanel.dayWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnon_days_wheel);
			turnOnPanel.hourWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnon_hour_wheel);
			turnOnPanel.minuteWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnon_minute_wheel);
			turnOnPanel.ampmWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnon_ampm_wheel);
			setupWheels(activity, turnOnPanel);

			turnOffPanel = new SchedulePanel();
			turnOffPanel.layout = (ViewGroup) activity.findViewById(R.id.add_user_turnoff_layout);
			turnOffPanel.summaryView = (TextView) activity.findViewById(R.id.add_user_turnoff_textview);
			turnOffPanel.wheelLayout = (ViewGroup) activity.findViewById(R.id.add_user_turnoff_wheel_layout);
			turnOffPanel.dayWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnoff_days_wheel);
			turnOffPanel.hourWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnoff_hour_wheel);
			turnOffPanel.minuteWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnoff_minute_wheel);
			turnOffPanel.ampmWheel = (WheelVerticalView) activity.findViewById(R.id.add_user_turnoff_ampm_wheel);
			setupWheels(activity, turnOffPanel);
		}

		public void refreshPanels(BaseActivity activity) {
			applyScheduleTo(activity, turnOnPanel);
			applyScheduleTo(activity, turnOffPanel);
		}

		/**
		 * Hour labels run "01" to "12" (index 0 is 1 o'clock), and minute labels run "00" to "59",
		 * so the minute index equals the minute. The AM/PM labels are the locale's short names.
		 * The day wheel gets only cyclic mode here; its adapter is set later in applyScheduleTo.
		 */
		private void setupWheels(BaseActivity activity, SchedulePanel panel) {
			String hours[] = new String[12];
			for (int j = 1; j <= 12; j++) {
				hours[j - 1] = String.format(Locale.getDefault(), "%02d", j);
			}
			String minutes[] = new String[60];
			for (int j = 0; j < 60; j++) {
				minutes[j] = String.format(Locale.getDefault(), "%02d", j);
			}
			String[] meridiems = new String[2];
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.AM_PM, Calendar.AM);
			meridiems[0] = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());
			calendar.set(Calendar.AM_PM, Calendar.PM);
			meridiems[1] = calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault());

			panel.dayWheel.setCyclic(true);

			AbstractWheelTextAdapter adapter = new ArrayWheelAdapter<>(activity, hours);
			adapter.setItemResource(R.layout.wheel_text_centered);
			adapter.setItemTextResource(R.id.text);
			panel.hourWheel.setViewAdapter(adapter);
			panel.hourWheel.setCyclic(true);

			adapter = new ArrayWheelAdapter<>(activity, minutes);
			adapter.setItemResource(R.layout.wheel_text_centered);
			adapter.setItemTextResource(R.id.text);
			panel.minuteWheel.setViewAdapter(adapter);
			panel.minuteWheel.setCyclic(true);

			adapter = new ArrayWheelAdapter<>(activity, meridiems);
			adapter.setItemResource(R.layout.wheel_text_centered);
			adapter.setItemTextResource(R.id.text);
			panel.ampmWheel.setViewAdapter(adapter);
			panel.ampmWheel.setCyclic(false);

			// The listener registers itself on all four wheels in its constructor, so the instance
			// does not need to be stored.
			new WheelChangeListener(panel);
			panel.layout.setOnClickListener(this);
		}

		private void togglePanel(SchedulePanel panel) {
			setPanelVisible(panel, !isPanelVisible(panel));
		}

		/**
		 * Sets the wheels from the panel's startDateText, or from the current time when it is
		 * null. It then rebases startDateText and builds the day wheel adapter around that base.
		 * Any exception is printed and the panel is left as far as it got.
		 */
		private void applyScheduleTo(Context context, SchedulePanel panel) {
			try {
				Calendar scheduleCal = (Calendar) Calendar.getInstance().clone();

				SimpleDateFormat ampmFormat = LockInputValidator.DATE_TIME_AM_PM_FORMAT;
				if (panel.startDateText == null)
					panel.startDateText = ampmFormat.format(scheduleCal.getTime());

				prepareCalendar(scheduleCal);
				scheduleCal.setTime(ampmFormat.parse(panel.startDateText));
				// Calendar.HOUR is 0 to 11, where 0 means 12. Index = (HOUR + 11) % 12, so HOUR 0
				// maps to index 11 ("12") and HOUR 3 maps to index 2 ("03").
				panel.hourWheel.setCurrentItem((scheduleCal.get(Calendar.HOUR) + 11) % 12);
				panel.minuteWheel.setCurrentItem(scheduleCal.get(Calendar.MINUTE));
				panel.ampmWheel.setCurrentItem(scheduleCal.get(Calendar.AM_PM));

				// The offset from daysBetween between now and the schedule date.
				panel.dayOffset = DayWheelAdapter.daysBetween(Calendar.getInstance().getTime(), scheduleCal.getTime());
				Calendar dayCal;
				// A future schedule starts the day wheel from today, otherwise from the stored date
				if (panel.dayOffset > 0) {
					dayCal = (Calendar) Calendar.getInstance().clone();
				} else {
					dayCal = scheduleCal;
					panel.dayOffset = 0;
				}
				// The base date moves back 7 days while the offset moves forward 7. For example,
				// with an offset of 3 the result is 10 and the base is today minus 7, so with the
				// day wheel at item 0 the computed date is base + 10 = today + 3.
				panel.dayOffset += 7;
				dayCal.add(Calendar.DAY_OF_YEAR, -7);
				dayCal.set(Calendar.HOUR, scheduleCal.get(Calendar.HOUR));
				dayCal.set(Calendar.MINUTE, scheduleCal.get(Calendar.MINUTE));
				dayCal.set(Calendar.AM_PM, scheduleCal.get(Calendar.AM_PM));

				// startDateText now holds the shifted base date, not the loaded value;
				// getScheduleDate and formatSchedule add the offsets back.
				panel.startDateText = ampmFormat.format(dayCal.getTime());

				AbstractWheelTextAdapter adapter = new DayWheelAdapter(
						context, dayCal, panel.dayOffset);
				adapter.setItemResource(R.layout.wheel_text_centered);
				adapter.setItemTextResource(R.id.text);
				panel.dayWheel.setViewAdapter(adapter);

				// The initial summary uses the long display format, not the transfer format.
				panel.summaryView.setText(formatSchedule(panel, false));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private boolean isPanelVisible(SchedulePanel panel) {
			return panel.wheelLayout.getVisibility() == View.VISIBLE;
		}

		private void setPanelVisible(SchedulePanel panel, boolean isVisible) {
			panel.wheelLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	// Returns true when the form differs from the values that were loaded
	private boolean hasUnsavedChanges() {
		// If either stored time is null or cannot be parsed, both fall back to the same current
		// Date.
		SimpleDateFormat ampmFormat = LockInputValidator.DATE_TIME_AM_PM_FORMAT;
		Date oldTime;
		Date newTime;
		try {
			oldTime = ampmFormat.parse(startTime);
			newTime = ampmFormat.parse(endTime);
		} catch (Exception e) {
			e.printStackTrace();
			oldTime = new Date();
			newTime = oldTime;
		}
		
		// A field whose loaded value is null never equals the form text, so while accessCode or
		// guestEmail is null the form counts as changed.
		return  (!nameView.getText().toString().equals(guestName)) 
				|| (!accessCodeView.getText().toString().equals(accessCode))
				|| (!emailView.getText().toString().equals(guestEmail)) 
				|| (getScheduleDate(schedulePicker.turnOnPanel).getTime() != oldTime.getTime())
				|| (getScheduleDate(schedulePicker.turnOffPanel).getTime() != newTime.getTime());
	}

	/**
	 * Handles action bar clicks: id -1 takes the leave path, which asks for confirmation only when
	 * the form has changes, and any other id saves.
	 */
	class ActionBarListener implements ActionBar.OnActionBarListener {
		@Override
		public void onActionBarItemClick(int buttonId) {
			if (buttonId == -1) {
				if (hasUnsavedChanges()) {
					DragonUiHelper.showLeaveAppConfirm(OGLockAddGuestActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							validateAndSave();
						}
					});
				} else 
					finish();
			} else {
				validateAndSave();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			// Packets from DeviceManager are read by group name; a cast failure or missing value
			// is caught below and logged.
			Packet i = (Packet) data;
			String command = i.getGroupName();
			FileUtils.ignoreLog(i);
			if (command.equals("LOCK_CODE")) {
				
				// Only the sensor UID is compared, not the lock code id.
				if (i.lookupValue("SENSOR_UID").equals(sensorUid)) {
					guestName = i.lookupValue("NAME");
					accessCode = i.lookupValue("CODE");
					guestEmail = i.lookupValue("GUEST_EMAIL");

					// These raw values feed the panels, and applyScheduleTo later rebases them.
					schedulePicker.turnOnPanel.startDateText = i.lookupValue("START_TIME");
					schedulePicker.turnOffPanel.startDateText = i.lookupValue("END_TIME");
					
					startTime = schedulePicker.turnOnPanel.startDateText;
					endTime = schedulePicker.turnOffPanel.startDateText;
					codeLoaded = true;
					// fillFields touches views, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fillFields();
						}
					});
				}
			} else if (command.equals("SAVE_LOCK_CODE_ACK") || command.equals("DEL_LOCK_CODES_ACK")) {
				// Each acknowledgement first clears the wait dialog, whatever its status.
				lockCodeSyncer.cancel();
				String status = i.lookupValue("STATUS");
				String error_msg = null;
				
				// Statuses 500 and 422 show the packet's ERROR text, or a generic failure message
				// when that text is empty. Status 402 shows the not-responding message. Any other
				// status, including a missing one, counts as success and closes the activity.
				if ("500".equals(status) || "422".equals(status)) {
					String err_txt = i.lookupValue("ERROR");
					if (err_txt != null && !"".equals(err_txt))
						error_msg = err_txt;
					else
						error_msg = (String) getResources().getText(R.string.mng_intg_lc_update_fail_warning);
				} else if ("402".equals(status)) {
					error_msg = getString(R.string.door_lock_is_not_responding_);
				}else{
					finish();
					return ;
				}
				final String finalMsg = error_msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DragonUiHelper.createAlertDialog(OGLockAddGuestActivity.this, R.string.error, finalMsg, R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						}).show();
					}
				});
			}
		} catch (Exception e) {
			Log.w("OGLock", e.getMessage());
		}
	}
	
	/**
	 * Returns true when another entry already uses the code. The entry being edited is skipped
	 * because its id matches. With a null id (adding), a match on any entry counts, since
	 * equals(null) is false.
	 */
	private boolean isDuplicateCode(String newCode, String currentCodeId) {
		if (existingCodes != null && !existingCodes.isEmpty()) {
			for (UserCodeItem cItem : existingCodes) {
				if ((newCode.equals(cItem.getCode()) && !cItem.getLockCodeId().equals(currentCodeId)))
					return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the panel's date from its base text plus the wheel positions. A null base or a
	 * failure yields the current time.
	 */
	private Date getScheduleDate(SchedulePanel panel) {
		Date ret;
		try {
			SimpleDateFormat ampmFormat = LockInputValidator.DATE_TIME_FORMAT;
			String baseText = panel.startDateText;

			if (baseText != null) {
				// Day wheel index plus dayOffset, reduced modulo 4000; for example 3998 + 10 gives
				// 8.
				int dateOffset = (panel.dayWheel.getCurrentItem() + panel.dayOffset) % 4000;
				int hour = panel.hourWheel.getCurrentItem();
				int minute = panel.minuteWheel.getCurrentItem();
				int meridiem = panel.ampmWheel.getCurrentItem();
				Calendar cal = (Calendar) Calendar.getInstance().clone();

				cal.setTime(ampmFormat.parse(baseText));

				cal.add(Calendar.DAY_OF_YEAR, dateOffset);
				// Reverses the hour index mapping: index 11 becomes HOUR 0 (12 o'clock) and index
				// 2 becomes HOUR 3.
				cal.set(Calendar.HOUR, (hour + 1) % 12);
				cal.set(Calendar.AM_PM, meridiem);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);

				ret = cal.getTime();
			} else
				ret = new Date();
		} catch (Exception ex) {
			ex.printStackTrace();
			ret = new Date();
		}
		return ret;
	}
	
	/**
	 * Builds the panel's time as text: the transfer format when waytoTransfer is true, otherwise
	 * the long display format. On failure it returns "".
	 */
	private String formatSchedule(SchedulePanel panel, boolean waytoTransfer) {
		String ret = "";
		try {
			String baseText = panel.startDateText;
			int dateOffset = (panel.dayWheel.getCurrentItem() + panel.dayOffset) % 4000;
			int hour = panel.hourWheel.getCurrentItem();
			int minute = panel.minuteWheel.getCurrentItem();
			int meridiem = panel.ampmWheel.getCurrentItem();
			Calendar cal = (Calendar) Calendar.getInstance().clone();

			// The meridiem is not applied to this calendar; it is appended below as a separate
			// text suffix.
			cal.setTime(LockInputValidator.DATE_TIME_FORMAT.parse(baseText));
			cal.add(Calendar.DAY_OF_YEAR, dateOffset);
			cal.set(Calendar.HOUR, (hour + 1) % 12);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			Date date = cal.getTime();

			// A separate calendar is used only to look up the short AM/PM name for the chosen
			// meridiem index. With the US locale this gives "AM" or "PM".
			Calendar ampmCal = (Calendar) Calendar.getInstance().clone();
			ampmCal.set(Calendar.AM_PM, meridiem);

			// The transfer format is always sent with US locale
			SimpleDateFormat format = waytoTransfer ? LockInputValidator.DATE_TIME_FORMAT : LockInputValidator.DATE_TIME_LONG_FORMAT;
			Locale loc = waytoTransfer ? Locale.US : Locale.getDefault();
			ret = format.format(date);
			ret = ret + " " + ampmCal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, loc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	private void prepareCalendar(Calendar cal) {
	}

	/**
	 * Updates the summaries whenever any wheel of its panel changes.
	 */
	class WheelChangeListener implements OnWheelChangedListener {
		SchedulePanel panel;

		public WheelChangeListener(SchedulePanel panel) {
			this.panel = panel;
			this.panel.dayWheel.addChangingListener(this);
			this.panel.hourWheel.addChangingListener(this);
			this.panel.minuteWheel.addChangingListener(this);
			this.panel.ampmWheel.addChangingListener(this);
		}

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Redraws this panel's summary, then rechecks the end panel against the
						// start date, since either panel can change the result.
						panel.summaryView.setTextColor(getResources().getColor(R.color.blue));
						panel.summaryView.setText(getOuterActivity().formatSchedule(panel, false));
						Date turnOnText = getScheduleDate(schedulePicker.turnOnPanel);
						Date turnOffText = getScheduleDate(schedulePicker.turnOffPanel);
						String strTrunOff = schedulePicker.turnOffPanel.summaryView.getText().toString();
						SpannableString turnOffSpan = new SpannableString(strTrunOff);
						// An end time not after the start time is shown struck through in red
						if (turnOnText.getTime() >= turnOffText.getTime()) {
							schedulePicker.turnOffPanel.summaryView.setTextColor(getResources().getColor(R.color.red));
							turnOffSpan.setSpan(new StrikethroughSpan(), 0, strTrunOff.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							schedulePicker.turnOffPanel.summaryView.setText(turnOffSpan);
						} else {
							schedulePicker.turnOffPanel.summaryView.setTextColor(getResources().getColor(R.color.blue));
							schedulePicker.turnOffPanel.summaryView.setText(strTrunOff);
						}
					}
				});

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		final OGLockAddGuestActivity getOuterActivity() {
			return OGLockAddGuestActivity.this;
		}
	}

	/**
	 * View and state holder for one schedule panel.
	 */
	class SchedulePanel {
		private ViewGroup layout;
		private ViewGroup wheelLayout;
		private WheelVerticalView dayWheel;
		private WheelVerticalView hourWheel;
		private WheelVerticalView minuteWheel;
		private WheelVerticalView ampmWheel;
		private TextView summaryView;
		/**
		 * Base date text that the day offset and wheel positions are applied to; null means "use
		 * the current time" on the next refresh.
		 */
		private String startDateText;
		/**
		 * Added to the day wheel index to get the day offset from the base date; it includes the
		 * 7-day shift from applyScheduleTo.
		 */
		private int dayOffset;
	}
}
