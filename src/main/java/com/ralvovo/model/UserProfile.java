/*
 * Serializable user record with an OPU id, several name forms, a photo, a role and a list of
 * Account objects. ShareCameraUser walks getAccounts to find display names, and getAccounts hands
 * back the list itself.
 */
package com.ralvovo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class UserProfile implements Serializable {
	private String opuId;
	private String displayName;
	private String fullName;
	private String shortName;
	private String familyName;
	private String givenName;
	private String photo;
	/**
	 * No setter or constructor assigns role, so getRole returns null.
	 */
	private String role;

	private ArrayList<Account> accounts = new ArrayList<Account>();

	public UserProfile() {
		super();
	}

	public UserProfile(String opuId, String displayName, String givenName,
			String familyName, String shortName, String fullName) {
		super();
		this.opuId = opuId;
		this.displayName = displayName;
		this.givenName = givenName;
		this.familyName = familyName;
		this.shortName = shortName;
		this.fullName = fullName;
	}
	
	public String getCombinedName(boolean lastNameFirst){
		// With given "G" and family "F", true yields "FG" with no space and false "G F". A null or
		// empty family name returns the given name alone, which may itself be null.
		String name = givenName;
		if(familyName != null && familyName.length() > 0){
			name = lastNameFirst ? String.format("%s%s",familyName,givenName) : String.format("%s %s",givenName,familyName);
		}
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getOpuId() {
		return opuId;
	}

	public String getPhoto() {
		return photo;
	}

	public String getRole() {
		return role;
	}

	@Override
	public String toString() {
		return "User [opuId=" + opuId + ", displayName=" + displayName
				+ ", accountList=" + accounts + "]";
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setOpuId(String opuId) {
		this.opuId = opuId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public ArrayList<Account> getAccounts() {
		return accounts;
	}

	/**
	 * Adds an account to an existing user.
	 * 
	 * @param a
	 *            - the new account.
	 */
	public void addAccount(Account a) {
		// Appends without checking for duplicates or null.
		this.accounts.add(a);
	}
}
