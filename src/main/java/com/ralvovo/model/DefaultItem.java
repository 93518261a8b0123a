/*
 * Item that always reports itself fixed and exposes the enabled flag set at construction.
 */
package com.ralvovo.model;

public class DefaultItem extends Item{
    public DefaultItem(boolean enabled) {
        super(enabled);
    }

    @Override
    public boolean isFixed() {
        return true;
    }
    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
