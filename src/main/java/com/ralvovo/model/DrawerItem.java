package com.ralvovo.model;

/**
 * One row of the side drawer: its label, icon, the type that onDrawerItemSelected dispatches on,
 * and whether a separator line is drawn under it.
 */
public class DrawerItem {

    public String label;
    public int iconRes;
    public int type;
    public boolean separator;

    public DrawerItem(String label, int iconRes, int type, boolean separator) {
        this.label = label;
        this.iconRes = iconRes;
        this.type = type;
        this.separator = separator;
    }
}
