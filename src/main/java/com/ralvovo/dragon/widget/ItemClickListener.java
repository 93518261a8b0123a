package com.ralvovo.dragon.widget;

/**
 * Told when a menu item is tapped.
 */
public interface ItemClickListener {
    void onItemClick(WatchMenuItem item);
}
