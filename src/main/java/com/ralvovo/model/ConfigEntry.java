/*
 * Holds one key/value setting with a label, group, hint and description as plain serializable
 * strings. The two has* checks pass the hint or description text to UrlUtils.isEnabledFlag rather
 * than testing it for null.
 */
package com.ralvovo.model;

import com.ralvovo.utils.UrlUtils;

import java.io.Serializable;

public class ConfigEntry implements Serializable {

	private String key;
	private String value;
	private String label;
	private String group;
	private String hint;
	private String description;

	/**
	 * The fourth argument is stored as hint and the fifth as description. Group is not set here
	 * and stays null until setGroup is called.
	 */
	public ConfigEntry(String key, String value, String label, String descriptionInfo, String moreInfo) {
		super();
		this.key = key;
		this.value = value;
		this.label = label;
		this.hint = descriptionInfo;
		this.description = moreInfo;
	}
	
	public ConfigEntry() {
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public String getGroup() {
		return group;
	}

	public String getHint() {
		return hint;
	}

	public boolean hasDescription() {
		return UrlUtils.isEnabledFlag(this.description);
	}
	
	public boolean hasHint() {
		return UrlUtils.isEnabledFlag(this.hint);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	
	public void setHint(String hint) {
		this.hint = hint;
	}

	
}
