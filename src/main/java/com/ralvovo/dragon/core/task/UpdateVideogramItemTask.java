package com.ralvovo.dragon.core.task;

import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;

import org.json.JSONObject;

/**
 * Brings a recorded event's row up to date.
 */
public class UpdateVideogramItemTask extends MenuItemTask {
    private final WatchMenuItem item;

    public UpdateVideogramItemTask(WatchMenuItem item, MenuState state) {
        super(state);
        this.item = item;
    }

    @Override
    protected WatchMenuItem bind(Object entry) {
        return update(item, state, (JSONObject) entry);
    }

    static WatchMenuItem update(WatchMenuItem item, MenuState state, JSONObject event) {
        Rows.setText(item, LayerRegion.center, Rows.eventText(event));
        item.setState(state, true, true);
        return item;
    }
}
