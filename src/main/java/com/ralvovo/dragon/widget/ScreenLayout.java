package com.ralvovo.dragon.widget;

/**
 * The two screen forms a watch layer has a layout for.
 */
public enum ScreenLayout {
    ROUND, RECT
}
