package com.ralvovo.dragon.core.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.ralvovo.dragon.util.DataKey;
import com.ralvovo.dragon.widget.ItemClickListener;
import com.ralvovo.dragon.widget.ItemPanel;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerSpacing;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.wwalarmdragon.R;

import org.json.JSONObject;

/**
 * Adds the row of one automation device of an OPU to its panel: the device's name and value, live
 * while the device is online. Its id is the sensor id the phone keys it by.
 */
public class CreateOpuItemTask extends PanelItemTask {
    public CreateOpuItemTask(Context context, ItemPanel panel, MenuState state, LayerSpacing spacing,
                             ItemClickListener listener, LayoutInflater inflater) {
        super(context, panel, state, spacing, listener, inflater);
    }

    @Override
    protected WatchMenuItem bind(Object entry) {
        JSONObject sensor = (JSONObject) entry;
        String id = sensor.optString(DataKey.AUTO_SENSOR_ID.name());
        WatchMenuItem item = panel.getItemById(id);
        if (item != null) {
            return UpdateAutoItemTask.update(context, item, state, sensor);
        }
        TextView value = Rows.text(context, Rows.sensorValue(context, sensor));
        item = Rows.create(context, inflater, state, LayerId.AUTO, spacing, listener, id, R.drawable.icon_automation,
                sensor.optString(DataKey.AUTO_SENSOR_NAME.name()), value);
        item.setState(state, sensor.optBoolean(DataKey.AUTO_SENSOR_ONLINE.name()), true);
        panel.addItem(item);
        return item;
    }
}
