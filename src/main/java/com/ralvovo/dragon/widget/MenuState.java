package com.ralvovo.dragon.widget;

/**
 * What a menu item shows: the MENU_* states of the home items and the OPU rows, the ITEM_* kinds of
 * the rows the tasks build for a section.
 */
public enum MenuState {
    MENU_AUTO, MENU_ARMED, MENU_DISARMED, MENU_ARMED_PARTIAL, MENU_ARMED_ZERO, MENU_ARMED_OFFLINE,
    MENU_VIDEO_GRAM, MENU_OPU, ITEM_AUTO, ITEM_VIDEO_GRAM, ITEM_VIDEO_GRAM_DETAIL, ITEM_OPU
}
