/*
 * Serializable list entry whose identity is its id alone: equals and hashCode ignore label, title,
 * code, description and the enabled flag. Subclasses can override isFixed and isEnabled, as
 * DefaultItem does.
 */
package com.ralvovo.model;

import java.io.Serializable;

public class Item implements Serializable {
    private String label;
    private String title;
    private String id;
    private String description;
    private String code;
    protected boolean enabled;
    public Item(boolean enabled){
        this.enabled = enabled;
    }
    /**
     * True when both references are the same, including both null, or when a is non-null and
     * equals b.
     */
    public boolean equalsSafe(
            Object a, Object b)
    {
        return a == b ||
                a != null && a.equals(b);
    }
    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static boolean verbose;
    public boolean isFixed(){
        return false;
    }
    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items with the same id, or both with a null id, are equal; any non-Item argument
        // gives false.
        if (obj instanceof Item) {
            Item item = (Item) obj;
            return equalsSafe(id,item.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, otherwise the id's own hash.
        return id == null ? 0 : id.hashCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
