/*
 * Holds the data of one quick action entry: an id, title and icon fixed at construction, plus a
 * subtitle, summary and hint that can be set afterwards.
 */
package com.ralvovo.dragon.ui;

import android.graphics.drawable.Drawable;

public class QuickActionItem {
    private String hint;
    private Drawable icon;
    private int itemId;
    private String subtitle;
    private String summary;
    private String title;
    private boolean enabled;

    /**
     * With no arguments the item id is -1 and title and icon are null.
     */
    public QuickActionItem() {
        this(-1, null, null);
    }

    public QuickActionItem(int itemId, String title) {
        this(itemId, title, null);
    }

    /**
     * The shorter constructors end here, passing null for whatever they omit.
     */
    public QuickActionItem(int itemId, String title, Drawable icon) {
        this.itemId = -1;
        this.title = title;
        this.icon = icon;
        this.itemId = itemId;
    }

    /**
     * Subtitle, summary and hint stay null until their setters are called.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public String getHint() {
        return this.hint;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getItemId() {
        return this.itemId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
