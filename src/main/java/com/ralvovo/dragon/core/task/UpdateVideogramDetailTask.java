package com.ralvovo.dragon.core.task;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ralvovo.dragon.data.VideogramStore;
import com.ralvovo.dragon.widget.LayerRegion;
import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.wwalarmdragon.R;

/**
 * Shows the snapshot the store has now for a camera of an event (the item's tag is the event id).
 */
public class UpdateVideogramDetailTask extends MenuItemTask {
    private final WatchMenuItem item;
    private final String ipcamId;
    private final String videogramId;
    private final VideogramStore store;

    public UpdateVideogramDetailTask(WatchMenuItem item, MenuState state, String ipcamId, VideogramStore store) {
        super(state);
        this.item = item;
        this.ipcamId = ipcamId;
        this.videogramId = (String) item.getTag();
        this.store = store;
    }

    @Override
    protected Object read(Object entry) {
        return Rows.decode(store.getSnapshot(videogramId, ipcamId));
    }

    @Override
    protected WatchMenuItem bind(Object entry) {
        return update(item, state, (Bitmap) entry);
    }

    /**
     * The picture, or the placeholder while there is none; the item is live once it has one.
     */
    static WatchMenuItem update(WatchMenuItem item, MenuState state, Bitmap snapshot) {
        View view = item.getRegion(LayerRegion.center).getChildAt(0);
        if (view instanceof ImageView) {
            if (snapshot != null) {
                ((ImageView) view).setImageBitmap(snapshot);
            } else {
                ((ImageView) view).setImageResource(R.drawable.icon_videogram);
            }
        }
        item.setState(state, snapshot != null, false);
        return item;
    }
}
