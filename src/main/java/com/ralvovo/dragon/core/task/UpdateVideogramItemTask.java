package com.ralvovo.dragon.core.task;

import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.MenuItem2;
import com.ralvovo.dragon.widget.MenuState;

import org.json.JSONObject;

/**
 * Brings a recorded event's row up to date.
 */
public class UpdateVideogramItemTask extends MenuItemTask {
    private final MenuItem2 item;

    public UpdateVideogramItemTask(MenuItem2 item, MenuState state) {
        super(state);
        this.item = item;
    }

    @Override
    protected MenuItem2 bind(Object entry) {
        return update(item, state, (JSONObject) entry);
    }

    static MenuItem2 update(MenuItem2 item, MenuState state, JSONObject event) {
        Rows.setText(item, LayerRegion.center, Rows.eventText(event));
        item.setState(state, true, true);
        return item;
    }
}
