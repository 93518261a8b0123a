package com.ralvovo.model;

/**
 * One backup row: the device name and its backup status text.
 */
public class BackupItem {
	private String title;
	private String subtitle;

	public BackupItem(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
