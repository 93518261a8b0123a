/*
 * Multi-choice list of the seven weekday rows for a schedule's repeat pattern. onResume() checks
 * the rows once from the REPEAT_PATTERN extra, where each "1" character checks the row at that
 * index. Back, from the action bar or the base class, encodes the checked rows into a
 * seven-character string of "1" and "0" and returns it with RESULT_OK. OGArmScheduleActivity reads
 * that result under request code 5678.
 */
package com.ralvovo.dragon.arm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.MultiChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

public class OGArmScheduleRepeatPatternActivity extends MultiChoiceListFragment {
    private String repeatPattern;
    private ActionBar actionBar;

    @Override
    public void onBackRequested() {
        try {
            // One character per weekday: "1" when checked, "0" otherwise.
            repeatPattern = "";
            // For example, with only rows 0 and 6 checked, the result is "1000001". The string
            // length is always 7, whatever the incoming pattern was.
            for (int j = 0; j < 7; j++) {
                boolean flag = getListView().isItemChecked(j);
                repeatPattern = repeatPattern + (flag ? "1" : "0");
            }
            Intent intent = new Intent();
            intent.putExtra("REPEAT_PATTERN", repeatPattern);
            // -1 equals Activity.RESULT_OK, which the schedule screen requires before it reads
            // REPEAT_PATTERN.
            setResult(-1, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getActionBarView();
        actionBar.setTitle(getString(R.string.repeat));
        getListView().setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.arm_schedule_repeat_pattern_list)));
        ActionBar.OnActionBarListener actionBarListener = new ActionBar.OnActionBarListener() {
            @Override
            public void onActionBarItemClick(int i) {
                // Back from the action bar goes through the same encoding, so leaving this screen
                // always returns a pattern.
                if (i == -1) {
                    onBackRequested();
                }
            }
        };
        actionBar.setOnActionBarListener(actionBarListener);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        super.onItemClick(adapterView, view, i, l);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Applied on the first resume from the intent extra. A missing extra throws here and is
            // caught, which leaves the rows unchecked.
            if (repeatPattern != null) return;
            repeatPattern = getIntent().getStringExtra("REPEAT_PATTERN");
            // Index i of the pattern maps to list row i, so the string's order must match the
            // order of the rows in the resource array.
            for (int i = 0; i < repeatPattern.length(); i++) {
                getListView().setItemChecked(i, String.valueOf(repeatPattern.charAt(i)).equals("1"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
