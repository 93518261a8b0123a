/*
 * Lists a lock's user codes, showing each user's name and a schedule label, and opens an edit
 * screen when a row is tapped. The adapter itself is every row's click listener. getView stores
 * the user's lock type, code id and device uid in the row's view holder, and onClick reads them
 * back to choose the user or guest screen and fill its extras. The schedule id and name lists
 * given to the longer constructor are passed through to that screen as they are.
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
import com.ralvovo.dragon.lock.OGLockAddUserActivity;
import com.ralvovo.dragon.lock.UserCodeItem;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class LockUserListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<UserCodeItem> users;

    private ArrayList<String> schedIds = null;  // schedule ids for this device
    private ArrayList<String> schedNames = null;  // schedule names for this device

    public LockUserListAdapter(Context context, ArrayList<UserCodeItem> users) {
        this.context = context;
        this.users = users;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Without this constructor both schedule lists stay null, and the edit screen receives null
     * for those extras.
     */
    public LockUserListAdapter(Context context, ArrayList<UserCodeItem> users, ArrayList<String> schedIds, ArrayList<String> schedNames) {
        this(context, users);
        this.schedIds = schedIds;
        this.schedNames = schedNames;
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
        // With no list there is nothing to draw; getCount reports 0 in that case.
        if (users == null) {
            return null;
        }

        UserViewHolder holder;
        View rowView = convertView;

        if (convertView == null) {
            // Inflate new layout
            rowView = inflater.inflate(R.layout.mi_ls_userlist_item, parent, false);
            // The listener is attached once at inflation; it finds the row's data through the
            // holder on the tag, which each bind updates.
            rowView.setOnClickListener(this);

            // Create new view holder
            holder = new UserViewHolder();

            holder.nameText = (TextView) rowView.findViewById(R.id.user_name);
            holder.statusText = (TextView) rowView.findViewById(R.id.user_status);

            rowView.setTag(holder);
        } else {
            // Use existing view holder
            holder = (UserViewHolder) rowView.getTag();
        }

        UserCodeItem user = users.get(position);
        // Copying these into the holder on every bind keeps a recycled row's click tied to the
        // user it now shows.
        holder.lockType = user.getType();
        holder.lockCodeId = user.getLockCodeId();
        holder.duid = user.getDeviceUid();
        holder.nameText.setText(user.getName());
        holder.statusText.setVisibility(View.VISIBLE);

        // Type 1 rows hide the status. Otherwise, a schedule id that is null or "0" reads as
        // unlimited, and any other id shows the schedule name.
        if (holder.lockType == 1) {
            holder.statusText.setVisibility(View.GONE);

        } else if (user.getScheduleId() == null || user.getScheduleId().equals("0")) {
            holder.statusText.setText(context.getString(R.string.mng_intg_lc_sched_unlimited));

        } else {
            holder.statusText.setText(user.getScheduleName());
        }

        return rowView;
    }

    @Override
    public void onClick(View v) {
        UserViewHolder holder = (UserViewHolder) v.getTag();
        Intent i;
        // Type 0 opens the add-user screen, and every other type, including 1, opens the add-guest
        // screen.
        if (holder.lockType == 0) {
            i = new Intent(context, OGLockAddUserActivity.class);
        } else {
            i = new Intent(context, OGLockAddGuestActivity.class);
        }
        i.putExtra("duid", holder.duid);
        i.putExtra("lock_code_id", holder.lockCodeId);
        // The name extra is the row's displayed text, passed as a CharSequence.
        i.putExtra("name", holder.nameText.getText());
        i.putStringArrayListExtra("sched_id", schedIds);
        i.putStringArrayListExtra("sched_name", schedNames);

        context.startActivity(i);
    }

    private class UserViewHolder {
        TextView nameText;
        TextView statusText;
        int lockType;
        String lockCodeId;
        String duid;
    }
}
