/*
 * Lets the user pick a GPS calibration interval for one sensor from a single-choice list.
 * loadSensorInfo reads the OPU and sensor uids from the intent and looks up the sensor in
 * DeviceManager. onStart registers with SensorMessageHandler, shows a lock dialog and asks for the
 * current interval. The GPS_INTERVAL reply releases the lock, stores the value on the sensor and
 * checks the matching row. Tapping a different row sends that row's key and stores it locally. A
 * row position indexes both the display list and intervalKeys.
 */
package com.ralvovo.dragon.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.control.DeviceManager;
import app.control.SensorCommandSender;
import app.control.SensorMessageHandler;
import app.proto.packet.Packet;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import java.util.Observable;
import java.util.Observer;

public class OGCalibrationIntervalActivity extends SingleChoiceListFragment
    implements Observer
{

    private static final String TAG = OGCalibrationIntervalActivity.class.getSimpleName();
    private SensorInfo sensorInfo;
    private int savedIndex;
    private String opuUid;
    private String sensorUid;
    private String intervalKeys[];

    public OGCalibrationIntervalActivity()
    {
    }

    /**
     * Finds the row whose key equals the sensor's alarm-state value, ignoring case. No match, a
     * null value or an exception (sensorInfo or intervalKeys still null) all give 0, so the first
     * row is checked.
     */
    private int findSelectedIndex()
    {
        try
        {
            String s = sensorInfo.getAlarmState();
            for(int i = 0; i < intervalKeys.length; i++)
            {
                boolean flag = intervalKeys[i].equalsIgnoreCase(s);
                if(flag)
                {
                    return i;
                }
            }

        }
        catch(Exception e) { }
        return 0;
    }

    private void loadSensorInfo()
    {
        try
        {
            // Keys are loaded before the intent check, so onItemClick can bound-check positions
            // even when there is no intent.
            intervalKeys = getResources().getStringArray(R.array.gps_calibration_interval_key_list);
            Intent intent = getIntent();
            if(intent != null)
            {
                opuUid = intent.getStringExtra("OPU_UID");
                sensorUid = intent.getStringExtra("SENSOR_UID");
                sensorInfo = DeviceManager.getInstance().findSensor(sensorUid);
                // An unknown sensor uid lands in the catch below, which finishes the screen.
                if(sensorInfo == null)
                {
                    throw new IllegalArgumentException("SensorInfo");
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            finish();
        }
    }

    private void saveInterval()
    {
        try
        {
            // onItemClick has already moved savedIndex to the tapped row. The local sensor value
            // changes only if the send call does not throw.
            String s = intervalKeys[savedIndex];
            SensorCommandSender.getInstance().setLrgInterval(opuUid, sensorUid, s);
            sensorInfo.setAlarmState(s);
        }
        catch(Exception exception) { }
    }

    @Override
    public void onBackRequested()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        loadSensorInfo();
        getActionBarView().setTitle(getString(R.string.update_interval));
        getListView().setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.gps_calibration_interval_display_list)));
        getExplanationText().setText(getString(R.string.calibration_interval));
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        super.onItemClick(adapterview, view, i, l);
        // A repeat tap on the already-saved row sends nothing, and positions outside intervalKeys
        // are ignored.
        if(i >= 0 && i < intervalKeys.length && i != savedIndex)
        {
            savedIndex = i;
            saveInterval();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The observer is registered before the request is sent, so the reply can reach update;
        // the lock dialog opened here is released in update's GPS_INTERVAL case.
        SensorMessageHandler.getInstance().addObserver(this);
        DragonUiHelper.showLockDialog(3000);
        SensorCommandSender.getInstance().getGpsInterval(opuUid, sensorUid);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SensorMessageHandler.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        try
        {
            Packet packet = (Packet)obj;
            String s = packet.getGroupName();
            Log.d(TAG, packet.toString());
            // byte0 stays -1 for any group other than GPS_INTERVAL, so those packets are only
            // logged.
            byte byte0 = -1;
            switch(s.hashCode())
            {
            default:
                break;

            case 865561818: 
                if(s.equals("GPS_INTERVAL"))
                    byte0 = 0;
                break;
            }
            switch(byte0)
            {
            default:
                break;

            case 0: // '\0'
                DragonUiHelper.releaseLockDialog();
                String interval = packet.lookupValue("INTERVAL");
                // The reply is written into sensorInfo first because findSelectedIndex reads it
                // from there. Syncing savedIndex also stops a later tap on the same row from
                // resending.
                sensorInfo.setAlarmState(interval);
                savedIndex = findSelectedIndex();
                getListView().setItemChecked(savedIndex, true);
                break;
            }
        }
            catch (Exception e) { e.printStackTrace();}
    }
}
