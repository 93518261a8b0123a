/*
 * Base helper that ties a sensor screen to its Activity. loadIntent reads the OPU id, the sensor
 * id and a SensorInfo, and closes the activity when no OPU id is given. startObserving and
 * stopObserving register and remove this object with SensorDataObserver and an inner observer with
 * DeviceManager. That inner observer calls onServicePolicyChanged for SERVICE_POLICY packets about
 * this OPU. setProgressVisible records the wanted state and applies it to one shared
 * ProgressDialog on the UI thread.
 */
package com.ralvovo.dragon.sensor2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.ralvovo.dragon.sensor.SensorDataObserver;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

public abstract class SensorScreen implements Observer
{
	private SensorInfo sensorData;
	protected String opuUid;
	protected String sensorUid;

	Activity activity;
	SensorDataObserver deviceManager;

	private ProgressDialog progressDialog;
	private boolean progressVisible;
	/**
	 * Reads progressVisible when it runs, so several quick calls end at the last value set.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (activity == null)
			{
				return;
			}
			if (progressVisible)
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.show();
				}
			} else
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		}
	};

	SensorScreen(Activity activity)
	{
		this.activity = activity;
		deviceManager = SensorDataObserver.getInstance();

		progressDialog = new ProgressDialog(this.activity,
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(this.activity.getString(R.string.please_wait));
		progressDialog.setCancelable(true);
	}

	public SensorInfo getSensorData()
	{
		return sensorData;
	}

	public void stopObserving()
	{
		deviceManager.stop();
		deviceManager.deleteObserver(this);
		DeviceManager.getInstance().deleteObserver(serviceObserver);
	}

	public void startObserving()
	{
		deviceManager.start(this);
		deviceManager.addObserver(this);
		DeviceManager.getInstance().addObserver(serviceObserver);
	}

	public void setProgressVisible(boolean visible)
	{
		progressVisible = visible;
		activity.runOnUiThread(progressUpdater);
	}

	public String getOpuUid()
	{
		return opuUid;
	}

	public void loadIntent(Intent intent)
	{
		opuUid = intent.getStringExtra("OPU_UID");
		sensorData = (SensorInfo) intent.getSerializableExtra("SENSORDATA");

		// The id inside SensorInfo takes precedence over the SENSOR_UID extra.
		if (sensorData != null)
		{
			sensorUid = sensorData.getSensorId();
		} else
		{
			sensorUid = intent.getStringExtra("SENSOR_UID");
		}

		// finish() only asks the activity to close; the fields read above stay set.
		if ((opuUid == null) || (opuUid.isEmpty()))
		{
			this.activity.finish();
		}
	}

	public Activity getActivity()
	{
		return activity;
	}

	/**
	 * Called from serviceObserver when a SERVICE_POLICY packet's AGENT_UID equals opuUid.
	 */
	abstract void onServicePolicyChanged();

	private Observer serviceObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			Packet packet = (Packet) data;
			if (packet.getGroupName().equals("SERVICE_POLICY"))
			{
				if (packet.lookupValue("AGENT_UID").equals(opuUid))
				{
					onServicePolicyChanged();
				}
			}
		}
	};
}
