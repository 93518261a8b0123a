/*
 * Holds one public mutable boolean flag that starts out enabled.
 */
package com.ralvovo.dragon.util;

class FlagHolder {
    public boolean enabled = true;
}
