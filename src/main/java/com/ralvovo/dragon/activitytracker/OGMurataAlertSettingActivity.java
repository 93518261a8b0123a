/*
 * Lets the user choose the lower and upper heart-rate bounds for alerts. Two NumberPickers, shown
 * one at a time by tapping their rows, copy their values into two text views.
 * getMinValue/getMaxValue parse those texts, and the check action passes them to the presenter's
 * saveBounds. The presenter gets this activity both as context and as RangeControl, and it loads
 * the intent in onCreate. It observes only between onResume and onPause, and back presses go
 * through its confirmExit.
 */
package com.ralvovo.dragon.activitytracker;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.sensor2.HeartRateSettingsPresenter;
import com.ralvovo.dragon.chart.RangeControl;
import com.ralvovo.wwalarmdragon.R;

public class OGMurataAlertSettingActivity extends BaseActivity implements RangeControl {
    /**
     * Copies the new picker value into the matching text view, telling the two pickers apart by
     * view id.
     */
    NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            int id = picker.getId();
            if (id == R.id.number_picker_below) {
                belowValueView.setText(String.valueOf(newVal));
            } else if (id == R.id.number_picker_above) {
                aboveValueView.setText(String.valueOf(newVal));
            }
        }
    };
    private HeartRateSettingsPresenter presenter;
    private TextView belowValueView, aboveValueView;
    private NumberPicker belowPicker, abovePicker;

    private void setupActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(getString(R.string.send_alerts));
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);
        actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int position) {
                if (position == -1) {
                    onBackPressed();
                } else if (position == 0) {
                    sendAlerts(belowValueView.getText().toString(), aboveValueView.getText().toString());
                }
            }
        });
    }

    /**
     * The below picker covers 0–60 and the above picker 60–200, and both wrap. Their defaults, 40
     * and 100, are also written into the text views so the texts match the pickers from the start.
     */
    private void bindPickers() {
        belowValueView = (TextView) findViewById(R.id.murata_heart_rate_alert_below_value);
        belowValueView.setText(String.valueOf(40));
        aboveValueView = (TextView) findViewById(R.id.murata_heart_rate_alert_above_value);
        aboveValueView.setText(String.valueOf(100));
        belowPicker = (NumberPicker) findViewById(R.id.number_picker_below);
        belowPicker.setMinValue(0);
        belowPicker.setMaxValue(60);
        belowPicker.setValue(40);
        belowPicker.setWrapSelectorWheel(true);
        belowPicker.setOnValueChangedListener(valueChangeListener);
        abovePicker = (NumberPicker) findViewById(R.id.number_picker_above);
        abovePicker.setMinValue(60);
        abovePicker.setMaxValue(200);
        abovePicker.setValue(100);
        abovePicker.setWrapSelectorWheel(true);
        abovePicker.setOnValueChangedListener(valueChangeListener);
        // Tapping a row opens its picker and hides the other one, or closes its picker if it is
        // already open.
        findViewById(R.id.murata_heart_rate_alert_below_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (belowPicker.getVisibility() == View.GONE) {
                    belowPicker.setVisibility(View.VISIBLE);
                    abovePicker.setVisibility(View.GONE);
                } else {
                    belowPicker.setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.murata_heart_rate_alert_above_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (abovePicker.getVisibility() == View.GONE) {
                    abovePicker.setVisibility(View.VISIBLE);
                    belowPicker.setVisibility(View.GONE);
                } else {
                    abovePicker.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns -1 when the text is empty, otherwise the parsed number. Every text this class writes
     * comes from an int.
     */
    @Override
    public int getMinValue() {
        String input = belowValueView.getText().toString();
        if (!input.isEmpty()) {
            return Integer.parseInt(input);
        }
        return -1;
    }

    @Override
    public int getMaxValue() {
        String input = aboveValueView.getText().toString();
        if (!input.isEmpty()) {
            return Integer.parseInt(input);
        }
        return -1;
    }

    @Override
    public void setMinValue(int value) {
        aboveValueView.setText(String.valueOf(value));
        abovePicker.setValue(value);
    }

    @Override
    public void setMaxValue(int value) {
        belowValueView.setText(String.valueOf(value));
        belowPicker.setValue(value);
    }

    /**
     * Leaving is handed to the presenter instead of finishing directly; the action bar's back item
     * also goes through here.
     */
    @Override
    public void onBackPressed() {
        presenter.confirmExit();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_murata_alert_settings);
        tag = OGMurataAlertSettingActivity.class.getSimpleName();
        // handleIntent runs before bindPickers binds the views. The defaults set there can
        // later be replaced through setMinValue/setMaxValue.
        presenter = new HeartRateSettingsPresenter(this, this);
        presenter.loadIntent(getIntent());
        setupActionBar();
        bindPickers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Observation stops while the screen is not in front and starts again in onResume.
        presenter.stopObserving();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.startObserving();
    }

    /**
     * Passes the raw texts unparsed; the presenter does any parsing.
     */
    public void sendAlerts(String belowString, String aboveString) {
        presenter.saveBounds(belowString, aboveString);
    }
}
