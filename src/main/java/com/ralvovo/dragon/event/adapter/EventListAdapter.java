/*
 * Binds a list of OpuDevice records to list rows, each showing an alert-type label, the record's
 * address in the time field, a status icon and an optional selection checkbox. getView reuses
 * inflated rows through a ViewHolder stored in each row's tag. Selection state is kept in the
 * EventManager singleton rather than in the adapter. Checkbox clicks and setAllChecked write into
 * EventManager, and every bind reads the checked state back from it. Checkbox clicks also notify
 * the listener given to setSelectionListener.
 */
package com.ralvovo.dragon.event.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.Device;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.EventManager;

import java.util.ArrayList;

@Deprecated
public class EventListAdapter extends BaseAdapter {

	private LayoutInflater inflater; // LayoutInflater to use information in xml to create view
	/**
	 * The list is held as passed in, and getCount treats a null list as having no rows.
	 */
	private ArrayList<OpuDevice> events; // List of events to show in listview
	private Context context; // Context from activity
	
	/**
	 * Caches the child views of one inflated row, so a recycled row is rebound without calling
	 * findViewById again.
	 */
	final class ViewHolder {
		TextView sensorType; // Event type
		TextView triggerTime; // Event trigger time (event occur time)
		ImageView statusImage; // Event status icon
		CheckBox checkBox;
	}
	
	public EventListAdapter(Context c, ArrayList<OpuDevice> events) {
		this.context = c;
		this.events = events;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return (events != null) ? events.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;

		// No view to recycle: inflate a new row, look up its children once and keep them in the
		// tag for later reuse.
		if (convertView == null) {
			// Get view from resource
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.event_list, parent, false);
			holder.sensorType = (TextView) view.findViewById(R.id.sensorType);
			holder.triggerTime = (TextView) view.findViewById(R.id.trigerTime);
			holder.statusImage = (ImageView) view.findViewById(R.id.redStatusImage);
			holder.checkBox = (CheckBox) view.findViewById(R.id.eventCheckBox);
			
			view.setTag(holder);
		}else {
			// A recycled view always carries the holder set when it was inflated in the branch
			// above.
			holder = (ViewHolder) view.getTag();
		}
		
		OpuDevice event = events.get(position);

        // Concat all types. "..." if more than one type
        ArrayList<Integer> types = DragonUiHelper.getAlertTypeLabels(event.getSerial());
        // Shows the first label only, plus "..." if more follow. For labels [A, B, C], the first
        // pass appends A, the second sees a non-empty builder, appends "..." and stops, giving
        // "A...". A single label gives just its text.
        StringBuilder typeDescBuilder = new StringBuilder();
        for(Integer type : types) {
            if(typeDescBuilder.length() > 0) {
                typeDescBuilder.append("...");
                break;
            }
            typeDescBuilder.append(context.getString(type));
        }

		holder.sensorType.setText(typeDescBuilder.toString());
		holder.triggerTime.setText(event.getAddress());
		// The icon is hidden only when location is exactly "1". A null or any other value shows
		// it.
		if (event.getLocation()!=null && event.getLocation().equals("1")) {
			holder.statusImage.setVisibility(View.INVISIBLE);
		} else {
			holder.statusImage.setVisibility(View.VISIBLE);
		}
		
		// Each field is set on every bind, because a recycled row would otherwise keep the
		// previous row's checked state and listener. The listener is replaced each time so that it
		// refers to the event now shown.
		if (EventManager.getInstance().isEnabled()) {
			boolean isSelectd = EventManager.getInstance().isOpuEventLogged(event);
			holder.checkBox.setChecked(isSelectd);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setOnClickListener(new CheckClickListener(event));
			
			// INVISIBLE keeps the checkbox's space in the row, unlike GONE in the disabled case.
			// The box is hidden when no device matches the model uid or the session's current user
			// does not match the device's model.
			Device device = DeviceManager.getInstance().findOpuByUid(event.getModel());
			if (device == null || 
					!OGApplication.getInstance().getSessionManager().isCurrentUser(device.getModel())) {
				holder.checkBox.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		
		
		return view;
	}
	
	/**
	 * Adds or removes every row's event in EventManager, then refreshes the rows so that each
	 * re-reads its checked state. The selection listener is not called here.
	 */
	public void setAllChecked(boolean flag) {
		for(int i = 0; i < getCount(); i ++) {
			if (flag) {
				EventManager.getInstance().addOpuEvent(events.get(i));
			} else {
				EventManager.getInstance().removeOpuEvent(events.get(i));
			}
		}
		
		notifyDataSetChanged();
	}
	
	
	private class CheckClickListener implements View.OnClickListener {
		private OpuDevice event;
		
		
		CheckClickListener(OpuDevice e) {
			this.event = e;
		}

		@Override
		public void onClick(View v) {
			
			CheckBox ckBox = (CheckBox) v;
			// By the time onClick runs, CheckBox has already toggled, so isChecked gives the new
			// state.
			if (ckBox.isChecked()) {
				EventManager.getInstance().addOpuEvent(event);
			} else {
				EventManager.getInstance().removeOpuEvent(event);
			}
			
			if (listener!=null)
				listener.onSelectionChanged();
		}
		
	}

	/**
	 * This listener is optional. When it is null, checkbox clicks update EventManager without
	 * notifying anyone.
	 */
	private EventPagerAdapter.SelectionChangeListener listener;
	public void setSelectionListener(EventPagerAdapter.SelectionChangeListener listener) {
		this.listener=listener;
	}

}
