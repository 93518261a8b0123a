/*
 * Keeps the per-OPU lists of users and accounts shown by the client, applies user-management
 * packets to them, and sends add, rename, remove and accept requests. handle dispatches on the
 * group name. Handlers that touch the shared users list do so under lock. Observers are then
 * notified, at once for list, profile and token messages and 1.5 seconds later for add, remove and
 * rename messages. A non-empty user-list packet rebuilds the list from scratch: it keeps only OPUs
 * that DeviceManager reports online, adds empty entries for online OPUs the packet leaves out,
 * then orders the entries by the filtered OPU list. The profile, the auth user and the app-expired
 * flag are separate state, each set from its own packet.
 */
package app.control;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.Account;
import com.ralvovo.model.ConfigEntry;
import com.ralvovo.model.Device;
import com.ralvovo.model.UserProfile;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.MessageName;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import util.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class UserManager extends Observable implements CommandHandler {

	private static UserManager instance;

	/**
	 * Set from a PROFILE packet or by setProfile; null until one of these runs.
	 */
	private ConfigEntry profile;
	/**
	 * Guarded by lock; getUsers hands out a shallow clone so callers can iterate without holding
	 * it.
	 */
	private ArrayList<UserProfile> users = new ArrayList<>();
	private final Object lock = new Object();
	/**
	 * Filled in place from REMOVE_AUTH_NOTICE; getAuthUser returns this same object, so anyone
	 * holding it sees later updates.
	 */
	private UserProfile authUser = new UserProfile();
	/**
	 * Set by APP_EXPIRED; nothing in this class clears it again.
	 */
	private boolean appExpired = false;

	/**
	 * Marks the account whose first name, last name and phone all match the notice as accepted
	 * (status "1") and stores the AUID it was given. Only the first matching account in each
	 * profile of that OPU is changed.
	 */
	private void handleAddUserAccept(Packet o) {
		synchronized (lock) {
			try {
				String msgOputUid = o.lookupValue("OPU_UID");
				String msgPhoneNum = o.lookupValue("PHONE_NUM");
				String msgFname = o.lookupValue("FIRST_NAME");
				String msgLname = o.lookupValue("LAST_NAME");
				String msgAuid = o.lookupValue("AUID");
				Logger.log("buildAddUserAcceptNotic=%s", o.getKeyValues().toString());
				for(UserProfile user : users) {
					if(msgOputUid.equals(user.getOpuId())) { // match OPU_UID
						for(Account account : user.getAccounts()) {
							boolean fnameMatch = account.getFName().equals(msgFname);
							boolean lnameMatch = account.getLName().equals(msgLname);
							boolean phoneMatch = account.getPhoneNum().equals(msgPhoneNum);
							if(fnameMatch && lnameMatch && phoneMatch) {
								account.setStatus("1");
								account.setUserId(msgAuid);
								break;
							}
						}
					}
				}
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Removes the account that matches on name and phone; the break right after remove leaves the
	 * account loop before its iterator is used again, so no ConcurrentModificationException
	 * follows.
	 */
	private void handleAddUserDeny(Packet o) {
		synchronized (lock) {
			try {
				String msgOputUid = o.lookupValue("OPU_UID");
				String msgPhoneNum = o.lookupValue("PHONE_NUM");
				String msgFname = o.lookupValue("FIRST_NAME");
				String msgLname = o.lookupValue("LAST_NAME");
				Logger.log("<-- ADD_USER_DENY_NOTICE  all keys/values=%s", o.getKeyValues().toString());

				for(UserProfile user : users) {
					if(msgOputUid.equals(user.getOpuId())) { // match OPU_UID
						for(Account account : user.getAccounts()) {
							boolean fnameMatch = account.getFName().equals(msgFname);
							boolean lnameMatch = account.getLName().equals(msgLname);
							boolean phoneMatch = account.getPhoneNum().equals(msgPhoneNum);
							if(fnameMatch && lnameMatch && phoneMatch) {
								user.getAccounts().remove(account);
								break;
							}
						}
					}
				}
			} catch(Exception e) {
			}
		}
	}

	public static UserManager getInstance() {
		if(instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * Replaces the profile object as a whole rather than editing it, and does so outside lock.
	 */
	private void handleProfile(Packet o) {
		try {
			String email = o.lookupValue("EMAIL");
			String fname = o.lookupValue("FIRST_NAME");
			String lname = o.lookupValue("LAST_NAME");
			String subscribe = o.lookupValue("SUBSCRIBE");
			String mystatus = o.lookupValue("EMAIL_STATUS");
			Logger.log("AcountMgr::buldMyProfile() email=" + email + " fname=" + fname + " lname=" + lname + " subscribe=" + subscribe + " emailStatus=" + mystatus);
			profile = new ConfigEntry(email, fname, lname, subscribe, mystatus);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs outside lock and writes the fields of the single authUser object that getAuthUser
	 * returns.
	 */
	private void handleRemoveAuth(Packet o) {

		String authUid = o.lookupValue("OPU_UID");
		String authFname = o.lookupValue("AUTH_FIRST_NAME");
		String authLname = o.lookupValue("AUTH_LAST_NAME");
		authUser.setShortName(authFname);
		authUser.setFullName(authLname);
		authUser.setOpuId(authUid);
	}

	/**
	 * Within the OPU, the first account in list order that matches either test is removed, and
	 * only that one; returning right after remove ends the loop before the list is read again.
	 */
	private void handleRemoveUser(Packet o) {

		synchronized (this.lock) {
			try {
				String opuid = o.lookupValue("OPU_UID");
				String userId = o.lookupValue("AUID");
				String phoneNum = o.lookupValue("PHONE_NUM");
				// the removed user is this session's own user
				if(userId.equals(OGApplication.getInstance().getSessionManager().currentUsername)) {
					// When this session's own user is removed, the device list is requested again
					// and event state is reset before the local list changes.
					DeviceCommandSender.getInstance().getIpdList();
					EventManager.getInstance().reset();
				}
				for(UserProfile user : this.users) {
					if(user.getOpuId().equals(opuid)) {
						// match on AUID if given, otherwise on phone number
						for(Account account : user.getAccounts()) {
							if(!userId.isEmpty() && account.getUserId().equals(userId)) {
								user.getAccounts().remove(account);
								return;
							}
							if(account.getPhoneNum().equals(phoneNum)) {
								user.getAccounts().remove(account);
								return;
							}
						}
					}
				}
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Leaves the local list untouched and calls requestUserList instead.
	 */
	private void handleRemoveUserNotice(Packet o) {
		Logger.log("buildRemoveUserNotice()=%s", o.getKeyValues().toString());
		ManagementCommandSender.getInstance().requestUserList();
	}

	/**
	 * Renames every account of that OPU with the given phone number, not only the first.
	 */
	private void handleRenameUser(Packet o) {
		synchronized (this.lock) {
			try {
				String msgOpuId = o.lookupValue("OPU_UID");
				String msgPhoneNum = o.lookupValue("PHONE_NUM");
				String firstName = o.lookupValue("FIRST_NAME");
				String lastName = o.lookupValue("LAST_NAME");
				for(UserProfile up : this.users) {
					if(up.getOpuId().equals(msgOpuId)) {
						for(Account acct : up.getAccounts()) {
							if(acct.getPhoneNum().equals(msgPhoneNum)) {
								acct.setFName(firstName);
								acct.setLName(lastName);
							}
						}
					}
				}
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Rebuilds the user list from the received key/value pairs, keeping only entries of online OPUs.
	 */
	private void handleUserList(Packet o) {
		synchronized (this.lock) {
			try {
				// The list is cleared before the online checks, so a null or empty online-OPU list
				// leaves users empty and skips both addMissingUsers and reconcileUsers.
				this.users.clear();
				ArrayList<Device> onlineOpusList = DeviceManager.getInstance().getOnlineOpus();
				if(onlineOpusList == null) {
					return;
				}
				if(onlineOpusList.size() == 0) {
					return;
				}
				// Build the list of OPU UIDs
				ArrayList<String> onlineOpuAddresses = new ArrayList<>();
				for(Device opu : onlineOpusList) {
					onlineOpuAddresses.add(opu.getAddress());
				}
				// With no items, the list becomes one empty profile per online OPU; reconcileUsers
				// is skipped, so these stay in online-list order.
				List<KeyValueItem> keyValueList = o.getKeyValues().getItems();
				if(keyValueList == null) {
					addMissingUsers();
					return;
				}
				if(keyValueList.size() == 0) {
					addMissingUsers();
					return;
				}
				// compareOn gates every key after an OPU_UID, so items of an offline OPU are
				// skipped until the next OPU_UID. Example: OPU_UID=A (online), AUID=1,
				// FIRST_NAME=x, OPU_UID=B (offline), AUID=2 gives one profile A holding account 1
				// named x, and account 2 is dropped.
				boolean compareOn = false;
				UserProfile up = null;
				Account acct = null;

				for(KeyValueItem kvi : keyValueList) {
					String key = kvi.getKey();
					String val = kvi.getValue();
					Logger.log("USER_LIST Key/Value=" + key + "/" + val);
					switch(key) {
						case "OPU_UID":
							compareOn = onlineOpuAddresses.contains(val);
							if(compareOn) {
								up = new UserProfile();
								up.setOpuId(val);
								this.users.add(up);
							}
							break;
						case "DISPLAYNAME":
							if(up != null && compareOn) {
								up.setDisplayName(val);
							}
							break;
						case "AUID":
							if(compareOn) {
								acct = new Account();
								acct.setUserId(val);
								// up is non-null here because compareOn can only be true after an
								// online OPU_UID created it.
								up.addAccount(acct);
							}
							break;
						case "FIRST_NAME":
							if(acct != null && compareOn) {
								acct.setFName(val);
							}
							break;
						case "LAST_NAME":
							if(acct != null && compareOn) {
								acct.setLName(val);
							}
							break;
						case "PHONE_NUM":
							if(acct != null && compareOn) {
								acct.setPhoneNum(val);
							}
							break;
						case "STATUS":
							if(acct != null && compareOn) {
								acct.setStatus(val);
							}
							break;
						case "PHONE_TYPE":
							if(acct != null && compareOn) {
								acct.setAccountState(val);
							}
							break;
						case "ENABLE":
							if(acct != null && compareOn) {
								acct.setEnable(val);
							}
							break;
					}

				}

				// Missing online OPUs are added first, so reconcileUsers then orders them together
				// with the parsed ones and drops any that are not in the filtered OPU list.
				addMissingUsers();
				reconcileUsers();

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call starts its own Timer thread, which runs the notification once on that thread, not
	 * the caller's, and then cancels the timer so the thread ends.
	 */
	private void notifyDelayed(final Packet packet) {
		final Timer timer = new Timer();
		final UserManager mgr = this;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					mgr.notifyListeners(packet);
				} finally {
					timer.cancel();
				}
			}
		};
		// notify observers after 1.5 seconds
		timer.schedule(timerTask, 1500);
	}

	public ConfigEntry getProfile() {
		return profile;
	}

	public UserProfile getAuthUser() {
		return authUser;
	}

	/**
	 * Shallow copy: the list can be iterated freely, but the UserProfile objects in it are the
	 * shared ones.
	 */
	public ArrayList<UserProfile> getUsers() {
		synchronized (this.lock) {
			try {
				return (ArrayList<UserProfile>) this.users.clone();
			} catch(Exception e) {
				return null;
			}
		}
	}

	public void setProfile(ConfigEntry profile) {
		this.profile = profile;
	}

	public void notifyListeners(Packet response) {
		this.setChanged();
		this.notifyObservers(response);
	}

	/**
	 * Group names that fail to parse become UNKNOWN, which has no case; any other name without a
	 * case is ignored in the same way.
	 */
	@Override
	public void handle(Packet packet) {
		try {
			String group = packet.getGroupName();
			if(group == null || group.length() == 0) {
				return; // ignore
			}
			MessageName cmd = MessageName.UNKNOWN;
			try {
				cmd = MessageName.parse(group);
			} catch(Exception e) {
				cmd = MessageName.UNKNOWN;
			}
			switch(cmd) {
				case USER_LIST:
					// Update the existing list object with the received list.
					handleUserList(packet);
					notifyListeners(packet);
					break;
				// These cases change local state and delay the notification by 1.5 s; the list,
				// profile and auth cases notify at once.
				case ADD_USER:
					handleAddUser(packet);
					notifyDelayed(packet);
					break;
				case ADD_USER_ACCEPT_NOTICE:
					handleAddUserAccept(packet);
					notifyDelayed(packet);
					break;
				case ADD_USER_DENY_NOTICE:
					handleAddUserDeny(packet);
					notifyDelayed(packet);
					break;
				case ADD_USER_EXPIRE_NOTICE:
					notifyDelayed(packet);
					break;
				case REMOVE_USER:
					handleRemoveUser(packet);
					notifyDelayed(packet);
					break;
				case REMOVE_USER_NOTICE:
					handleRemoveUserNotice(packet);
					notifyDelayed(packet);
					break;
				case RENAME_USER:
					handleRenameUser(packet);
					notifyDelayed(packet);
					break;
				case PROFILE: // my profile data
					handleProfile(packet);
					notifyListeners(packet);
					break;
				case REMOVE_AUTH_NOTICE:
					handleRemoveAuth(packet);
					notifyListeners(packet);
					break;
				case ADD_USER_NOTICE:
					// The session flag is set before any notification, so observers that read it
					// see true.
					OGApplication.getInstance().getSessionManager().addUserNoticeReceived = true;
					logAddUserNotice(packet);
					notifyDelayed(packet);
					break;
				case REMOVE_ALL_USER_NOTICE:
				case AUTH_TOKEN_STATUS:
				case REMOVE_BACKUP_TOKEN_ACK:
				case BACKUP_TOKEN_ACK:
				case REQUEST_OPERATOR_PERMISSON:
					notifyListeners(packet);
					break;
				case SUBSCRIBE_CALLCENTER:
				case FILL_CALLCENTER:
					notifyDelayed(packet);
					break;
				// Stored in appExpired for isAppExpired callers, then notified with the same
				// delay.
				case APP_EXPIRED:
					appExpired = true;
					notifyDelayed(packet);
					break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void logAddUserNotice(Packet packet) {
		String strRetVal = packet.toString();
		Logger.log("<-- ADD_USER_NOTICE: %s", strRetVal);
	}

	/**
	 * Sends the request without touching the local list; handleRenameUser changes accounts only
	 * when a RENAME_USER packet is handled.
	 */
	public void renameUser(String msisdn, String firstName, String lastName, String opuUid, String phoneType) {
		try {
			Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_QUEUE);
			if(packet == null) {
				throw new NullPointerException();
			}

			packet.setGroupName("RENAME_USER");
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("PHONE_NUM", msisdn);
			packet.addKeyValue("FIRST_NAME", firstName);
			packet.addKeyValue("LAST_NAME", lastName);
			packet.addKeyValue("PHONE_TYPE", phoneType);

			MessageSender.getInstance().sendMessage(packet);
			Logger.log("send rename User --->" + firstName + " phoneType=" + phoneType);
		} catch(Exception e) {
			// ignore
		}
	}

	/**
	 * Adds a new account, built with an empty first constructor argument, to the first profile
	 * whose OPU matches; if none matches, nothing happens. Status becomes "1" unless the phone
	 * type marks the account as off.
	 */
	private void handleAddUser(Packet o) {
		synchronized (this.lock) {
			try {
				String msgPn = o.lookupValue("PHONE_NUM");
				String msgFname = o.lookupValue("FIRST_NAME");
				String msgLname = o.lookupValue("LAST_NAME");
				String msgUid = o.lookupValue("OPU_UID");
				String msgType = o.lookupValue("PHONE_TYPE");
				for(UserProfile up : this.users) { // add to the first matching OPU only
					if(up.getOpuId().equals(msgUid)) {
						Account acct = new Account("", msgFname, msgLname, msgPn);
						acct.setAccountState(msgType);
						if(!acct.isAccountOff()) // mark as accepted
						{
							acct.setStatus("1");
						}
						up.getAccounts().add(acct);
						break;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds users in the order of DeviceManager's filtered OPUs. For each filtered OPU the
	 * first profile with that address is kept, and profiles whose OPU is not in the filter are
	 * dropped. Example: filter [B, A] and users [A, C, B] give [B, A]. It works from the copy made
	 * by getUsers because this.users is cleared before refilling. It is called with lock held, and
	 * getUsers re-enters that monitor.
	 */
	private void reconcileUsers() {

		ArrayList<Device> filter = DeviceManager.getInstance().getFilteredOpus();
		ArrayList<UserProfile> users = this.getUsers();
		this.users.clear();

		// keep users in the order of the filtered OPUs
		for(Device inOpu : filter) {
			for(UserProfile inUsers : users) {
				if(inOpu.getAddress().equals(inUsers.getOpuId())) {
					this.users.add(inUsers);
					break;
				}
			}
		}
	}

	/**
	 * Appends an empty profile, with the device firmware string as display name, for each online
	 * OPU that has none; existing profiles are left alone. Taking lock again inside handleUserList
	 * works because Java monitors are reentrant.
	 */
	private void addMissingUsers() {
		synchronized (this.lock) {
			try {
				ArrayList<Device> list = DeviceManager.getInstance().getOnlineOpus();
				if(list != null) {
					for(Device dev : list) {
						boolean unmatched = true;
						for(UserProfile user : this.users) {
							if(user.getOpuId().equals(dev.getAddress())) {
								unmatched = false;
								break;
							}
						}
						if(unmatched) {
							UserProfile up = new UserProfile();
							up.setOpuId(dev.getAddress());
							up.setDisplayName(dev.getFirmware());
							this.users.add(up);
						}
					}
				}
			} catch(Exception e) {
			}
		}
	}

	public boolean isAppExpired() {
		return appExpired;
	}

	/**
	 * Returns the first profile with that OPU, or null when none matches; a null ouid throws,
	 * which also yields null.
	 */
	public UserProfile findUserByOpuUid(String ouid) {
		synchronized (this.lock) {
			try {
				for(UserProfile up : this.users) {
					if(ouid.equals(up.getOpuId())) {
						return up;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}
	}

	/**
	 * Returns true only when a request was sent. It returns false if that OPU already has an
	 * account with the phone, if the phone is the primary address, or on any failure. The local
	 * list is not changed here.
	 */
	public boolean sendAddUser(String userPn, String fname, String lname, String opUid, String type) {

		synchronized (this.lock) {
			try {
				// Find if the entry exist already, and if so then just return
				// false - ie fail.
				Iterator<UserProfile> it = this.users.iterator();
				boolean match = false;
				while(it.hasNext()) {
					UserProfile up = it.next();
					if(up.getOpuId().equals(opUid)) {
						for(Account acct : up.getAccounts()) {
							if(acct.getPhoneNum().equals(userPn)) {
								match = true;
								break;
							}
						}
					}
				}
				if(!match) // no match allow add
				{
					// Check also to make sure this is not from myself.
					// If so, return fail;
					String myPhone = MessageSender.getInstance().getPrimaryAddress();
					if(userPn.equals(myPhone)) {
						return false;
					}

					Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_QUEUE);
					if(packet == null) {
						throw new NullPointerException();
					}

					packet.setGroupName("ADD_USER");
					packet.addKeyValue("PHONE_NUM", userPn);
					packet.addKeyValue("FIRST_NAME", fname);
					packet.addKeyValue("LAST_NAME", lname);
					packet.addKeyValue("OPU_UID", opUid);
					packet.addKeyValue("PHONE_TYPE", type);

					MessageSender.getInstance().sendMessage(packet);
					Logger.log("send add User --->" + userPn + " phoneType=" + type);
					return true; // success
				}
			} catch(Exception e) {
				return false;
			}
		}
		return false; // failure
	}

	/**
	 * The local account is dropped right after sending, by the same first-match rule as
	 * handleRemoveUser; an empty or null auID falls back to the phone match. A REMOVE_USER packet
	 * handled later may then find nothing left to remove.
	 */
	public void sendRemoveUser(String opuID, String auID, String msisdn, String type) {
		try {
			Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_QUEUE);
			if(packet == null) {
				throw new NullPointerException();
			}

			packet.setGroupName("REMOVE_USER");
			packet.addKeyValue("OPU_UID", opuID);
			packet.addKeyValue("AUID", auID);
			packet.addKeyValue("PHONE_NUM", msisdn);
			packet.addKeyValue("PHONE_TYPE", type);
			MessageSender.getInstance().sendMessage(packet);

			Logger.log("send Remove User ---> opu=" + opuID + " auid=" + auID + " ph=" + msisdn + " phoneType=" + type);
			// Also remove the entry from the local list.
			synchronized (this.lock) {
			for(UserProfile user : this.users) {
				if(user.getOpuId().equals(opuID)) // matched OPU
				{
					for(Account account : user.getAccounts()) {
						// match on AUID if given, otherwise on phone number
						if(auID != null && !"".equals(auID) && account.getUserId().equals(auID)) {
							user.getAccounts().remove(account);
							return; // no need to keep looking
						}
						if(account.getPhoneNum().equals(msisdn)) { // matched user, delete
							user.getAccounts().remove(account);
							return; // no need to keep looking
						}
					}
				}
			}
			}

		} catch(Exception e) {
		}
	}

	/**
	 * Observers get the outgoing packet, and the session's pending-accept flag is cleared, before
	 * the send, so both still happen if sending then fails.
	 */
	public void sendAddUserAccept(String fname, String lname, String opuid) {

		try {
			Packet packet = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
			if(packet == null) {
				throw new NullPointerException();
			}
			packet.setGroupName("ADD_USER_ACCEPT");
			packet.addKeyValue("OPU_UID", opuid);
			packet.addKeyValue("FIRST_NAME", fname);
			packet.addKeyValue("LAST_NAME", lname);
			notifyListeners(packet);
			OGApplication.getInstance().getSessionManager().addUserAcceptPending = false;
			MessageSender.getInstance().sendMessage(packet);
			Logger.log("send add user acccept --->%s", fname);

		} catch(Exception e) {
			// ignore
		}
	}
}
