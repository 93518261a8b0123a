/*
 * Lists ShareStatus entries as CheckedTextViews. Offline entries are greyed and disabled, and each
 * row gets an icon on its left. Entries marked as opu get the virtual icon or the online or
 * offline location icon. Other entries get the icon that DragonUiHelper maps for the matching
 * DeviceManager device, falling back to the camera icon. setEnabled switches clickability for
 * every row at once, because isEnabled returns the same value for each position.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.ShareStatus;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class CheckableTextAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Applies to all rows and is read through isEnabled.
	 */
	private boolean enabled = true;
	
	private ArrayList<ShareStatus> items;
	/**
	 * Both fields are loaded in the constructor and overwritten on every bind, so they hold the
	 * drawable of the last row drawn.
	 */
	private Drawable locationIcon;
	private Drawable cameraIcon;
	
	public CheckableTextAdapter(Context context, ArrayList<ShareStatus> items) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.locationIcon = context.getResources().getDrawable(R.drawable.device_location);
		this.cameraIcon = context.getResources().getDrawable(R.drawable.device_camera);
	}
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	@Override
	public int getCount() {
		if(items != null){
			return items.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedHolder holder;
		if(convertView == null){
			holder = new CheckedHolder();
			convertView = inflater.inflate(R.layout.checked_textview, parent, false);
			// The inflated layout's root is the CheckedTextView itself, so the row view doubles as
			// the holder's only view.
			holder.checkedText = (CheckedTextView) convertView;
			convertView.setTag(holder);
		}else{
			holder = (CheckedHolder) convertView.getTag();
		}
		// Any error while binding is caught and ignored, and the row is returned with whatever had
		// been set before the failure.
		try
		{
			ShareStatus status = items.get(position);

			if(status.isOnline()){
				holder.checkedText.setEnabled(true);
				holder.checkedText.setTextColor(Color.BLACK);
			}else{
				holder.checkedText.setEnabled(false);
				holder.checkedText.setTextColor(Color.GRAY);
			}

			holder.checkedText.setText(status.getName());

			if(status.isOpu() == true){
				// A virtual entry is disabled and greyed even when online, overriding the state
				// set above.
				if(status.isVirtual()){
					locationIcon = context.getResources().getDrawable(R.drawable.device_virtual_opu);
					holder.checkedText.setEnabled(false);
					holder.checkedText.setTextColor(Color.GRAY);
				}else{
					if(status.isOnline()){
						locationIcon = context.getResources().getDrawable(R.drawable.device_location);
					}else{
						locationIcon = context.getResources().getDrawable(R.drawable.device_location_offline);
					}
				}
				holder.checkedText.setCompoundDrawablesWithIntrinsicBounds(locationIcon, null, null, null);
			}else{
				int resId = DragonUiHelper.getIconResId(DeviceManager.getInstance().findDeviceByUid(status.getUid()));

				// Valid resource ids are positive, so 0 or less means no mapped icon and the
				// camera icon is used.
				if(resId > 0){
					cameraIcon = context.getResources().getDrawable(resId);
				} else {
					cameraIcon = context.getResources().getDrawable(R.drawable.device_camera);
				}
				holder.checkedText.setCompoundDrawablesWithIntrinsicBounds(cameraIcon, null, null, null);
			}
		}catch(Throwable t){
			
		}
		return convertView;
	}
	
	/**
	 * Every position answers the same, so a ListView treats all rows as clickable or none.
	 */
	@Override
	public boolean isEnabled(int position) {
		return enabled;
	}

	final class CheckedHolder{
		CheckedTextView checkedText;
	}
}
