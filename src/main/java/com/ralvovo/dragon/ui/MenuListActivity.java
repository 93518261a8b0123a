/*
 * Sets up a menu screen from the menu_list layout: the action bar gets a FinishActivityListener,
 * the list gets a MenuIconAdapter over getMenuEntries, and this activity receives the list's taps.
 */
package com.ralvovo.dragon.ui;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.MenuIconAdapter;
import com.ralvovo.model.IndexedText;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

/**
 * Base screen listing icon menu entries; subclasses supply the entries through getMenuEntries
 * and receive taps through onItemClick.
 */
public abstract class MenuListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Package-visible and null until onCreate has run.
     */
    ActionBar actionBar;
    private ListView menuList;
    private MenuIconAdapter menuAdapter;

    public abstract ArrayList<IndexedText> getMenuEntries();

    public ActionBar getActionBarView() {
        return this.actionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_list);
        this.actionBar = (ActionBar) findViewById(R.id.action_bar);
        this.actionBar.setOnActionBarListener(new FinishActivityListener(this));
        // getMenuEntries is called here, inside onCreate, so whatever a subclass needs to build
        // its entries must be ready before it calls super.onCreate.
        this.menuAdapter = new MenuIconAdapter(this, getMenuEntries());
        this.menuList = (ListView) findViewById(R.id.menu_list);
        // Rows do not hand focus to their child views, so taps reach the list's item click
        // listener.
        this.menuList.setItemsCanFocus(false);
        this.menuList.setAdapter(this.menuAdapter);
        this.menuList.setOnItemClickListener(this);
    }
}
