/*
 * Lists door-lock users by name and opens an edit screen for the tapped one. getView copies each
 * item's type, lock code id and device uid into the row holder. onClick reads them back from the
 * clicked row's tag, choosing the Z-Wave user screen for type 0 and the guest screen otherwise.
 * The count passed to the constructor goes along as the "totalUser" extra.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvovo.dragon.lock.OGLockAddGuestActivity;
import com.ralvovo.dragon.lock.UserCodeItem;
import com.ralvovo.dragon.lock.zwave.OGZWDoorLockAddUserActivity;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class DoorLockUserAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private ArrayList<UserCodeItem> users;
	private LayoutInflater inflater;

	public DoorLockUserAdapter(Context context, ArrayList<UserCodeItem> users, int totalCount) {
		this.context = context;
		this.users = users;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept only to be forwarded to the opened screen.
		this.totalUser = totalCount;
	}

	@Override
	public int getCount() {
		if (users != null)
			return users.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserRowHolder holder;
		// With a null list getCount returns 0, so the list has no rows to ask for.
		if (users == null)
			return null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mi_ls_userlist_item, null);
			// The adapter itself is the listener, attached once per inflated row; since the holder
			// fields are overwritten on every bind, a click always reflects the item the row
			// currently shows.
			convertView.setOnClickListener(this);
			holder = new UserRowHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.user_name);
			holder.statusView = (TextView) convertView.findViewById(R.id.user_status);
			convertView.setTag(holder);
		} else {
			holder = (UserRowHolder) convertView.getTag();
		}
		
		UserCodeItem item = users.get(position);
		holder.userType = item.getType();
		holder.lockCodeId = item.getLockCodeId();
		holder.duid = item.getDeviceUid();
		holder.nameView.setText(item.getName());
		// The status line is hidden for every row.
		holder.statusView.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		UserRowHolder holder = (UserRowHolder) view.getTag();
		Intent intent;
		if (holder.userType == 0) {
			intent = new Intent(context, OGZWDoorLockAddUserActivity.class);
		} else {
			intent = new Intent(context, OGLockAddGuestActivity.class);
			intent.putExtra("typeName", "DoorLock");
		}
		intent.putExtra("totalUser", totalUser);
		intent.putExtra("duid", holder.duid);
		intent.putExtra("lock_code_id", holder.lockCodeId);
		// The extra carries the CharSequence currently shown in the row, not a fresh read of the
		// item.
		intent.putExtra("name", holder.nameView.getText());
		context.startActivity(intent);
	}

	private class UserRowHolder {
		int userType;
		TextView nameView;
		TextView statusView;
		String duid;
		String lockCodeId;
	}
	
	private int totalUser;
}
