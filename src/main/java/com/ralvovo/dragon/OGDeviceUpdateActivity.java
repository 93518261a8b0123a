/*
 * Lists devices with a pending firmware upgrade, taken from DeviceManager, and lets the user
 * request the upgrade for all of them. While the activity is started it observes DeviceManager.
 * When a packet in the IPD_UPGRADE_REPORT group arrives, it re-reads the list on the UI thread and
 * hands it to the adapter. The update button first passes a ProductTourManager guard, then shows a
 * confirmation dialog, sends the request, and finally returns to OGFamilyAppActivity from a second
 * dialog.
 */
package com.ralvovo.dragon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.NamePair;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGDeviceUpdateActivity extends BaseActivity implements View.OnClickListener, Observer {

    private ArrayList<NamePair> devices;
    private DeviceAdapter adapter;
    private LinearLayout updateLayout;
    private TextView noUpdatesView;
	
    /**
     * Asks for confirmation, requests the upgrade and then returns to {@link OGFamilyAppActivity}.
     */
    private void confirmAndRequestUpgrade()
    {
        // The request goes out only from the positive button of the first dialog; the navigation
        // back happens only when the user taps OK in the follow-up dialog.
        DragonUiHelper.createConfirmDialog(this, -1, R.string.device_update_ask, R.string.update, R.string.cancel, (dialog, which) -> {
            DeviceCommandSender.getInstance().requestUpgradeIpdList("1");
            DragonUiHelper.createAlertDialog(OGDeviceUpdateActivity.this, -1, getString(R.string.upgrade_background), R.string.ok, (dialog1, which1) -> {
                Intent i = new Intent(OGDeviceUpdateActivity.this, OGFamilyAppActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                dialog1.dismiss();
            }).show();
        }).show();
    }
    
    /**
     * Shows the update list or the "no updates" text.
     */
    private void updateListVisibility()
    {
    	// A null list is treated the same as an empty one and shows the no-updates text.
    	if ( devices != null && devices.size() > 0 ) {
    		updateLayout.setVisibility(View.VISIBLE);
    		noUpdatesView.setVisibility(View.GONE);
    	} else {
    		updateLayout.setVisibility(View.GONE);
    		noUpdatesView.setVisibility(View.VISIBLE);    		
    	}
    }
    
	@Override
	public void onClick(View source)
	{
		if (source.getId() == R.id.btn_update) 
		{
			// When the guard returns true, the click is consumed and no dialog appears.
			if ( ProductTourManager.guardAccountEdit(this) )
			{
				return;
			}
			confirmAndRequestUpgrade();
		} 
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_update);

        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.device_update));
        actionBar.setOnActionBarListener(new FinishActivityListener(this));
        
        updateLayout = (LinearLayout)findViewById(R.id.update_layout);
        noUpdatesView = (TextView)findViewById(R.id.no_updates);

        ListView listView = (ListView) findViewById(R.id.list_devices);
        
        devices = DeviceManager.getInstance().getIpdUpgradeItems();
		adapter = new DeviceAdapter(devices);
		listView.setAdapter(adapter);
		
		Button btn = (Button)findViewById(R.id.btn_update);
		btn.setOnClickListener(this);
		
        DragonUiHelper.setupTabBar(this, R.drawable.md_device_update_pressed);
    }

    @Override 
    protected void onStart() {
    	super.onStart();
        // Observing only between onStart and onStop keeps packets from being handled while the
        // activity is not visible; the visibility is rechecked at each start to match the current
        // list.
        DeviceManager.getInstance().addObserver(this);
        updateListVisibility();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        DeviceManager.getInstance().deleteObserver(this);
    }

	@Override
	public void update(Observable observable, Object data)
	{
		// Every notification is cast to Packet, so DeviceManager must pass a Packet as the data
		// argument.
		Packet pkt = (Packet) data;
		if ("IPD_UPGRADE_REPORT".equals(pkt.getGroupName())) {
			// Observer callbacks may arrive off the UI thread, so the list swap and
			// notifyDataSetChanged are posted to it.
			runOnUiThread(() -> {
                devices = DeviceManager.getInstance().getIpdUpgradeItems();
                adapter.setDevices(devices);
                adapter.notifyDataSetChanged();
            });
		}
	}
	
	private class DeviceAdapter extends BaseAdapter
	{
        /**
         * Holds the same list reference the activity holds, replaced through setDevices; a null
         * list yields zero rows.
         */
        ArrayList<NamePair> devices;
        private LayoutInflater inflater;

        class ViewHolder {
		    ImageView icon;
		    TextView label;
		}
		
		DeviceAdapter(ArrayList<NamePair> devices)
		{
			this.devices = devices;
	        inflater = (LayoutInflater)OGDeviceUpdateActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount()
		{
			if (devices != null)
				return devices.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (devices != null)
				return devices.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// All rows report id 0.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views cached in the tag only when
			// no old view is supplied.
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.device_update_item_list, parent, false);
				holder.icon = (ImageView) v.findViewById(R.id.device_icon);
				holder.label = (TextView) v.findViewById(R.id.displayText);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			Drawable icon = null;
			NamePair item = (NamePair) getItem(position);
			if (item != null) {
				holder.label.setText(item.getSecond());
				
            	// The icon is resolved in order: a camera with this uid, then a sensor, then a
            	// generic location icon.
            	String uid = item.getFirst();
        		IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(uid);
            	if (ipcam != null) {
            		// ipcam
        			int iconId = DragonUiHelper.getCameraIcon(ipcam);
                	icon = OGDeviceUpdateActivity.this.getResources().getDrawable(iconId);
            	} else {
                	SensorInfo sensor = DeviceManager.getInstance().findSensor(uid);
                	if (sensor != null) {
                		// sensor
            			int iconId = DragonUiHelper.getIcon(sensor);
                    	icon = OGDeviceUpdateActivity.this.getResources().getDrawable(iconId);
                	} else {
                    	icon = OGDeviceUpdateActivity.this.getResources().getDrawable(R.drawable.device_location);
                    	
                        try
                        {
                        	// For an unknown device, the label is cut at the first colon, so
                        	// "Hall:abc" shows "Hall". If splitting fails, the full text set above
                        	// stays.
                        	String name = item.getSecond().split(":")[0];
        					holder.label.setText(name);
                        }
                        catch (Exception e)
                        {
                        	// use default view
                        }
            		}
            	}
			} else {
		    	icon = OGDeviceUpdateActivity.this.getResources().getDrawable(R.drawable.device_location);
			}
			
			holder.icon.setImageDrawable(icon);
			
			return v;
		}

		private void setDevices(ArrayList<NamePair> devices)
		{
			this.devices = devices;
		}
	}
}
