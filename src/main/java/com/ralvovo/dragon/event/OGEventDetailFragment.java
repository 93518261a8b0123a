/*
 * Shows the details of one event passed as the "event" extra of the host activity, lists its
 * snapshots, and opens a video screen for a tapped snapshot. The fragment observes EventManager
 * and DeviceManager between onResume and onPause. update reads the packet's EVENT_ID and
 * dispatches by group. A device-list packet redraws details that were put off while logged out, a
 * snapshot list for this event reloads the list, and a delete ack for this event shows a dialog
 * that closes the activity. onStart runs before onResume, so the action bar exists before
 * showEventDetails reaches selectDevice.
 */
package com.ralvovo.dragon.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.EventListAdapter;
import com.ralvovo.model.ChannelInfo;
import com.ralvovo.model.Device;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.OpuEvent;
import com.ralvovo.wwalarmdragon.R;

import app.control.ApiClient;
import app.control.AppSession;
import app.control.DeviceManager;
import app.control.EventManager;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@Deprecated
public class OGEventDetailFragment extends Fragment implements Observer {

	private ListView listView;
	private OpuDevice event;
	private ActionBar actionBar;
	/**
	 * Set when onResume finds the user logged out, so the next IPDLIST packet fills in the
	 * details; cleared on pause.
	 */
	private boolean refreshPending = false;

	private EventListAdapter eventAdapter;

	private ArrayList<OpuEvent> events;

