package com.ralvovo.dragon.core.task;

import android.os.AsyncTask;

import com.ralvovo.dragon.widget.WatchMenuItem;
import com.ralvovo.dragon.widget.MenuState;
import com.ralvovo.dragon.widget.TaskListener;

import org.json.JSONObject;

/**
 * A small job that builds or updates one menu item from what the phone sent. It is run with the
 * listener, the entry (a JSON object or array) and the list the entry belongs to: the entry is read
 * in the background, the item is made or changed on the UI thread, then the listener gets the kind of
 * item, the list and the item.
 */
abstract class MenuItemTask extends AsyncTask<Object, Void, Object> {
    protected final MenuState state;
    private TaskListener listener;
    private JSONObject list;

    MenuItemTask(MenuState state) {
        this.state = state;
    }

    @Override
    protected Object doInBackground(Object... params) {
        listener = (TaskListener) params[0];
        list = (JSONObject) params[2];
        return read(params[1]);
    }

    @Override
    protected void onPostExecute(Object entry) {
        WatchMenuItem item = bind(entry);
        if (listener != null) {
            listener.onTaskFinished(state, list, item);
        }
    }

    /**
     * Background: what the item needs from the entry; the entry itself unless a task reads more.
     */
    protected Object read(Object entry) {
        return entry;
    }

    /**
     * UI thread: makes or changes the item.
     */
    protected abstract WatchMenuItem bind(Object entry);
}
