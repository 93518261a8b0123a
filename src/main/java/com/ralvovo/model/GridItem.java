package com.ralvovo.model;

/**
 * One home-screen tile: the type that onItemClick2 dispatches on, the title string, the icon and
 * the tile's background, all as resource ids.
 */
public class GridItem {

    public int type;
    public int title;
    public int iconRes;
    public int backgroundRes;

    public GridItem(int type, int title, int iconRes, int backgroundRes) {
        this.type = type;
        this.title = title;
        this.iconRes = iconRes;
        this.backgroundRes = backgroundRes;
    }
}
