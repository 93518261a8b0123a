/*
 * Callback reporting a changed visibility or enabled state as a Boolean.
 */
package com.ralvovo.dragon.innovateCda.view

interface BooleanStateListener {
    fun onVisibleChanged(b: Boolean)
    fun onEnabledChanged(b: Boolean)
}
