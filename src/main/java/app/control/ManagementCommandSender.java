/*
 * Builds management and data command packets and sends them to the server. Each method gets a
 * packet from AppSession.createConnection with a service category and command type, sets a group
 * name that names the command, adds string fields, and passes the packet to the shared
 * MessageSender. The methods do not depend on each other. The only shared state is the lazily
 * created instance and, for the user list and auth status requests, the current username read from
 * the application's session manager at call time. Every method catches its own exceptions, so a
 * caller gets no result or error telling it whether a send happened.
 */
package app.control;

import android.util.Log;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.ConfigEntry;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

public class ManagementCommandSender {
	
	private static ManagementCommandSender instance;

	private String logTag = ManagementCommandSender.class.getName();

	/**
	 * Created on the first call and returned unchanged afterwards, so every caller shares one
	 * sender.
	 */
	public static ManagementCommandSender getInstance() {
        if (instance == null) {
            instance = new ManagementCommandSender();
        }
		return instance;
	}


	public void addUserDeny(String fname, String lname, String deny) {
		try {
			// If createConnection yields null, the setGroupName call below throws
			// NullPointerException, which the catch prints, and nothing is sent.
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE);
			packet.setGroupName("ADD_USER_DENY");
			
			packet.addKeyValue("FIRST_NAME", fname);
			packet.addKeyValue("LAST_NAME", lname);
			// The deny argument is sent under the OPU_UID key.
			packet.addKeyValue("OPU_UID", deny);
			
			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, "send add user deny --->" + fname);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void requestUserList() {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE);
			packet.setGroupName("USER_LIST");
			// The username is read at send time, so the request carries whatever value the session
			// manager holds at that moment.
			packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, "send userlist --->");	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void grantOperatorPermission(String opuId, String userId) {
		try {
			Log.i(logTag, "sendGrantOperatorPermisson ");

			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);

			// A null packet returns quietly here, with no stack trace; only the opening log line
			// has been written.
			if (packet == null) {
				return;
			}

			packet.setGroupName("GRANT_OPERATOR_PERMISSON");
			packet.addKeyValue("OPU_UID", opuId);
			packet.addKeyValue("USER_UID", userId);
			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, " GRANT_OPERATOR_PERMISSON " + " opuID:" + opuId
					+ " userID:" + userId);
			
		} catch (Exception e) {
		}
	}


	public void requestAuthStatus(String account, String opuId){
		// A null or empty account or OPU id stops the request before any packet is built, and only
		// an error log records it.
		if (account == null || account.isEmpty() || opuId == null || opuId.isEmpty()) {
			Log.e(logTag, "arguments of GetAuthStatus are wrong: " + account + ", " + opuId + ".");
			return;
		}

		try {
			// This request goes under the DATA category rather than MANAGEMENT; account is sent as
			// TYPE and the current username as USER_UID.
			Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
					CommandType.PUSH_TO_ONE_IMMED);

			packet.setGroupName("GET_AUTH_TOKEN_STATUS");
			packet.addKeyValue("OPU_UID", opuId);

			packet.addKeyValue("USER_UID", OGApplication.getInstance().getSessionManager().currentUsername);
			packet.addKeyValue("TYPE", account);

			MessageSender.getInstance().sendMessage(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void requestProfile() {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);
			// GET_PROFILE carries no fields beyond the group name.
			packet.setGroupName("GET_PROFILE");

			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, "send get profile ----->");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void saveProfile(ConfigEntry group) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);

			packet.setGroupName("SAVE_PROFILE");
			// The ConfigEntry's generic slots carry the profile: key as EMAIL, value as
			// FIRST_NAME, label as LAST_NAME, group as PASSWORD and hint as SUBSCRIBE; the log
			// line below leaves out the group slot. A null entry throws at getKey and is caught,
			// so nothing is sent.
			packet.addKeyValue("EMAIL", group.getKey());
			packet.addKeyValue("FIRST_NAME", group.getValue());
			packet.addKeyValue("LAST_NAME", group.getLabel());
			packet.addKeyValue("PASSWORD", group.getGroup());
			packet.addKeyValue("SUBSCRIBE", group.getHint());

			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, "send save profile -----> email=" + group.getKey() + " fname="
					+ group.getValue() + " lname=" + group.getLabel()
					+ " subscribe=" + group.getHint());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void sendBackupToken(String type, String opuUid, String passwd) {
		try {
			Log.i(logTag, "sendBackupToken opuid: " + passwd);

			Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
					CommandType.PUSH_TO_ONE_IMMED);

			packet.setGroupName("BACKUP_TOKEN");
			// TYPE is the fixed text "3" whatever the arguments hold.
			packet.addKeyValue("TYPE", "3");
			packet.addKeyValue("TOKEN", type);
			packet.addKeyValue("OPU_UID", passwd);
			packet.addKeyValue("ACCOUNT", opuUid);

			MessageSender.getInstance().sendMessage(packet);

		} catch (Exception e) {
		}
	}


	public void denyOperatorPermission(String opuId, String userId) {
		try {
			Log.i(logTag, "sendDenyOperatorPermisson ");

			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);

			if (packet == null) {
				return;
			}

			// Same fields and flow as grantOperatorPermission; only the group name differs.
			packet.setGroupName("DENY_OPERATOR_PERMISSON");
			packet.addKeyValue("OPU_UID", opuId);
			packet.addKeyValue("USER_UID", userId);
			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, " DENY_OPERATOR_PERMISSON " + " opuID:" + opuId
					+ " userID:" + userId);
			
		} catch (Exception e) {
		}
	}

}
