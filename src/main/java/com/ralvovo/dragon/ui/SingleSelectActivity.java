/*
 * Base screen for picking one entry from a list under a title, with an action bar and an
 * explanation text. onCreate inflates single_select_list, finds the views, makes this activity the
 * list's click listener and then calls the subclass's setupContent to fill them; taps store the
 * row position in selectedIndex and back presses go to onBackRequested.
 */
package com.ralvovo.dragon.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.wwalarmdragon.R;

public abstract class SingleSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ActionBar actionBar;
    private TextView explanationText;
    private TextView title;
    private LinearLayout titleLayout;
    /**
     * 0 until the first tap, as Java's default for an int field, and afterwards the position of
     * the latest tapped row.
     */
    protected int selectedIndex;
    private ListView list;

    public abstract void onBackRequested();

    public abstract void setupContent();

    public TextView getExplanationText() {
        return this.explanationText;
    }

    public ListView getListView() {
        return this.list;
    }

    public ActionBar getActionBarView() {
        return this.actionBar;
    }

    public LinearLayout getTitleLayout() {
        return this.titleLayout;
    }

    public TextView getTitleView() {
        return this.title;
    }

    /**
     * super.onBackPressed is not called, so the activity stays open unless onBackRequested ends
     * it.
     */
    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_select_list);
        this.actionBar = (ActionBar) findViewById(R.id.action_bar);
        this.actionBar.setOnActionBarListener(new FinishActivityListener(this));
        this.titleLayout = (LinearLayout) findViewById(R.id.single_select_title_layout);
        this.title = (TextView) findViewById(R.id.single_select_title);
        this.list = (ListView) findViewById(R.id.single_select_list);
        this.list.setItemsCanFocus(false);
        this.list.setOnItemClickListener(this);
        // setupContent runs after the list and title are looked up but before explanationText, so
        // getExplanationText returns null inside setupContent.
        setupContent();
        this.explanationText = (TextView) findViewById(R.id.explanation_text);
    }

    /**
     * A subclass overriding this must call super to keep selectedIndex up to date.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.selectedIndex = position;
    }
}
