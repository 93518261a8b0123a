package com.ralvovo.dragon.core.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvovo.dragon.data.VideogramStore;
import com.ralvovo.dragon.widget.ItemClickListener;
import com.ralvovo.dragon.widget.ItemPanel;
import com.ralvovo.dragon.widget.LayerId;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.LayerSpacing;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.wwalarmdragon.R;

/**
 * Adds the snapshot of one camera of an event to the event's detail panel (the panel's tag is the
 * event id): the picture once the store has it, a placeholder until then. The item's id is the
 * camera id, its tag the event id; it is not tapped.
 */
public class CreateVideogramDetailTask extends PanelItemTask {
    private final String ipcamId;
    private final String videogramId;
    private final VideogramStore store;

    public CreateVideogramDetailTask(Context context, ItemPanel panel, MenuState state, LayerSpacing spacing,
                                     ItemClickListener listener, LayoutInflater inflater, String ipcamId, VideogramStore store) {
        super(context, panel, state, spacing, listener, inflater);
        this.ipcamId = ipcamId;
        this.videogramId = (String) panel.getTag();
        this.store = store;
    }

    @Override
    protected Object read(Object entry) {
        return Rows.decode(store.getSnapshot(videogramId, ipcamId));
    }

    @Override
    protected WatchMenuItem bind(Object entry) {
        WatchMenuItem item = panel.getItemById(ipcamId);
        if (item != null) {
            return UpdateVideogramDetailTask.update(item, state, (Bitmap) entry);
        }
        ImageView snapshot = new ImageView(context);
        snapshot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item = new WatchMenuItem(context).setItemId(ipcamId).setItemRedirect(LayerId.VIDEOGRAM_DETAIL)
                .putState(state, inflater.inflate(R.layout.template_miva_opu_item, null, false), R.drawable.button_opu_device, listener);
        item.putRegion(snapshot, LayerRegion.center, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                .setLayerSpacing(LayerId.VIDEOGRAM_DETAIL, spacing);
        item.setTag(videogramId);
        item.setSelected(true);
        UpdateVideogramDetailTask.update(item, state, (Bitmap) entry);
        panel.addItem(item);
        return item;
    }
}
