/*
 * Caches the views of one Wi-Fi network list row, header and loading indicator included, so an
 * adapter can fill a reused row without searching its hierarchy again.
 */
package com.ralvovo.dragon.ui.wifi;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvovo.wwalarmdragon.R;

public class WifiApViewHolder {

	public TextView headerLabel;
	public ProgressBar loadProgress;

	public LinearLayout itemLayout;
	public CheckBox  networkSelected;
	public TextView networkName;
	public TextView networkStatus;

	public ImageView networkSignal;
	public ImageView networkArrow;

	/**
	 * Fills every field by id from the given row; an id missing from that layout leaves its field
	 * null because findViewById returns null.
	 */
	public void bindViews(View v){
		headerLabel = (TextView) v.findViewById(R.id.header_label);
		loadProgress = (ProgressBar) v.findViewById(R.id.wifi_load);
		itemLayout = (LinearLayout) v.findViewById(R.id.item_layout);
		networkSelected = (CheckBox ) v.findViewById(R.id.wifi_network_selected);
		networkName = (TextView) v.findViewById(R.id.wifi_network_name);
		networkStatus = (TextView) v.findViewById(R.id.wifi_network_status);
		networkSignal = (ImageView) v.findViewById(R.id.wifi_network_signal);
		networkArrow = (ImageView) v.findViewById(R.id.wifi_network_arrow);

	}
}
