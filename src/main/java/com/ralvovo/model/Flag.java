/*
 * Wraps a single public, mutable boolean so it can be passed around and toggled.
 */
package com.ralvovo.model;

public class Flag {

    public boolean enabled;

    public Flag(boolean enabled, String name) {
        this.enabled = enabled;
    }
}
