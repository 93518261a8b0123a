/*
 * Shows a paged list of events for one unit within a time range taken from the launching Intent,
 * and offers an edit mode for marking and deleting events. While the screen is resumed it observes
 * DeviceManager and EventManager, asks ApiClient for the first page, and its update method reacts
 * to incoming packets by redrawing from EventManager's current event group, re-querying, or
 * clearing after a delete acknowledgement. EventManager's enabled flag serves as the edit-mode
 * switch and is read by the scroll listener, which requests the next page only while that flag is
 * off. Tapping an event outside edit mode returns it to the caller through setResult.
 */
package com.ralvovo.dragon.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.event.adapter.EventListAdapter;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.OpuEventInfo;
import com.ralvovo.model.Device;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.ApiClient;
import app.control.AppSession;
import app.control.DeviceManager;
import app.control.EventManager;

import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update receives packets from both managers between onResume and
 * onPause.
 */
public class OGQueryEventActivity extends BaseActivity implements Observer {
	private ListView eventListView;
	private OpuEventInfo eventList;
	private CheckBox selectAllCheckBox;
	private TextView selectedNumberView;
	private TextView noResultView;
    private LinearLayout  selectAllLayout;
	private FrameLayout deleteLayout;
	private EventListAdapter eventAdapter;
	private ImageButton deleteButton;
	private ActionBar mActionBar;

	private String startTime;
	private String endTime;
	private String opuName;
	private String opuId;
	private String ownerUid;
	private ArrayList<String> ipcamUids;
	private ArrayList<String> sensorUids;
	/**
	 * Scroll position captured just before a next-page request and restored by showEventList after
	 * the adapter is replaced; both start at 0, so the first build shows the top of the list.
	 */
	private int savedFirstPosition;
	private int savedTopOffset;
	/**
	 * 0 means no page request is pending and 1 means one is pending; the scroll listener sets it
	 * and showEventList clears it.
	 */
	int loadingFlag = 0;
	