	/**
	 * Shows a dialog only when EventManager's delete info lists this event's uid. The message
	 * holds the uid, the channel's address and its code. Pressing OK closes the dialog and
	 * finishes the host activity. Exceptions are swallowed, so a failed lookup shows nothing.
	 */
	private void showDeleteAck() {
		try {
			EventManager mgr = EventManager.getInstance();
			ChannelInfo ch = mgr.getDelEventInfo();
			if (ch.getItems().contains(event.getUid())) {
				String ipMsg = String.format(getString(R.string.del_event_by), event.getUid(), ch.getAddress(), ch.getCode());

				DragonUiHelper.createAlertDialog(getActivity(), -1, ipMsg, R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				}).show();
			}
		} catch (Exception ex) {			
		}
	}

	private void loadSnapshots() {
		// Posted to the UI thread because update calls this from the thread that notified the
		// observers.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					EventManager mgr = EventManager.getInstance();
					events = mgr.getSnapshots();

					// A new adapter is built each time over the manager's current snapshot list.
					eventAdapter = new EventListAdapter(getActivity(), events, event);
					eventAdapter.notifyDataSetChanged();
					listView.setAdapter(eventAdapter);

					// Request every snapshot that is not cached yet
					for (OpuEvent evt : events)	{
						String eid = evt.getEventId();
						String camuid = evt.getIpcamId();

						if (!mgr.hasJpeg(eid, camuid)) {
							// The joined key is used only in the log line; the cache check and
							// request use the two ids.
							String key = eid + "-" + camuid;

							Log.i("EventDetailAct", "----- no snapshot for key:" + key + " mgr:" + mgr.getJpegKeys());
							ApiClient.getInstance().requestSnapshot(eid, camuid, 1, 1);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fills the five detail views from the event read out of the activity intent, using the
	 * getters as they stand: uid, firmware, label, trigger types from the serial, and address.
	 */
	private void showEventDetails() {
		try {
			TextView eventUid = (TextView) getView().findViewById(R.id.eventDetail);
			TextView opu = (TextView) getView().findViewById(R.id.opuDetail);
			TextView trig_device = (TextView) getView().findViewById(R.id.trigerDeviceDetail);
			TextView trig_type = (TextView) getView().findViewById(R.id.trigerTypeDetail);
			TextView trig_time = (TextView) getView().findViewById(R.id.trigerTimeDetail);

			Intent intent = getActivity().getIntent();
			event = (OpuDevice) intent.getSerializableExtra("event");

			intent.getStringExtra("flag");

			ApiClient.getInstance().requestSnapshotList(null, event.getUid());

			if (event != null) {
				eventUid.setText(event.getUid());
				opu.setText(event.getFirmware());
				trig_device.setText(event.getLabel());
				// Trigger types come back as string resource ids, joined with commas: two ids give
				// "first,second".
				ArrayList<Integer> trigTypes  = DragonUiHelper.getAlertTypeLabels(event.getSerial());
				String trigText = "";
				for (Integer stringId: trigTypes) {
					if (trigText.length() > 0) {
						trigText += ",";
					}
					trigText += getString(stringId);
				}
				trig_type.setText(trigText);
				trig_time.setText(event.getAddress());

				// A location of "0" makes ApiClient refresh the event.
				if ("0".equals(event.getLocation()))
				{
					ApiClient.getInstance().refreshEvent(event.getModel(), event.getUid());
				}

				// selectDevice uses actionBar, which onStart has already set by the time onResume
				// calls this.
				selectDevice(event.getModel());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		this.refreshPending = false;
		EventManager.getInstance().deleteObserver(this);
		DeviceManager.getInstance().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		EventManager.getInstance().addObserver(this);
		DeviceManager.getInstance().addObserver(this);

		// When logged out, the details wait for an IPDLIST packet instead.
		if (AppSession.isLoggedIn()) {
			showEventDetails();
		} else {
			this.refreshPending = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The action bar is set up only once; onStart can run again after a stop and would
		// otherwise add a second siren item.
		if (this.actionBar == null) {
			actionBar = (ActionBar) getView().findViewById(R.id.action_bar);
			actionBar.setTitle(getString(R.string.details));
			actionBar.addItemOfType(ActionItem.ActionType.StopSiren,
					R.id.action_bar_siren);
			actionBar.setOnActionBarListener(new ActionBarClickListener());
		}

		this.listView = (ListView) getView().findViewById(R.id.eventDetailListView);
		this.listView.setOnItemClickListener(new EventItemClickListener());
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			Packet packet = (Packet) data;
			String groupName = packet.getGroupName();
			String eventId = null;

			// Takes the first EVENT_ID pair and ignores later ones. With none, eventId stays null
			// and the three id-checked branches below do nothing.
			for (int i = 0; i < packet.getKeyValues().getPairs().size(); i++) {
				KeyValueItem kv = packet.getKeyValues().getPairs().get(i);

				if (kv.getKey().equals("EVENT_ID")) {
					eventId = kv.getValue();
					break;
				}
			}

			if (groupName.equals("IPDLIST")) {
				if (this.refreshPending) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showEventDetails();
						}
					});
				}
			} else if (groupName.equals("SNAPSHOT_LIST")) {
				// We only update when our Ids match.
				if (eventId != null && eventId.equals(event.getUid())) {
					Log.i("EventDetailAct", "Observer::update() --- got SNAPSHOT_LIST ---" + eventId);
					loadSnapshots();
				}
			} else if (groupName.equals("DEL_EVENT_ACK")) {
				if (eventId != null && eventId.equals(event.getUid())) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showDeleteAck();
						}
					});
				}
			} else if (groupName.equals("VIEW_SNAPSHOT_ACK")) {
				if (eventId != null && eventId.equals(event.getUid())) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("EventDetailAct", "data notify adapter---->");
							if (eventAdapter != null) {
								eventAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the device by the event's model id and makes action bar item 0 visible.
	 */
	private void selectDevice(final String opuId) {
		DeviceManager.getInstance().findOpuByUid(opuId);

		this.actionBar.setItemVisible(0, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.event_detail, container, false);
	}

	/**
	 * Position -1 finishes the host activity; other items are matched by id, and the siren item
	 * sends a stop for the event's device.
	 */
	class ActionBarClickListener implements ActionBar.OnActionBarListener {

		@Override
		public void onActionBarItemClick(int position) {
			if (position == -1) {
				getActivity().finish();
			} else {
				ActionItem i = actionBar.getItem(position);

				int pos = i.getPosition();

				if (pos == R.id.action_bar_siren) {
					if (event != null) {
						ApiClient.getInstance().stopSiren(event.getModel());
					}

				}
			}
		}
	}



	/**
	 * Packs the event's fields, the device's firmware and address, and the snapshot's camera,
	 * snapshot and recording state into extras, then starts OGHistoryVideoActivity. The trig_*
	 * extras carry the same event fields shown in the detail views. Any failure is only logged.
	 */
	private void openHistoryVideo(OpuEvent evt, Device o, boolean isSnapshot) {
		try {
            Intent intent = new Intent();

			intent.putExtra("eventId", event.getUid());
			intent.putExtra("opuName", o.getFirmware());
			intent.putExtra("opuId", o.getAddress());
			intent.putExtra("ipcamId", evt.getIpcamId());
			intent.putExtra("ipcamName", evt.getIpcamName());
			intent.putExtra("trig_device",  event.getLabel());
			intent.putExtra("trig_type", event.getSerial());
			intent.putExtra("trig_time", event.getAddress());
			intent.putExtra("hasSnapshot", isSnapshot);
			intent.putExtra("recordingStatus", evt.getRecordingStatus());

            intent.putExtra("hasMasterFragment", false);
            intent.setClass(getActivity(), OGHistoryVideoActivity.class);
			this.startActivity(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Resolves the tapped snapshot from the list adapter and the device from the event's model id,
	 * then opens the video screen for them.
	 */
	class EventItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int location, long row) {

			try {
				EventListAdapter adapter = (EventListAdapter) parent.getAdapter();
				OpuEvent evt = (OpuEvent) adapter.getItem(location);

				DeviceManager mgr = DeviceManager.getInstance();
				Device o = mgr.findOpuByUid(event.getModel());

				boolean isSnapshot = evt.isSnapshotEnabled();

				openHistoryVideo(evt, o, isSnapshot);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
