/*
 * Enabled-and-pressed and enabled-and-focused state sets that select ActionItemDrawable's
 * alternate tint.
 */
package com.ralvovo.dragon.actionbar;

public class ActionStates {
	public static final int[] PRESSED_STATES = { android.R.attr.state_enabled, android.R.attr.state_pressed };
	public static final int[] FOCUSED_STATES = { android.R.attr.state_enabled, android.R.attr.state_focused };

}
