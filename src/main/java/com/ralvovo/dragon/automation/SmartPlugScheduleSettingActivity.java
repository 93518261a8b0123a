/*
 * Hosts the smart plug schedule editor: the enable toggle, the repeat row and the schedule list,
 * with a SmartPlugScheduleController holding the editing state. onCreate reads the intent extras
 * and closes the screen if any required extra is missing, then builds the controller before wiring
 * the action bar, clicks and list that call it. Picker results from requests 5678 and 1234 update
 * the controller and recompute dirty state. The controller observes device updates only between
 * onResume and onPause, and calls back into the refresh methods here.
 */
package com.ralvovo.dragon.automation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.ScheduleAdapter;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.SmartPlugSchedule;
import com.ralvovo.utils.MyLinearLayoutManager;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class SmartPlugScheduleSettingActivity extends BaseActivity {

	private String opuUid = "";
    private String sensorUid = "";
    private String sensorTypeId = "";
	private SmartPlugSchedule schedule;

	private View simpleLayout;
	private View repeatLayout;
    private ScheduleAdapter adapter;
    private TextView repeatText;
    private ToggleButton enableToggle;
    private SmartPlugScheduleController presenter;

    private void setupActionBar() {
 	   	ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
	    actionBar.setTitle(getString(R.string.schedule));
	    actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
	    // -1 is back; 0 is the check item added just above, and it saves. The switch visibility is
	    // passed as save's shouldUpdate flag.
	    actionBar.setOnActionBarListener(whichItem -> {
            if (whichItem == -1) {
                presenter.handleBack();
            } else if (whichItem == 0) {
                presenter.save(presenter.isSwitchVisible());
            }
        });
	}

    private void bindClicks() {
		// region bind listeners
		simpleLayout.setOnClickListener(view -> presenter.onItemClick(SmartPlugScheduleSettingActivity.this));

		repeatLayout.setOnClickListener(view -> presenter.openRepeatPicker(SmartPlugScheduleSettingActivity.this));

		// A click listener, rather than a checked-change listener, so the setChecked calls in
		// refreshViews don't count as edits.
		enableToggle.setOnClickListener(view -> {
            presenter.setEnabled(enableToggle.isChecked());
            presenter.updateDirtyState();
        });
		// endregion
 	}

    private void setupList() {
        RecyclerView scheduleListPanel= (RecyclerView) findViewById(R.id.schedule_simple_list_parent);
        MyLinearLayoutManager itemLayout= new MyLinearLayoutManager(this);
        scheduleListPanel.setLayoutManager(itemLayout);
        adapter = new ScheduleAdapter(this, presenter);
        scheduleListPanel.setAdapter(adapter);
    }

    /**
     * The sensor type ID may be null; only the OPU UID, the sensor UID and the schedule are
     * required.
     */
    private boolean readIntentExtras() {
        Intent intent = getIntent();
        opuUid = intent.getStringExtra("EXTRA_OPU_UID_KEY");
        sensorUid = intent.getStringExtra("EXTRA_SENSOR_UID_KEY");
        sensorTypeId = intent.getStringExtra("EXTRA_SENSOR_TYPE_ID");
        schedule = (SmartPlugSchedule) intent.getSerializableExtra("EXTRA_SCHEDULE_INFO_KEY");
        return opuUid != null && sensorUid != null && schedule != null;
    }

    private void refreshViews() {
        repeatText.setText(presenter.getRepeatSummary());
        enableToggle.setChecked(presenter.isEnabled());
    }

    public void confirmSaveChanges() {
        DragonUiHelper.showLeaveAppConfirm(this, (dialogInterface, i) -> {
            presenter.save(presenter.isSwitchVisible());
            dialogInterface.dismiss();
        });
	}  
	
	/**
	 * This and the two setters below post to the UI thread, so the controller's observer callback
	 * can call them.
	 */
	public void refreshScheduleList() {
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }




    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 5678:
                if (resultCode != RESULT_OK) {
                    break;
                }

                String repeatPattern = data.getStringExtra("REPEAT_PATTERN");
                // An empty or missing pattern leaves the controller unchanged.
                if (repeatPattern == null || repeatPattern.isEmpty()) {
                    break;
                }

                presenter.setRepeatPattern(repeatPattern);
                presenter.updateDirtyState();
                refreshViews();
                break;
            case 1234:
                if (resultCode != RESULT_OK) {
                    break;
                }

                // The edited list replaces the controller's list before dirty state is recomputed
                // against the snapshot.
                presenter.setSchedules((ArrayList<ScheduleElement>) data.getSerializableExtra("EXTRA_SCHEDULE_DATA_KEY"));
                presenter.updateDirtyState();
                refreshScheduleList();
                break;
        }
    }

	@Override
	public void onBackPressed() {
		presenter.handleBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // tag is set before super.onCreate runs.
        tag = SmartPlugScheduleSettingActivity.class.getSimpleName();
		super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_plug_schedule_setting);

		if (!readIntentExtras()) {
            logDebug("No intent data, exiting.");
            finish();
            return;
        }

        repeatText = (TextView) findViewById(R.id.repeatText);
        enableToggle = (ToggleButton) findViewById(R.id.enable_schedule_toggle);
        // The controller must exist before setupActionBar, bindClicks and setupList, because their
        // listeners and the adapter call it.
        presenter = new SmartPlugScheduleController(this, opuUid, sensorUid, schedule, sensorTypeId);
        simpleLayout = findViewById(R.id.schedule_simple_layout);
        repeatLayout = findViewById(R.id.repeat_layout);

        setupActionBar();
        bindClicks();
        setupList();
	}


	@SuppressLint("unchecked")
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause.
		presenter.registerObserver(true);
		// Redraws from the controller each time the screen returns, including after a picker
		// result.
		refreshViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		presenter.registerObserver(false);
	}


	public void showRepeatText(String repeatText) {
        runOnUiThread(() -> {
            this.repeatText.setText(repeatText);
        });
	}

	public void setToggleChecked(boolean checked) {
        runOnUiThread(() -> {
            enableToggle.setChecked(checked);
        });
	}
	
}
