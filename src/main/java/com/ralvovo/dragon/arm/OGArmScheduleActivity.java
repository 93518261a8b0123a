/*
 * Screen for editing an OPU's arm schedule. An ArmSchedulePresenter owns the data, and this
 * activity only shows it and forwards clicks. onCreate() needs the EXTRA_OPU_UID_KEY extra to
 * build the presenter. onStart() calls initialize() with true only the first time, and onStop()
 * unregisters the presenter. Results from the schedule-list and repeat-pattern screens are handed
 * back to the presenter, which marks the data dirty. A progress dialog guarded by a 10-second
 * timeout closes the screen if no reply dismisses it.
 */
package com.ralvovo.dragon.arm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.model.ScheduleAdapter;
import com.ralvovo.utils.MyLinearLayoutManager;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class OGArmScheduleActivity extends BaseActivity {

    private ActionBar actionBar;
    private ProgressDialog progressDialog;
    private ScheduleAdapter scheduleAdapter;
    private View repeatView;
    private TextView repeatText;
    private ToggleButton enableToggle;
    private ArmSchedulePresenter presenter;
    /**
     * Lets the presenter tell the first start apart from restarts after the screen was stopped.
     */
    private boolean firstStart = true;
    // Closes the screen when the progress dialog is still showing after the timeout.
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Closes only when the dialog is still up. If showProgress(false) already ran, the
            // message was removed and nothing happens.
            if (msg.what == 0 && !isFinishing() && (progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
                finish();
            }
        }
    };

    private void setupList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.schedule_simple_list_parent);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this));
        scheduleAdapter = new ScheduleAdapter(this, presenter);
        recyclerView.setAdapter(scheduleAdapter);
    }

    private void setupViews() {
        actionBar.setTitle(getString(R.string.schedule));
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        // Id -1 is back, which the presenter may turn into a save prompt. Id 0 is the check item,
        // which saves and exits.
        actionBar.setOnActionBarListener( i -> {
            if (i == -1) {
                presenter.handleBack();
            } else if (i == 0) {
                presenter.saveAndExit();
            }
        });

        progressDialog = new ProgressDialog(this, 5);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        findViewById(R.id.schedule_function_title).setOnClickListener( v -> presenter.onItemClick(this));
        repeatView.setOnClickListener( v -> presenter.openRepeatPattern(this));
        // Each toggle change updates the presenter's status and then re-evaluates the dirty flag.
        enableToggle.setOnClickListener( v -> {
            presenter.setStatus(enableToggle.isChecked());
            presenter.updateDirtyFlag();
        });
    }

    public void confirmSaveChanges() {
        DragonUiHelper.showSaveChangesDialog(this, (dialog, which) -> {
                presenter.saveAndExit();
                dialog.dismiss();
        });
    }

    /**
     * Posted to the UI thread because the presenter may call it from packet callbacks.
     */
    public void refreshScheduleList() {
        runOnUiThread( () -> scheduleAdapter.notifyDataSetChanged());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1234 carries the edited schedule list and code 5678 the repeat pattern string.
        // Cancelled results change nothing.
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.setSchedules((ArrayList) data.getSerializableExtra("EXTRA_SCHEDULE_DATA_KEY"));
                presenter.updateDirtyFlag();
                refreshScheduleList();
            }
        } else if (requestCode == 5678) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.setRepeatPattern(data.getStringExtra("REPEAT_PATTERN"));
                presenter.updateDirtyFlag();
                setRepeatText(presenter.getRepeatDescription());
            }
        }
    }

    @Override
    public void onBackPressed() {
        presenter.handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arm_schedule);

        tag = OGArmScheduleActivity.class.getSimpleName();
        String uid = getIntent().getStringExtra("EXTRA_OPU_UID_KEY");
        // Calling finish() inside onCreate skips onStart and onStop, so the null presenter is
        // never used.
        if ((uid == null) || uid.isEmpty()) {
            logDebug("Need extra data, exiting.");
            finish();
        } else {
            actionBar = (ActionBar) findViewById(R.id.action_bar);
            repeatView = findViewById(R.id.repeatView);
            repeatText = (TextView) findViewById(R.id.repeatText);
            enableToggle = (ToggleButton) findViewById(R.id.enable_schedule_toggle);
            presenter = new ArmSchedulePresenter(this, uid);

            setupViews();
            setupList();
        }
    }

    @Override public void onStart() {
        super.onStart();
        presenter.initialize(firstStart);
        firstStart = false;
    }

    @Override public void onStop() {
        super.onStop();
        presenter.unregister();
    }

    /**
     * Only "1" checks the toggle, and any other non-empty value unchecks it. A null or empty value
     * leaves it unchanged.
     */
    public void setToggleState(String armValue) {
        if (armValue != null && !armValue.isEmpty()) {
            runOnUiThread(() ->
                    enableToggle.setChecked(armValue.equals("1")));
        }
    }

    public void setRepeatText(String text) {
        runOnUiThread(() ->
                repeatText.setText(text));
    }

    /**
     * Starting while the dialog already shows does nothing, so the 10-second timeout isn't
     * restarted. Stopping always dismisses the dialog and cancels any pending timeout.
     */
    void showProgress(boolean start) {
        runOnUiThread(() -> {
            if (start) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    timeoutHandler.removeMessages(0);
                    timeoutHandler.sendEmptyMessageDelayed(0, 10000);
                }
            } else {
                progressDialog.dismiss();
                timeoutHandler.removeMessages(0);
            }
        });
    }
}
