/*
 * Screen for editing the list of schedules held by a ScheduleEditorState, which is loaded from the
 * launching intent and shown in a RecyclerView through ScheduleDetailAdapter. The action bar's add
 * item asks the state object to add a schedule. Back and the action bar's position -1 both go
 * through finishWithSchedule, which will not leave while two schedules share the same time and
 * otherwise returns the schedules as a result extra. refreshList, scrollToLastItem and
 * showExceedSchedulesWarning are public so that callers outside this class can update the screen.
 */
package com.ralvovo.dragon.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.wwalarmdragon.R;

import util.log.Logger;

public class ScheduleDetailActivity extends BaseActivity {

	private ScheduleDetailAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Built with this activity when the field is initialized, before onCreate runs; it gets its
	 * data only later, from loadFromIntent.
	 */
	private ScheduleEditorState controller = new ScheduleEditorState(this);
	private TextView noScheduleView;

	public static final String EXTRA_SCHEDULE_DATA_KEY = "EXTRA_SCHEDULE_DATA_KEY";

	private void initActionBar() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle(getString(R.string.schedule));
		actionBar.addItemOfType(ActionItem.ActionType.Add,
				R.id.action_bar_add);
		actionBar
				.setOnActionBarListener(new ActionBar.OnActionBarListener() {
					@Override
					public void onActionBarItemClick(int position) {
						// Position -1 is handled like back, and position 0 is the add item
						// registered above; any other position does nothing.
						if (position == -1) {
							finishWithSchedule();
						} else if (position == 0) {
							controller.addSchedule();
						}
					}
				});
	}

	private void initRecyclerView() {
		recyclerView = (RecyclerView) findViewById(R.id.schedule_detail_layout_parent_view);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(
				this);
		recyclerView.setLayoutManager(mLayoutManager);

		// The adapter and this activity share the same state object, so edits made through either
		// one show up in the list.
		adapter = new ScheduleDetailAdapter(this, controller);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		finishWithSchedule();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_detail_layout);
		
		noScheduleView = (TextView) findViewById(R.id.no_schedule_data_view);

		initActionBar();
		initRecyclerView();

		// The views are built before loading so that the adapter exists. Without usable intent
		// data, the activity finishes without calling setResult, so the caller gets
		// RESULT_CANCELED.
		if (!controller.loadFromIntent(getIntent())) {
			Logger.log("Need initial data from intent. Quited.");
			finish();
		}
	}
	
	private void finishWithSchedule() {
		// The activity stays open and only shows a dialog here, so the user has to resolve the
		// clash before leaving.
		if (controller.hasDuplicateSchedules()) {
			DragonUiHelper.createAlertDialog(this,
					android.R.string.dialog_alert_title,
					R.string.different_schedules_cannot_share_the_same_time,
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return;
		}

		Intent returnData = new Intent();
		// The caller reads the edited schedules from the result intent under
		// EXTRA_SCHEDULE_DATA_KEY.
		returnData.putExtra(EXTRA_SCHEDULE_DATA_KEY, controller.getSchedules());
		setResult(RESULT_OK, returnData);
		finish();
	}

	public void showExceedSchedulesWarning() {
		DragonUiHelper.createAlertDialog(this,
				android.R.string.dialog_alert_title,
				R.string.exceed_schedules_warning,
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public void refreshList() {
		// Visibility is changed only when it disagrees with the item count. For example, going
		// from 0 items to 1 hides the empty message, and going from 1 to 0 shows it again.
		if(adapter.getItemCount() > 0 && noScheduleView.getVisibility() == View.VISIBLE) {
			noScheduleView.setVisibility(View.GONE);
		} else if(adapter.getItemCount() == 0 && noScheduleView.getVisibility() == View.GONE) {
			noScheduleView.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	public void scrollToLastItem() {
		// The last position is the count minus one; for example, with 3 items this scrolls to
		// position 2.
		recyclerView.scrollToPosition(adapter.getItemCount() - 1);
	}
}
