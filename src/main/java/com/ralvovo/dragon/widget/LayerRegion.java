package com.ralvovo.dragon.widget;

/**
 * Parts of a layer or of a menu item: content is the layer's body, left, center and right the
 * columns of the navigator band at the top of a layer, or of a menu item.
 */
public enum LayerRegion {
    content, left, center, right
}
