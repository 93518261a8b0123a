package com.ralvovo.dragon.core.task;

import android.content.Context;
import android.view.LayoutInflater;

import com.ralvovo.dragon.widget.ItemClickListener;
import com.ralvovo.dragon.widget.ItemPanel;
import com.ralvovo.dragon.widget.LayerSpacing;
import com.ralvovo.dragon.widget.MenuState;

/**
 * A task that adds its item to a panel, or updates the panel's item of the same id: what it needs to
 * make the item's views.
 */
abstract class PanelItemTask extends MenuItemTask {
    protected final Context context;
    protected final ItemPanel panel;
    protected final LayerSpacing spacing;
    protected final ItemClickListener listener;
    protected final LayoutInflater inflater;

    PanelItemTask(Context context, ItemPanel panel, MenuState state, LayerSpacing spacing,
                  ItemClickListener listener, LayoutInflater inflater) {
        super(state);
        this.context = context;
        this.panel = panel;
        this.spacing = spacing;
        this.listener = listener;
        this.inflater = inflater;
    }
}
