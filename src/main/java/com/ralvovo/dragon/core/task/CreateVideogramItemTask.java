package com.ralvovo.dragon.core.task;

import android.content.Context;
import android.view.LayoutInflater;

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
 * Adds the row of one recorded event of an OPU to its panel: time and trigger, and an arrow to the
 * event's detail. Its id is the event id.
 */
public class CreateVideogramItemTask extends PanelItemTask {
    public CreateVideogramItemTask(Context context, ItemPanel panel, MenuState state, LayerSpacing spacing,
                                   ItemClickListener listener, LayoutInflater inflater) {
        super(context, panel, state, spacing, listener, inflater);
    }

    @Override
    protected WatchMenuItem bind(Object entry) {
        JSONObject event = (JSONObject) entry;
        String id = event.optString(DataKey.VIDEOGRAM_EVENT_ID.name());
        WatchMenuItem item = panel.getItemById(id);
        if (item != null) {
            return UpdateVideogramItemTask.update(item, state, event);
        }
        item = Rows.create(context, inflater, state, LayerId.VIDEOGRAM, spacing, listener, id, R.drawable.icon_videogram,
                Rows.eventText(event), Rows.arrow(context));
        item.setItemRedirect(LayerId.VIDEOGRAM_DETAIL);
        item.setState(state, true, true);
        panel.addItem(item);
        return item;
    }
}
