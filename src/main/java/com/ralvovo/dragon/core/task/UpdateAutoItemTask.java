package com.ralvovo.dragon.core.task;

import android.content.Context;

import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;

import org.json.JSONObject;

/**
 * Brings an automation device's row up to date: name, value and whether it is online.
 */
public class UpdateAutoItemTask extends MenuItemTask {
    private final WatchMenuItem item;

    public UpdateAutoItemTask(WatchMenuItem item, MenuState state) {
        super(state);
        this.item = item;
    }

    @Override
    protected WatchMenuItem bind(Object entry) {
        return update(item.getContext(), item, state, (JSONObject) entry);
    }

    static WatchMenuItem update(Context context, WatchMenuItem item, MenuState state, JSONObject sensor) {
        Rows.setText(item, LayerRegion.center, sensor.optString(DataKey.AUTO_SENSOR_NAME.name()));
        Rows.setText(item, LayerRegion.right, Rows.sensorValue(context, sensor));
        item.setState(state, sensor.optBoolean(DataKey.AUTO_SENSOR_ONLINE.name()), true);
        return item;
    }
}
