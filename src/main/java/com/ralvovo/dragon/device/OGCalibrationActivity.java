/*
 * Runs bed-sensor calibration and shows the sensor's measurement direction. The activity observes
 * SensorDataManager between onStart and onStop; onResume disables both calibration buttons and
 * requests the "CALI" parameters, and the SENSORDATAPARAM reply decides which button is enabled
 * again. Pressing a button sends a BED_CALIBRATION control and starts a 60-second countdown whose
 * end requests the parameters again, so the screen advances by repeated query and reply. A
 * SENSORDATACTRL_ACK for CHANGE_DIRECTION updates the direction, and UI changes from observer
 * callbacks go through runOnUiThread.
 */
package com.ralvovo.dragon.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.sensor.SensorRecord;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceCommandSender;
import app.control.SensorDataManager;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class OGCalibrationActivity extends BaseActivity implements View.OnClickListener, Observer {

	private TextView directionText;
	private TextView emptyBedButton;
	private TextView occupiedBedButton;
	private TextView emptyRemainText;
	private TextView occupiedRemainText;
	/**
	 * The single active timer; cancelled before a new one is created and in onStop.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * Read from the starting intent and sent with every request and control.
	 */
	private String sensorUid;
	private String opuUid;
	/**
	 * Index into directionValues as a decimal string; null until the firmware record or an
	 * acknowledgement supplies it.
	 */
	private String direction;
	private String[] directionValues;
	
	private void cancelTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
	}

	private void disableButtons() {
		emptyBedButton.setEnabled(false);
		emptyBedButton.setTextColor(getResources().getColor(R.color.light_gray));
		occupiedBedButton.setEnabled(false);
		occupiedBedButton.setTextColor(getResources().getColor(R.color.light_gray));
	}

	/**
	 * Integer.valueOf picks the label, so "1" shows the second entry of direction_value_list.
	 */
	private void showDirection() {
		if (direction != null)
			directionText.setText(directionValues[Integer.valueOf(direction)]);
	}

	/**
	 * Sends control value "0" and counts down from 60 on the empty-bed label; the occupied label
	 * is cleared so only one countdown shows.
	 */
	private void startEmptyCalibration() {
		cancelTimer();
		emptyBedButton.setEnabled(false);
		emptyBedButton.setTextColor(getResources().getColor(R.color.light_gray));
		emptyRemainText.setTextColor(getResources().getColor(R.color.light_gray));
		emptyRemainText.setText(String.valueOf(60));
		occupiedRemainText.setText("");
		countDownTimer = new CountdownTimer(60000L, 1000L, "1", true).start();
		SensorDataManager.getInstance().sendControl(opuUid, sensorUid, "BED_CALIBRATION", "0");
	}
	
	/**
	 * Sends control value "1" and counts down on the occupied-bed label instead.
	 */
	private void startOccupiedCalibration() {
		cancelTimer();
		occupiedBedButton.setEnabled(false);
		occupiedBedButton.setTextColor(getResources().getColor(R.color.light_gray));
		occupiedRemainText.setTextColor(getResources().getColor(R.color.light_gray));
		occupiedRemainText.setText(String.valueOf(60));
		emptyRemainText.setText("");
		countDownTimer = new CountdownTimer(60000L, 1000L, "2", true).start();
		SensorDataManager.getInstance().sendControl(opuUid, sensorUid, "BED_CALIBRATION", "1");	
	}
	
	/**
	 * Leaves only the empty-bed button active.
	 */
	private void enableEmptyButton() {
		emptyBedButton.setEnabled(true);
		emptyBedButton.setTextColor(getResources().getColor(R.color.blue));
		occupiedBedButton.setEnabled(false);
		occupiedBedButton.setTextColor(getResources().getColor(R.color.light_gray));
	}

	/**
	 * Re-reads direction from the cached firmware record. If the record has no direction, the previous
	 * value is kept.
	 */
	private void fetchDirection() {
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	SensorRecord sensor = SensorDataManager.getInstance().getFirmwareInfo(sensorUid);
        		if (sensor != null && sensor.getMeasurementDirection() != null)
        			direction = sensor.getMeasurementDirection();		
        		if (direction != null)
        			directionText.setText(directionValues[Integer.valueOf(direction)]);
            }
        });
	}
	
	private void showErrorDialog(int msgId) {
		DragonUiHelper.createAlertDialog(this, R.string.error, msgId, R.string.ok, null).show();
	}
	
	
	
	/**
	 * Phase "1" enables only the empty-bed button, "2" only the occupied-bed button; any other
	 * phase leaves the buttons as they are.
	 */
	private void applyEmptyState(String status) {
		if (status.equals("1"))
			enableEmptyButton();
		else if (status.equals("2")) {
			emptyBedButton.setEnabled(false);
			emptyBedButton.setTextColor(getResources().getColor(R.color.light_gray));
			occupiedBedButton.setEnabled(true);
			occupiedBedButton.setTextColor(getResources().getColor(R.color.blue));
		}
	}
	
	/**
	 * Mirror of applyEmptyState: phase "1" enables the occupied-bed button, "2" the empty-bed
	 * button.
	 */
	private void applyOccupiedState(String status) {
		if (status.equals("1")) {
			emptyBedButton.setEnabled(false);
			emptyBedButton.setTextColor(getResources().getColor(R.color.light_gray));
			occupiedBedButton.setEnabled(true);
			occupiedBedButton.setTextColor(getResources().getColor(R.color.blue));
		} else if (status.equals("2"))
			enableEmptyButton();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_bcg_measurement_direction:
				// Hands over the current direction; the label is refreshed later from
				// acknowledgements or fetchDirection.
				OGMeasurementActivity.start(this, sensorUid, opuUid, direction);
				break;
			case R.id.tv_empty_bed_calibration:				
				startEmptyCalibration();
				break;
			case R.id.tv_occupied_bed_calibration:
				startOccupiedCalibration();
				break;
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration);
        
        directionValues = getResources().getStringArray(R.array.direction_value_list);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.calibration));
		actionBar.setOnActionBarListener(new FinishActivityListener(this));
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_bcg_measurement_direction);
		layout.setOnClickListener(this);
		directionText = (TextView) findViewById(R.id.direction_value);
		
		emptyBedButton = (TextView) findViewById(R.id.tv_empty_bed_calibration);
		emptyBedButton.setOnClickListener(this);

		occupiedBedButton = (TextView) findViewById(R.id.tv_occupied_bed_calibration);
		occupiedBedButton.setOnClickListener(this);
		
		emptyRemainText = (TextView) findViewById(R.id.empty_remain_seconds);
		occupiedRemainText = (TextView) findViewById(R.id.occupied_remain_seconds);

		Intent intent = getIntent();
		sensorUid = intent.getStringExtra("SENSOR_UID");		
		opuUid = intent.getStringExtra("OPU_UID");
		// Without a firmware record or its direction, the label stays unset until a later reply.
		SensorRecord sensor = SensorDataManager.getInstance().getFirmwareInfo(sensorUid);
		if (sensor != null) {
			if (sensor.getMeasurementDirection() != null)
				direction = sensor.getMeasurementDirection();
		}
		showDirection();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both buttons stay disabled until a SENSORDATAPARAM reply enables one; the query is sent
		// only while logged in.
		disableButtons();
		if (AppSession.isLoggedIn())
			DeviceCommandSender.getInstance().getSensorDataParam(sensorUid, opuUid, "CALI");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with deleteObserver in onStop, so packets are handled only while the activity is
		// started.
		SensorDataManager.getInstance().addObserver(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		SensorDataManager.getInstance().deleteObserver(this);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		try {
			if (data instanceof Packet) {
			    Packet packet = (Packet) data;
				List<KeyValueItem> keyValues = packet
						.getKeyValues().getPairs();
				String groupName = packet.getGroupName();
				// Packets for other sensors are ignored.
				if (!packet.lookupValue("SENSOR_UID").equals(sensorUid))
					return;
				if (groupName.equals("SENSORDATACTRL_ACK")) {
					String controlType = "";
					String controlValue = "";
					String status = "";
					for (Iterator<KeyValueItem> i = keyValues.iterator(); i
							.hasNext();) {
						KeyValueItem item = i.next();
						Log.i(tag, " SENSORDATACTRL_ACK key:" + item.getKey()
								+ " value:" + item.getValue());
						// CTRLVALUE is kept only when a CTRLTYPE naming one of the two types came
						// before it.
						if (item.getKey().equals("CTRLTYPE")) {
							controlType = item.getValue();
						} else if (item.getKey().equals("CTRLVALUE")) {
							if (controlType.equals("BED_CALIBRATION")) {
								controlValue = item.getValue();
							} else if (controlType.equals("CHANGE_DIRECTION")) {
								controlValue = item.getValue();
							}
						} else if (item.getKey().equals("STATUS")) {
							status = item.getValue();
						}
						// Called after every key, so it sees partial values; it acts only once
						// controlType is CHANGE_DIRECTION, and a status that is not JSON makes its
						// parse throw inside its own catch.
						handleControlAck(controlType, controlValue, status);
					}
				} else if (groupName.equals("SENSORDATAPARAM")) {
					
					String status = "";
					String phase = "";
					String step = "";
					String param = "";
					// Values arrive as PARAMNAME then PARAMVALUE pairs and each value is stored
					// under the preceding name, so PARAMNAME=phase then PARAMVALUE=2 sets phase to
					// "2".
					for (Iterator<KeyValueItem> i = keyValues.iterator(); i.hasNext();) {
						KeyValueItem item = i.next();
						if (item.getKey().equals("PARAMNAME"))
							param = item.getValue();
						else if (item.getKey().equals("PARAMVALUE")) {
							if (param.equals("status"))
								status = item.getValue();
							else if (param.equals("phase")) {
								phase = item.getValue();
							} else if (param.equals("step")) {
								step = item.getValue();
							}
						}
					}
					handleCalibrationStatus(status, phase, step);
					// The direction is read again after each parameter reply.
					fetchDirection();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Maps the device status to button state on the UI thread: "0" and unknown codes apply the
	 * occupied-bed rules, "-2" enables the empty-bed button, and "8" shows an error and applies
	 * the empty-bed rules.
	 */
	private void handleCalibrationStatus(final String status, final String phase, final String step) {
		this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				switch (status) {
					case "0":
						applyOccupiedState(phase);
						break;
					// These statuses ask the user: redo applies the empty-bed rules for the phase,
					// proceed the occupied-bed rules.
					case "2":
					case "3":
					case "7":
						showWarningDialog(R.string.calibration_warning, phase);
						break;
					case "-1":
						Log.i(tag, " CALIBRATION_STATUS Status:-1");
						cancelTimer();
						// Starts a silent 5-second timer whose onFinish queries "CALI" again, so
						// status -1 keeps polling until another status arrives.
						countDownTimer = new CountdownTimer(5 * 1000, 5 * 1000, phase, false).start();
						break;
					case "-2":
						enableEmptyButton();
						break;
					case "8":
						showErrorDialog(R.string.bed_sensor_not_responding);
						applyEmptyState(phase);
						break;
					default:
						applyOccupiedState(phase);
						break;
				}
			}
		});
	}

	/**
	 * Passes the two ids that onCreate reads back.
	 */
	public static void start(Context context, String sensorUid, String opuUid) {  
	       Intent intent = new Intent();  
	       intent.setClass(context, OGCalibrationActivity.class);
	       intent.putExtra("SENSOR_UID", sensorUid);
	       intent.putExtra("OPU_UID", opuUid);
	       context.startActivity(intent);  
	    }

	private void showWarningDialog(int msgId, final String phase) {
		DragonUiHelper.createTwoButtonDialog(this, R.string.warning, msgId, R.string.redo, R.string.proceed,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyEmptyState(phase);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyOccupiedState(phase);
			}
		}).show();
	}
	
	protected void handleControlAck(final String controlType, final String controlValue, final String status) {
		try {
			if (controlType.equals("CHANGE_DIRECTION")) {
				// The status is JSON; a non-zero errno leaves the direction unchanged.
				JSONObject obj = new JSONObject(status);
				if (obj.getInt("errno") != 0)
					return;
				// "NORMAL" maps to index "1" and "INVERTED" to "0"; any other value keeps the old
				// direction, which is still written to the record.
				if ("NORMAL".equals(controlValue)) {
					direction = "1";
				} else if ("INVERTED".equals(controlValue)) {
					direction = "0";
				}
				// Updating the cached record keeps later fetchDirection calls in line with this
				// change.
				SensorRecord sensor = SensorDataManager.getInstance().getFirmwareInfo(sensorUid);
				if (sensor != null)
					sensor.setMeasurementDirection(direction);
				
				this.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
						if (direction != null)
							directionText.setText(directionValues[Integer.valueOf(direction)]);
		            }
		        });		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drives one countdown label: type "1" is the empty-bed label, anything else the occupied one.
	 * With showCountdown false the timer is silent and serves only its query on finish.
	 */
	private class CountdownTimer extends CountDownTimer {

		private boolean showCountdown;
		private String timerType;
		
		CountdownTimer(long millisInFuture, long countDownInterval, String type, boolean showCountdown) {
			super(millisInFuture, countDownInterval);
			this.timerType = type;
			this.showCountdown = showCountdown;
		}
		
		@Override
		public void onFinish() {
			if ("1".equals(timerType))
				emptyRemainText.setText("");
			else
				occupiedRemainText.setText("");
			// Every finished timer, shown or silent, asks the sensor for its current calibration
			// state.
			DeviceCommandSender.getInstance().getSensorDataParam(sensorUid, opuUid, "CALI");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (showCountdown) {
				if ("1".equals(timerType))
					emptyRemainText.setText(String.valueOf(millisUntilFinished / 1000));
				else
					occupiedRemainText.setText(String.valueOf(millisUntilFinished / 1000));
			}
		}
		
	}
}
