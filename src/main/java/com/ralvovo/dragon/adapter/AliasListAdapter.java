/*
 * Shows a list of alias strings in which at most one row carries a check mark, and lets the user
 * pick, switch or clear that choice, reporting each change to a listener. The first selection
 * comes from the device's sensor value or, when there is no device, from the room's tag. getView
 * draws the check from selectedAlias and greys out locked aliases. onClick moves the check
 * directly on the row views and keeps selectedLayout pointing at the checked row, so the old check
 * can be cleared without rebinding the list.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.dragon.alias.AliasResources;
import com.ralvovo.model.SiteTree;
import com.ralvovo.wwalarmdragon.R;

import java.util.HashSet;

public class AliasListAdapter extends BaseAdapter implements OnClickListener {

	private LayoutInflater inflater;
	private String[] aliases;

	/**
	 * Alias that currently carries the check. It stays null when neither device nor room was
	 * given, and becomes "" when the user clears the choice while a listener is set.
	 */
	private String selectedAlias;

	/**
	 * Row view now showing the check, or null. Rows are recycled, so getView must keep this in
	 * step with whatever alias a row is rebound to.
	 */
	private LinearLayout selectedLayout;

	/**
	 * Receives every change; note that onClick only updates selectedAlias when a listener is set.
	 */
	private AliasResources.AliasListener listener;

	public void setListener(AliasResources.AliasListener listener) {
		this.listener = listener;
	}

	private HashSet<String> lockedAliases;

	/**
	 * A device takes precedence over a room: if both are given, the sensor value is selected and
	 * the room tag is ignored.
	 */
	public AliasListAdapter(Context context, SiteTree.SiteRoom room, SiteTree.SiteDevice device, String[] aliases, HashSet<String> lockedAliases) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.aliases = aliases;
		this.lockedAliases = lockedAliases;

		if (device != null) {
			selectedAlias = device.getSensorValue();
		}
		else if (room != null) {
			selectedAlias = room.getRoomTag();
		}
	}

	@Override
	public int getCount() {
		if (aliases != null) {
			return aliases.length;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields null instead of throwing.
		if (aliases.length > position) {
			return aliases[position];
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AliasHolder holder = null;

		if (convertView == null) {
			holder = new AliasHolder();
			convertView = inflater.inflate(R.layout.alias_modify_item, parent,
					false);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.alias_layout);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.alias_name);
			holder.checkView = (ImageView) convertView
					.findViewById(R.id.alias_check);
			convertView.setTag(holder);
		} else {
			holder = (AliasHolder) convertView.getTag();
		}

		if (selectedAlias != null && aliases != null
				&& selectedAlias.equals(aliases[position])) {
			holder.checkView.setVisibility(View.VISIBLE);
			selectedLayout = holder.layout;
		} else {
			holder.checkView.setVisibility(View.INVISIBLE);
			// A recycled row that held the check is now bound to another alias, so the stale
			// reference is dropped; otherwise onClick would hide the check on an unrelated row.
			if (selectedLayout == holder.layout) {
				selectedLayout = null;
			}
		}

		holder.layout.setOnClickListener(this);
		holder.nameView.setText(aliases[position]);
		// Colour and enabled state are reset on every bind, because a recycled view may have been
		// greyed out for a locked alias.
		holder.nameView.setTextColor(Color.BLACK);
		convertView.setEnabled(true);
		convertView.setClickable(true);
		
		// Locked aliases are disabled unless they are the selected one. For example, with locked
		// {"A","B"} and "A" selected, "A" stays black and clickable while "B" turns grey.
		if (aliases != null && lockedAliases.contains(aliases[position]) && !aliases[position].equals(selectedAlias)) {
			holder.nameView.setTextColor(Color.GRAY);
			convertView.setEnabled(false);
			convertView.setClickable(false);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alias_layout) {
			// The previous check is hidden first, whichever branch follows.
			if(selectedLayout != null){
	    		ImageView check = (ImageView) selectedLayout.findViewById(R.id.alias_check);
	    		check.setVisibility(View.INVISIBLE);
	    	}
	    	// Tapping another row moves the check there. Tapping the checked row again clears the
	    	// choice and reports "".
	    	if(selectedLayout!= v){
	    		ImageView clickedCheck = (ImageView) v.findViewById(R.id.alias_check);
	    		clickedCheck.setVisibility(View.VISIBLE);
				selectedLayout = (LinearLayout) v;
				if(listener != null){
					TextView clickedAliasView = (TextView) selectedLayout.findViewById(R.id.alias_name);
					// The alias is read back from the row's text rather than from its position.
					selectedAlias = clickedAliasView.getText().toString();
					listener.onAliasChanged(selectedAlias);
				}
	    	}else{
	    		selectedLayout = null;
				if(listener != null){
					selectedAlias = "";
					listener.onAliasChanged(selectedAlias);
				}
	    	}
		}
	}

	/**
	 * Caches one row's child views so rebinding skips findViewById.
	 */
	class AliasHolder {
		LinearLayout layout;
		TextView nameView;
		ImageView checkView;
	}
}
