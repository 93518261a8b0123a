/*
 * IpcamInfo variant for a user who shares a camera, keyed by OPU id and user id. Its name comes
 * first from accounts held by UserManager, otherwise from the stored first and last names or the
 * ids. Equality, hashing and getIpcamId all use the user id alone, and the flag and function
 * overrides return fixed values.
 */
package com.ralvovo.model;

import app.control.UserManager;
import com.ralvovo.utils.FileUtils;
import java.util.ArrayList;

public class ShareCameraUser extends IpcamInfo {
	private String userId = null;
	private String firstName;
	private String lastName;
	
	public ShareCameraUser(String opuId, String userId) {
		super.setOpuId(opuId);
		this.userId = userId;
	}

	@Override
	public String describeDevice() {
		return findDisplayName();
	}
	
	/**
	 * Scans each profile's accounts in order and returns "first last" from the first account whose
	 * user id matches. With no profiles or no match it falls back to getDisplayName. userId must
	 * be non-null once any profile exists.
	 */
	public String findDisplayName(){
		UserManager um = UserManager.getInstance();
		ArrayList<UserProfile> userlist = um.getUsers();
		if (userlist == null || userlist.isEmpty()){
			return getDisplayName();
		}
		
		for (UserProfile profile : userlist) {
			ArrayList<Account> aclist = profile.getAccounts();
			for (Account ac : aclist){
				if (userId.equals(ac.getUserId())){
					return String.format("%s %s", ac.getFName(),ac.getLName());
				}
			}
		}
		
		return getDisplayName();
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ShareCameraUser) {
			ShareCameraUser ot = (ShareCameraUser)o;
			return isEqual(this.userId, ot.getUserId());
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return userId == null ? 0 : userId.hashCode();
	}
	
	public boolean isEqual(Object o1, Object o2){
		return o1 == o2 || (o1 != null && o1.equals(o2));
	}

	@Override
	public String getIpcamId() {
		return userId;
	}

	@Override
	public String toString() {
		return "ShareCamera [mOpuId = " + getOpuId() + ", mUserId = " + userId + "]";
	}
	
	@Override
	public String getDisplayName(){
		// Without a first name this gives "opuId: userId", such as "X: 7"; otherwise the first and
		// last names joined by a space.
		if(FileUtils.isNullOrEmpty(firstName)){
			return String.format("%s: %s", getOpuId(),userId);
		}else{
			return firstName + " " + lastName;
		}
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public ShareCameraUser(String opuId, String userId, String firstName,
			String lastName) {
		super.setOpuId(opuId);
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	@Override
	public boolean isFullyEnabled() {
		return true;
	}

	@Override
	public boolean isLineActive() {
		return true;
	}

	@Override
	public boolean isExtraFlagSet() {
		return true;
	}

	@Override
	public String getFunction() {
		return "videosend,audiosend";
	}
}
