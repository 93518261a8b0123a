/*
 * Lets the user pick one notification method from a single-choice list and returns the chosen
 * position. The starting position comes from the NOTIFY_BY extra, defaulting to 0, and is checked
 * in the list; each tap replaces it, and going back returns it as NOTIFY_BY with RESULT_OK.
 */
package com.ralvovo.dragon.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.wwalarmdragon.R;

public class OGNotifyByActivity extends SingleChoiceListFragment {

    private int notifyBy = 0;

    /**
     * The result is RESULT_OK even when nothing changed, and then it carries the starting
     * position.
     */
    @Override
    public void onBackRequested() {
        Intent data = new Intent();
        data.putExtra("NOTIFY_BY", notifyBy);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            notifyBy = getIntent().getIntExtra("NOTIFY_BY", 0);
        }
        getActionBarView().setTitle(getString(R.string.notify_by));

        ActionBar.OnActionBarListener listener = new ActionBar.OnActionBarListener() {

            @Override
            public void onActionBarItemClick(int position) {
                if (position == -1) {
                    onBackRequested();
                }
            }

        };
        getActionBarView().setOnActionBarListener(listener);
        getListView().setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.notify_by_value_list)));
        // The stored number is used directly as an index into the notify_by_value_list entries.
        getListView().setItemChecked(notifyBy, true);
        getExplanationText().setText(getString(R.string.notify_by_desc));
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        notifyBy = position;
    }
}