	/**
	 * Mirrors the select-all checkbox; when true, delete is allowed even with no event marked, and
	 * updateSelectionState counts unmarked events instead of marked ones.
	 */
	private boolean selectAllChecked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_query);

        mActionBar = (ActionBar) findViewById(R.id.action_bar);
        // The Edit item is added only outside the product tour, so no edit or delete mode is
        // offered during the tour.
        if (!ProductTourManager.isTourActive()) {
            mActionBar.addItemOfType(ActionItem.ActionType.Edit, R.id.action_bar_edit);
        }
        mActionBar.setTitle(getString(R.string.result));
        mActionBar.setOnActionBarListener(new ActionBarClickListener());

		deleteLayout = (FrameLayout) findViewById(R.id.deleteLayout);
		selectAllCheckBox = (CheckBox) findViewById(R.id.select_all_event);
        selectAllCheckBox.setVisibility(View.INVISIBLE);
		selectedNumberView = (TextView) findViewById(R.id.selected_event_number);
        selectAllLayout = (LinearLayout) findViewById(R.id.select_all_event_layout);
		deleteButton = (ImageButton) findViewById(R.id.delQueryEventBtn);

		// The two uid lists are passed unchanged to every queryEvents call and may be null if the
		// extras are absent.
		startTime = getIntent().getStringExtra("start");
		endTime = getIntent().getStringExtra("end");
		opuName = getIntent().getStringExtra("opuName");
		opuId = getIntent().getStringExtra("opuId");
		ownerUid = getIntent().getStringExtra("ownerUid");
		ipcamUids = getIntent().getStringArrayListExtra("ipcamUid");
		sensorUids = getIntent().getStringArrayListExtra("sensorUid");
		// Missing extras are only logged. The screen still opens, and requestEvents then skips
		// the query.
		if(startTime == null || endTime == null || opuName == null ||opuId == null || ownerUid == null) 
			Logger.log("startTime: %s, endTime: %s, OpuName: %s, OpuUid: %s, OwnerUid: %s",
					startTime,endTime,opuName,opuId,ownerUid);	
		
	}
	/**
	 * Stops observing and switches EventManager's enabled flag off, so leaving the screen also
	 * leaves edit mode and paging is not blocked on return.
	 */
	@Override
	protected void onPause () {
		super.onPause();
		DeviceManager.getInstance().deleteObserver(this);
		EventManager.getInstance().deleteObserver(this);
		EventManager.getInstance().setEnabled(false);
	}

	
	@Override
	protected void onResume() {
		Logger.log("onResume()");
		super.onResume();
		
		// Registration here pairs with the removal in onPause, so packets reach this screen only
		// while it is in the foreground.
		DeviceManager.getInstance().addObserver(this);
		EventManager.getInstance().addObserver(this);
		((TextView)findViewById(R.id.opuName)).setText(opuName);
		eventListView = (ListView) findViewById(R.id.eventQueryListView);
		// Until the query response arrives, the screen works with whatever group EventManager
		// already holds, which may be null.
		eventList = EventManager.getInstance().getCurrentEventGroup();
		
		// The edit action is shown only when the signed-in user is the owner passed in ownerUid.
		if (OGApplication.getInstance().getSessionManager().isCurrentUser(ownerUid)) {
            mActionBar.setItemVisible(0, true);
        } else {
            mActionBar.setItemVisible(0, false);
        }
		noResultView = (TextView)findViewById(R.id.noQueryResult);
		eventListView.setOnItemClickListener(new EventItemClickListener());
		deleteButton.setOnClickListener(new DeleteClickListener());

		// Nothing is requested when logged out; a held group with zero events shows the empty
		// message at once, before the fresh first page is fetched.
		if (AppSession.isLoggedIn()){ 
			if (eventList != null && eventList.getEventCount() == 0) {
				noResultView.setVisibility(View.VISIBLE);
				eventListView.setVisibility(View.GONE);
			}
			requestEvents();
		}
	}
	private void requestEvents() {
		if (FileUtils.hasText(startTime) && FileUtils.hasText(endTime) && FileUtils.hasText(opuId)) {
			// Page start 1 asks for events from the beginning; the scroll listener passes
			// lastVisibleIndex + 1 for later pages.
			ApiClient.getInstance().queryEvents(opuId,1,startTime,endTime,ipcamUids,sensorUids);
		} else
			Logger.log("call for obtain event list is failed.");
	}
	/**
	 * May be called from the observer's thread, so all view work is posted to the UI thread; it
	 * rebuilds the adapter from the full held event list each time, hides the edit controls,
	 * clears loadingFlag and restores the saved scroll position.
	 */
	private void showEventList() {
		try {
			runOnUiThread(() -> {
				try {
					eventList = EventManager.getInstance().getCurrentEventGroup();
					if (eventList != null && eventList.getEventCount() > 0) {
						noResultView.setVisibility(View.GONE);
						eventListView.setVisibility(View.VISIBLE);
					} else {
						eventListView.setVisibility(View.GONE);
						noResultView.setVisibility(View.VISIBLE);
					}
					deleteLayout.setVisibility(View.GONE);
                    selectAllLayout.setVisibility(View.INVISIBLE);
					eventAdapter = new EventListAdapter(OGQueryEventActivity.this, eventList.getEvents());
					eventListView.setAdapter(eventAdapter);
					eventAdapter.notifyDataSetChanged();
					eventListView.setOnScrollListener(new EventScrollListener());
					loadingFlag = 0;
					eventListView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		try {
			// Data is cast to Packet; a failed cast or any other exception is caught and printed
			// below.
			Packet p = (Packet) data;
			String groupName = p.getGroupName();
			// A SERVICE_POLICY packet for the same agent as the shown unit triggers a fresh
			// first-page query.
			if (p.getGroupName().equals("SERVICE_POLICY") ) {  
				String anentUid =  p.lookupValue("AGENT_UID");
				if (eventList.getOpuId().equals(anentUid))
					requestEvents();
			}	
			else if (groupName.equals("OPU_EVENT_LIST")) {
				Logger.log("QueryEventAct Observer::update() --- got EVENT_LIST ---");
				showEventList();
			} else if (groupName.equals("DEL_EVENT_ACK")) {
				// After a delete acknowledgement, edit mode is switched off and the marked events
				// are cleared before the list is redrawn.
				EventManager.getInstance().setEnabled(false);
				EventManager.getInstance().clearOpuEvents();
				showEventList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Called when select-all is toggled: checked shows the server total from getTotal rather than
	 * the loaded count, e.g. 120 when only 40 are loaded; unchecked shows the count EventManager
	 * records for the device address. Nothing changes when device is null.
	 */
	private void updateSelectedCount(Device device, TextView selectedNumber, boolean isAllChecked) {
		int selectedEvents = 0;

		if (device != null) {
			if (isAllChecked) {
				selectedEvents = eventList.getTotal();
			} else {
				selectedEvents = EventManager.getInstance().getEventCount(device.getAddress());
			}

			selectedNumber.setText(String.format(getString(R.string.selected_event_number), Integer.toString(selectedEvents)));
		}
	}

	/**
	 * Recomputes the count after a row changes. With select-all off it shows the marked count;
	 * with it on, e.g. total 120, device list size 40 and 35 marked, 5 are unmarked so 115 is
	 * shown.
	 */
	private void updateSelectionState(Device device, TextView selectedNumber, CheckBox selectAllChk) {
		if (device != null) {
			int selectedEvents = EventManager.getInstance().getEventCount(device.getAddress());

			int totalEventNumber = eventList.getTotal();
			int newSelectedEvents = 0;

			if (!selectAllChecked) {
				newSelectedEvents = selectedEvents;
			} else {
				// With select-all on, everything counts except the loaded events that were unchecked
				ArrayList<OpuDevice> allEvents = EventManager.getInstance().getEventList(device.getAddress());
				if (allEvents != null) {
					int unSelectedEvents = allEvents.size() - selectedEvents;

					newSelectedEvents = totalEventNumber - unSelectedEvents;
				} else {
					newSelectedEvents = totalEventNumber;
				}
			}

			// The select-all box is checked only when the count reaches the total, so unmarking
			// any row unchecks it.
			if (totalEventNumber == newSelectedEvents) {
				selectAllChk.setChecked(true);
			} else {
				selectAllChk.setChecked(false);
			}

			selectedNumber.setText(String.format(getString(R.string.selected_event_number), Integer.toString(newSelectedEvents)));
		}
	}	
	class EventItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In edit mode a row tap toggles that row's checkbox through performClick, so the
			// checkbox's own handling records the selection.
			if ((deleteLayout != null) && (deleteLayout.getVisibility() == View.VISIBLE)) {
				if (view != null) {
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.eventCheckBox);
					if (checkBox != null) {
						checkBox.performClick();
					}
				}
			} else {
				Intent rIntent = new Intent();	
				Bundle b = new Bundle();
				// The result carries the tapped OpuDevice under "event" plus a "from" marker, and
				// the screen closes.
				b.putSerializable("event", (OpuDevice)parent.getItemAtPosition(position));
				b.putString("from", "event item");
				rIntent.putExtras(b);
				setResult(RESULT_OK,rIntent);
				finish();
			}	
		}
	}
	class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			//show 2 button dialog
		
			DragonUiHelper.createTwoButtonDialog(OGQueryEventActivity.this, R.string.app_name, R.string.is_delete_events, R.string.delete, R.string.cancel, 
					(dialog, which) -> {
					// Deletes when select-all is on or at least one event is marked; otherwise a
					// toast asks the user to mark events.
					if (selectAllChecked || EventManager.getInstance().opuEvents.size() >= 1) {
						ApiClient.getInstance().deleteEvents(EventManager.getInstance().opuEvents,false);
					} else {
						DragonUiHelper.showShortToast(OGQueryEventActivity.this, getString(R.string.please_checked), false);
					}
			}, (dialog, which) -> {
					// Cancel also drops every marked event, not only the dialog.
					dialog.dismiss();
					EventManager.getInstance().clearOpuEvents();
			}).show();
		
		}
	}		
	class EventScrollListener implements AbsListView.OnScrollListener
	{		
		/**
		 * Index one past the last visible row, refreshed on every scroll callback.
		 */
		int lastVisibleIndex;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView v, int state) {
			// Paging is skipped entirely while edit mode is on.
			if (!EventManager.getInstance().isEnabled()) {
				// E.g. 40 of 120 events loaded and rows 32 to 39 visible: lastVisibleIndex is 40,
				// equal to the loaded count, and 40 is below 120, so the next page is requested
				// from 41.
				if ((SCROLL_STATE_IDLE == state) && isAtLastItem() && hasMoreItems()) {
					// loadingFlag blocks repeated page requests from further idle scrolls.
					// showEventList resets it when the list is rebuilt.
					if (loadingFlag == 0) {
						loadingFlag = 1;
						View firstChild = v.getChildAt(0);
						savedFirstPosition = v.getFirstVisiblePosition();
						// Keeping the first child's pixel offset lets setSelectionFromTop restore
						// the exact scroll position after the rebuild.
						savedTopOffset = (firstChild == null) ? 0 : firstChild.getTop();	
						DragonUiHelper.showShortToast(OGQueryEventActivity.this, getString(R.string.please_wait), false);

						ApiClient.getInstance().queryEvents(eventList.getOpuId(), lastVisibleIndex+1, startTime, endTime, ipcamUids, sensorUids);
					}
				}
			}
		}

		private boolean hasMoreItems() {
			if (eventList.getEventCount() < eventList.getTotal()) {
				return true;
			}

			return false;
		}

		private boolean isAtLastItem() {
			// Uses equality, so this holds only when the last loaded row is visible.
			if (lastVisibleIndex == eventList.getEventCount()) {
				return true;
			}

			return false;
		}
	};	
	class ActionBarClickListener implements ActionBar.OnActionBarListener{
        @Override
        public void onActionBarItemClick(int position) {
            // Position -1 is the back action, which closes the screen without a result.
            if(position == -1) {
                finish();
            } else {
                ActionItem actionItem = mActionBar.getItem(position);
                // Switches on the id the item was registered with, compared against
                // R.id.action_bar_edit.
                switch (actionItem.getPosition()) {

                    case R.id.action_bar_edit:
                        ImageView editImage = (ImageView) mActionBar.getItem(0).getView();

                        // Edit mode can be toggled only when at least one event is loaded.
                        if (eventList.getEventCount() > 0) {
                            EventManager.getInstance().toggleEnabled();
                            if (EventManager.getInstance().isEnabled()) {
                                // The device is looked up by the unit id and may be null, in which
                                // case the selection counts are never updated.
                                final Device device = DeviceManager.getInstance().findOpuByUid(eventList.getOpuId());
                                selectAllChecked = false;
                                selectAllCheckBox.setChecked(false);

                                deleteLayout.setVisibility(View.VISIBLE);
                                selectAllLayout.setVisibility(View.VISIBLE);
                                selectAllCheckBox.setOnClickListener(v -> {
                                    selectAllChecked = ((CheckBox) v).isChecked();

                                    eventAdapter.setAllChecked(((CheckBox) v).isChecked());
                                    updateSelectedCount(device, selectedNumberView, ((CheckBox) v).isChecked());
                                });

                                // Every row selection change recomputes the count and the
                                // select-all state.
                                eventAdapter.setSelectionListener(() -> updateSelectionState(device, selectedNumberView, selectAllCheckBox));

                                // The initial count is shown only when the device's model matches
                                // the current user.
                                if (null != device && OGApplication.getInstance().getSessionManager().isCurrentUser(device.getModel())) {
                                    updateSelectionState(device, selectedNumberView, selectAllCheckBox);
                                }

                                editImage.setImageResource(R.drawable.ic_menu_edit_gray);
                            } else {
                                // Leaving edit mode drops the marked events and hides the delete
                                // and select-all controls.
                                EventManager.getInstance().clearOpuEvents();
                                editImage.setImageResource(R.drawable.ic_menu_edit);
                                deleteLayout.setVisibility(View.GONE);
                                selectAllLayout.setVisibility(View.INVISIBLE);
                            }
                            // Redraws the rows after the mode change.
                            if (null != eventAdapter) {
                                eventAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }
        }
    }
	
}
