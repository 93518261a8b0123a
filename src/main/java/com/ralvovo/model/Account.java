/*
 * Holds one user's name, phone number and three string flags that all start as "0". It derives two
 * things from them: an off check and a shortened display name.
 */
package com.ralvovo.model;

import java.io.Serializable;

/**
 * user account information
 */
public class Account implements Serializable {
	private String userId;
	private String fName;
	private String lName;
	private String phoneNum;
	/**
	 * isAccountOff reads accountState; status and enable are only stored and returned.
	 */
	private String status = "0";
	private String accountState = "0";
	private String enable = "0";

	public Account() {
	}

	public String getEnable() {
		return this.enable;
	}

	public String getFName() {
		return this.fName;
	}

	public String getLName() {
		return this.lName;
	}

	public String getPhoneNum() {
		return this.phoneNum;
	}

	public String getAccountState() {
		return this.accountState;
	}

	public String getStatus() {
		return this.status;
	}

	public String getUserId() {
		return this.userId;
	}

	/**
	 * True when accountState is "0", which is also its default, so an account from either
	 * constructor reads as off until setAccountState changes it.
	 */
	public boolean isAccountOff() {
		return "0".equals(getAccountState());
	}

	@Override
	public String toString() {
		// accountState is left out of this text.
		return "Account [userId=" + this.userId + ", fName=" + this.fName + ", lName=" + this.lName + ", phoneNum=" + this.phoneNum + ", status=" + this.status + ", enable=" + this.enable + "]";
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public void setFName(String fName) {
		this.fName = fName;
	}

	public void setLName(String lName) {
		this.lName = lName;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setAccountState(String accountState) {
		this.accountState = accountState;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The flag picks the order: true joins last and first name with no space, false gives first
	 * name, a space, then last name. Past 10 characters the name keeps its first 10 and gains
	 * "...", so "Alexandra" and "Smith" with false give "Alexandra ...". A null part shows as
	 * "null".
	 */
	public String formatDisplayName(boolean eng) {
		String name = eng ? getLName() + getFName() : getFName() + " " + getLName();
		return name.length() > 10 ? name.substring(0, 10) + "..." : name;
	}

	public Account(String userId, String firstName, String lastName,
			String phoneNumber) {
		this.userId = userId;
		fName = firstName;
		lName = lastName;
		phoneNum = phoneNumber;
	}

	// Callers' name for the account state.

	public String getAccountType() {
		return accountState;
	}
}
