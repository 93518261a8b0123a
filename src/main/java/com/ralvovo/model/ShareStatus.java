/*
 * Holds two strings and three flags, read either through the plain getters or through the aliases
 * below, which return the same fields. Strings start null and flags false.
 */
package com.ralvovo.model;

public class ShareStatus {
	private String title;
	private String description;
	private boolean visible;
	private boolean enabled;
	private boolean selected;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// Callers' names: title = uid, description = name, visible = is an OPU, selected = virtual,
	// enabled = online.

	public String getUid() {
		// Reads the same field as getTitle, so setTitle changes this too; there are no alias
		// setters.
		return title;
	}

	public String getName() {
		return description;
	}

	public boolean isOpu() {
		return visible;
	}

	public boolean isVirtual() {
		return selected;
	}

	public boolean isOnline() {
		return enabled;
	}
}
