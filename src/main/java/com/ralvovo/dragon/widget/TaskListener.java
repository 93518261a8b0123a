package com.ralvovo.dragon.widget;

import org.json.JSONObject;

/**
 * Told when a task has built or updated a menu item: the kind of item, the list it came from and
 * the item.
 */
public interface TaskListener {
    void onTaskFinished(MenuState type, JSONObject json, WatchMenuItem item);
}
