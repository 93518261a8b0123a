package com.ralvovo.dragon.widget;

/**
 * Told when a panel's items changed and it has to be redrawn.
 */
public interface InvalidateListener {
    void onInvalidate(ItemPanel parent);
}
