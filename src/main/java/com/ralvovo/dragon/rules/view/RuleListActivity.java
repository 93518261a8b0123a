/*
 * Lists the saved rules through a RulesPresenter, which refreshes on start and releases on stop.
 * The add action asks the presenter for a new rule. updateRule opens RuleEditActivity with request
 * code 12345 and remembers the row position. onActivityResult passes the result code, that
 * position and the returned rule to presenter.saveRule. A shared main-thread Handler runs the
 * delayed progress dismissal and the scroll to the last row, and the progress dialog is kept up
 * for at least one second per showing.
 */
package com.ralvovo.dragon.rules.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.rule.ui.RuleListAdapter;
import com.ralvovo.dragon.rule.ui.RulesPresenter;
import com.ralvovo.dragon.rules.model.RuleItem;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Locale;

public class RuleListActivity extends BaseActivity implements RuleListView {

    private static final String TAG = RuleListActivity.class.getSimpleName();
    private TextView emptyView;
    private RecyclerView listView;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so its
     * tasks can touch views.
     */
    private Handler handler = new Handler();
    private RuleListAdapter adapter;
    private Runnable scrollToBottomTask = new Runnable() {
        @Override
        public void run() {
            // With an empty adapter this passes -1 to smoothScrollToPosition.
            listView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    };
    private Runnable dismissProgressTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }
        }
    };
    private ProgressDialog progressDialog;
    /**
     * Position of the rule open in the editor. Only one edit is tracked, and it is kept in the
     * saved instance state across recreation.
     */
    private int pendingPosition;
    /**
     * SystemClock.uptimeMillis() at the last time the dialog was actually shown. It is the base
     * for the one-second minimum.
     */
    private long progressShownAt;
    private RulesPresenter presenter;

    private void initActionBar() {
        ActionBar actionBar = findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.rule_trigger_condition));
        actionBar.addItemOfType(ActionItem.ActionType.Add, R.id.action_bar_add);
        actionBar.setOnActionBarListener(id -> {
            // -1 closes the list and 0 asks the presenter to add a rule. Any other id is ignored.
            switch (id) {
                case -1:
                    finish();
                    break;
                case 0:
                    presenter.addRule();
                    break;
            }
        });
    }

    private void initListView() {
        listView = findViewById(R.id.rule_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        adapter = presenter.createAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else, because the editor's result can arrive after this
        // activity has been recreated.
        if (savedInstanceState != null) {
            pendingPosition = savedInstanceState.getInt("KEY_PENDING_POSITION");
        }
        setContentView(R.layout.activity_rule_list);
        emptyView = findViewById(R.id.no_rule_data_view);

        presenter = new RulesPresenter(this);

        initActionBar();
        initListView();
        // Marks the trigger-condition tab as selected in the shared tab bar.
        DragonUiHelper.setupTabBar(this, R.drawable.tab_trigger_condition_selected);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_PENDING_POSITION", pendingPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so its window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the rules each time the screen becomes visible. release() in onStop below is its
        // pair.
        presenter.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.release();
    }

    private void dismissProgressDelayed(int millseconds) {
        // Clears every pending task on this handler, including a scroll posted by clearRules,
        // before scheduling the dismissal.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(dismissProgressTask, millseconds);
    }

    @Override
    public void clearRules() {
        // The scroll to the last row waits 50 ms. A later dismissProgressDelayed call removes it
        // if it has not run yet.
        handler.postDelayed(scrollToBottomTask, 50);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        if (isFinishing()) {
            return;
        }

        // May be called from any thread, because the dialog work is moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(RuleListActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }

                // Keep the progress for at least one second. Avoid quick blinking.
                if (visible) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                        progressShownAt = SystemClock.uptimeMillis();
                    }

                    // Each show request pushes the dismissal out to one second from now. The
                    // dialog therefore closes by itself one second after the last request even if
                    // no hide call comes.
                    dismissProgressDelayed(1000);
                } else {
                    // The remaining part of the one second is waited out. Shown at 10,000 and
                    // hidden at 10,300, the delay is 700 ms. Hidden at 11,500, it becomes max(0,
                    // -500), which is 0.
                    dismissProgressDelayed((int) Math.max(0, 1000 - (SystemClock.uptimeMillis() - progressShownAt)));
                }
            }
        });
    }

    @Override
    public void showRules(final ArrayList<RuleItem> rules) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without an adapter, the empty view is shown and no rules are set.
                if (adapter != null) {
                    adapter.setRules(rules);
                    adapter.notifyDataSetChanged();
                    if (adapter.getItemCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void showEmptyView() {
        // A one-button alert with a rule-limit warning. OK closes it unless the activity is
        // finishing.
        DragonUiHelper.createAlertDialog(this,
                android.R.string.dialog_alert_title,
                R.string.rule_exceed_rule_warning,
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isFinishing() && dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    @Override
    public void updateRule(int position, RuleItem rule, boolean adding) {
        Log.d(TAG, String.format(Locale.getDefault(), "startActivityForResultToEditRule: %d/%s/%b", position, rule, adding));

        // Each call overwrites the single tracked position, so only the latest edit is matched to
        // its row.
        pendingPosition = position;

        Intent intent = new Intent(RuleListActivity.this, RuleEditActivity.class);
        intent.putExtra("KEY_RULE_ITEM", rule);
        // 12345 is the request code that onActivityResult matches.
        startActivityForResult(intent, 12345);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12345) {
            RuleItem rule = null;
            if (data != null) {
                // RuleEditActivity puts the rule for both cancel and done, so a rule can come back
                // with RESULT_CANCELED. The rule is null only when no data came back.
                rule = data.getParcelableExtra("KEY_RULE_ITEM");
            }

            Log.d(TAG, String.format(Locale.getDefault(), "onActivityResult: %s", rule));

            // The presenter decides from resultCode whether to save the rule at pendingPosition.
            presenter.saveRule(resultCode, pendingPosition, rule);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
