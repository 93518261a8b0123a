/*
 * Carries one command: a type code from the constants below, plus the fields that type uses. A
 * USER_LIST carries a user list, add, remove or change commands carry one user, and CHAT carries
 * sender, text and flags. Setters and add methods fill these, and the getters read them back.
 */
package com.ralvovo.nettouch;

import java.util.ArrayList;

public class NettouchCommand {
	public static final int UNKNOWN = 0x00;

	public static final int CONNECTED = 0x01;
	public static final int DISCONNECTED = 0x02;
	public static final int CHAT = 0x03;
	public static final int MEETING_CLOSED = 0x04;
	public static final int USER_LIST = 0x05;

	public static final int ERROR = 0x06;

	public static final int AUDIO_CLOSE = 0x07;
	public static final int VIDEO_CLOSE = 0x08;
	
	public static final int USER_ADD = 0x09;
	public static final int USER_DEL = 0x0A;
	public static final int KICKED_OUT = 0x0C;

	public static final int STATUS_CHANGED = 0x0B;
	/**
	 * Each value is a separate bit, so values can be ORed together; for example,
	 * AUDIO_ON|VIDEO_OFF is 0x09.
	 */
	public static final class StatusChanged {
		public static final int AUDIO_ON = 0x01;	// 01
		public static final int AUDIO_OFF = 0x02;	// 10
		public static final int VIDEO_ON = 0x04;	// 100
		public static final int VIDEO_OFF = 0x08;	// 1000
	}
	private int cmdType = UNKNOWN;
	private int ret = 0;
	
	public int getRet() {
		return ret;
	}

	/*** The user in the chatroom **/
	private int userListCount;
	private ArrayList<NettouchUser> userList;
	private NettouchUser user;

	/**
	 * Empties the list but keeps the object. The single user field is left as it was.
	 */
	public void cleanUserList() {
		if (userList != null) {
			userList.clear();
		}
	}

	/**
	 * addUser, changeUser and removeUser each only replace the user field and never touch the
	 * list. Their third argument goes to the NettouchUser constructor as given.
	 */
	public void addUser(String uname, int uid, int linux) {
		user = new NettouchUser(uname, uid, linux);
	}

	public void changeUser(String uname, int uid, int status) {
		user = new NettouchUser(uname, uid, status);
	}

	/**
	 * Also leaves user pointing at the new entry. The list is created on first use.
	 */
	public void addUserToList(String uname, int uid, int linux) {
		user = new NettouchUser(uname, uid, linux);

		if (userList == null) {
			userList = new ArrayList<NettouchUser>();
		}
		userList.add(user);
	}

	public void removeUser(String uname, int uid, int linux) {
		user = new NettouchUser(uname, uid, linux);
	}

	public int getUserListCount() {
		return userListCount;
	}

	/** The chat message received from peer or to send out **/
	private String chatFrom;
	private int chatUid;
	private String chatMsg;
	private int chatIsPrivate;
	private boolean chatIsPresenter;

	public String getChatFrom() {
		return chatFrom;
	}

	public boolean getChatIsPresenter() {
		return chatIsPresenter;
	}
	
	public int getChatIsPrivate() {
		return chatIsPrivate;
	}

	public String getChatMsg() {
		return chatMsg;
	}

	public int getChatUid() {
		return chatUid;
	}

	public int getCmdType() {
		return cmdType;
	}

	/**
	 * Returns null when there is no list or the index is at or past its end.
	 */
	public NettouchUser getUser(int index) {
		if(userList == null)
			return null;
		else if(userList.size() > index)
			return userList.get(index);
		else
			return null;
	}

	/**
	 * Shallow copy: changing the returned list does not affect this one, but the NettouchUser
	 * objects are shared.
	 */
	public ArrayList<NettouchUser> getUserList() {
		if(userList != null)
			return (ArrayList<NettouchUser>) userList.clone();
		else
			return null;
	}

	public void setChatIsPresenter(boolean flag) {
		chatIsPresenter = flag;
	}
	
	public void setChatMsg(String msg) {
		chatMsg = msg;
	}

	public void setCmdType(int type) {
		cmdType = type;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("cmd:" + cmdType);

		// For example, type 5 with users alice(3) and bob(4) gives cmd:5alice(3),bob(4), with a
		// trailing comma. CHAT appends sender, text and private flag, and other types print only
		// cmd:n.
		if (cmdType == USER_LIST) {
			if (userList != null) {
				for (int i = 0; i < userList.size(); i++) {
					sb.append(userList.get(i).getUname() + "("
							+ userList.get(i).getUid() + ")" + ",");
				}
			}
		} else if (cmdType == CHAT) {
			sb.append("chat:(" + chatFrom + ")=[" + chatMsg + "" + "] "
					+ "[" + chatIsPrivate + "]");
		}

		return sb.toString();
	}
	public NettouchUser getUser(){
		return user;
	}
}
