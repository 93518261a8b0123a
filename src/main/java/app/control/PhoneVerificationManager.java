/*
 * Runs a phone-number sign-up and account flow over a shared connection. The public send methods
 * build Packet commands and hand them to the MessageSender singleton. handle() takes replies keyed
 * by group name and reports them to one registered StatusCallback. The accessCode field is set by
 * callers and overwritten by the UID of an AUTHORIZATION reply; senders that use it parse it as a
 * long. A KeepAliveThread sends KEEP_ALIVE packets about every 20 seconds until certain replies,
 * reset() or a new startKeepAlive() stop it, sharing lock and keepAliveCount with those methods.
 */
package app.control;

import android.util.Log;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.utils.UrlUtils;

public class PhoneVerificationManager implements CommandHandler {
	/**
	 * Created on the first getInstance() call; every later call returns this same object.
	 */
	private static PhoneVerificationManager instance;
	private String tag = PhoneVerificationManager.class.getName();
	/**
	 * Monitor the keep-alive thread waits on with a timeout; notifyAll on it cuts the wait short
	 * so the loop re-checks its condition at once.
	 */
	private static final Object lock = new Object();
	private StatusCallback callback;
	private String accessCode;
	private KeepAliveThread keepAliveThread;

	/**
	 * Shared with the running keep-alive thread, whose loop ends once this reaches 30.
	 */
	private int keepAliveCount = 0;

	public static PhoneVerificationManager getInstance() {
		if (instance == null) {
			instance = new PhoneVerificationManager();
		}
		return instance;
	}

	private PhoneVerificationManager() {

	}

	// Pushes the counter past the limit and wakes the keep-alive thread so it ends.
	private void cancelKeepAlive() {
		try {
			// Any value of 30 or more ends the loop at its next test and also makes the end-of-run
			// check in run() true.
			keepAliveCount = 1000;
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
		}
	}

	public void reset() {
		// Tearing the connection down first means a keep-alive thread that is still looping also
		// finds no channel and stops.
		MessageSender.getInstance().tearDownConnection();
		cancelKeepAlive();
	}

	/**
	 * Returns true without sending when no access code is stored, false when there is no channel,
	 * and true once sent; a non-numeric code makes parseLong throw, so the result is false.
	 */
	public boolean askAccessCode() {
		try {
			if (FileUtils.isNullOrEmpty(accessCode)) {
				return true;
			} else if (MessageSender.getInstance().getChannel() == null) {
				return false;
			} else {
				Packet cmd = new Packet(
						Long.parseLong(accessCode),
						1,
						ServiceCategory.BASIC,
						app.proto.command.CommandType.PHONE_VERIFICATION, 0);
				cmd.setGroupName("ASK_ACCESS_CODE");
				MessageSender.getInstance().sendMessage(cmd);
				Log.i(tag, "Ask_Access_Code --->");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With a null or non-numeric access code parseLong throws and the packet is quietly not sent.
	 */
	public void sendKeepAlive() {
		try {
			Packet packet = new Packet(Long.parseLong(accessCode), 1,
					ServiceCategory.BASIC, CommandType.KEEP_ALIVE, 0);
			System.out.println("sending keep-alive " + accessCode);
			MessageSender.getInstance().sendMessage(packet);
		} catch (Exception e) {

		}
	}

	public void startKeepAlive() {
		// cancel() clears the old thread's flag and notifyAll wakes it from its wait, so it exits
		// instead of sleeping up to 20 seconds; the count is then reset for the new thread.
		if (keepAliveThread != null && keepAliveThread.isAlive()) {
			keepAliveThread.cancel();
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		keepAliveCount = 0;
		keepAliveThread = new KeepAliveThread();
		keepAliveThread.start();
	}

	public String getAccessCode() {
		return accessCode;
	}

	/**
	 * Sent with 0 in place of an access code, since a user resetting a password may have none;
	 * type is "1" from requestPasswordReset and "0" from requestForgotPassword.
	 */
	private void sendForgotPasswordRequest(String countryCode, String phnum,
			String type) {
		try {
			if (MessageSender.getInstance().getChannel() == null) {
				return;
			}
			Packet cmd = new Packet(0, 1, ServiceCategory.MANAGEMENT,
					CommandType.PHONE_VERIFICATION, 0);
			String appVer = RelengProperties.getInstance().getFullVersion();
			cmd.setGroupName("FORGOT_PASSWORD");
			cmd.addKeyValue("COUNTRY_CODE", countryCode);
			cmd.addKeyValue("PHONE_NUM", phnum);
			cmd.addKeyValue("APP_ID", UrlUtils.getAppId());
			cmd.addKeyValue("SW_VER", appVer);
			cmd.addKeyValue("TYPE", type);
			MessageSender.getInstance().sendMessage(cmd);
			Log.i(tag, "sendForgotPasswordCmd ---> "
					+ countryCode + phnum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCallback(StatusCallback callback) {
		this.callback = callback;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}
	
	public void clearAccessCode() {
		this.accessCode=null;
	}

	public void requestPasswordReset(String authCode, String email) {
		sendForgotPasswordRequest(authCode, email, "1");
	}

	/**
	 * Called by handle() with 0 on a PING_ACK: the callback gets the code, then keep-alive
	 * restarts with a fresh thread and count.
	 */
	public void handleError(int errorCode) {
		if (callback != null) {
			callback.onConnectionResult(errorCode);
		}
		startKeepAlive();
	}

	/**
	 * authCode and inputMail travel under the COUNTRY_CODE and PHONE_NUM keys, the same keys the
	 * forgot-password request uses.
	 */
	public void sendChangePassword(String password, String authCode,
			String inputMail) {
		try {
			if (MessageSender.getInstance().getChannel() == null) {
				return;
			}
			Packet cmd = new Packet(0, 1, ServiceCategory.MANAGEMENT,
					CommandType.PHONE_VERIFICATION, 0);
			cmd.setGroupName("CHANGEPASSWORD");
			cmd.addKeyValue("NEW_PASSWORD", password);
			cmd.addKeyValue("COUNTRY_CODE", authCode);
			cmd.addKeyValue("PHONE_NUM", inputMail);
			cmd.addKeyValue("APP_ID", UrlUtils.getAppId());
			MessageSender.getInstance().sendMessage(cmd);
			Log.i(tag, "sendChangePassword ---> "
					+ authCode + inputMail);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses 0 in place of an access code; the UID from a later AUTHORIZATION reply becomes
	 * accessCode for the requests that need it. The supplier, device and protocol values are fixed
	 * constants sent with every request.
	 */
	public boolean sendNewUser(String identity, String locale) {
		try {
			if (MessageSender.getInstance().getChannel() == null) {
				return false;
			} else {
				String appver = RelengProperties.getInstance().getFullVersion();
				Packet cmd = new Packet(0, 1, ServiceCategory.BASIC,
						app.proto.command.CommandType.PHONE_VERIFICATION, 0);
				cmd.setGroupName("NEW_USER");
				cmd.addKeyValue("PHONE_NUM", identity);
				cmd.addKeyValue("LOCALE", locale);
				cmd.addKeyValue("SUPPLIER_CODE",
						String.valueOf(4096));
				cmd.addKeyValue("DEVICE_CODE",
						String.valueOf(257));
				cmd.addKeyValue("PROTOCOL_VER",
						"2.0");
				cmd.addKeyValue("APP_ID",
						UrlUtils.getAppId());
				cmd.addKeyValue("SW_VER", appver);

				MessageSender.getInstance().sendMessage(cmd);
				Log.i(tag, "New_User --->");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void requestForgotPassword(String authCode, String inputEmail) {
		sendForgotPasswordRequest(authCode, inputEmail, "0");
	}

	/**
	 * Same return rules as askAccessCode: true with nothing sent when no code is stored, false
	 * without a channel or on an exception.
	 */
	public boolean authenticateAccessCode(String authPwd) {
		try {

			if (FileUtils.isNullOrEmpty(accessCode)) {
				return true;
			} else if (MessageSender.getInstance().getChannel() == null) {
				return false;
			} else {
				Packet cmd = new Packet(Long.parseLong(accessCode), 1,
						ServiceCategory.BASIC,
						app.proto.command.CommandType.PHONE_VERIFICATION, 0);
				cmd.setGroupName("AUTHENTICATE");
				cmd.addKeyValue("ACCESS_CODE", authPwd);

				MessageSender.getInstance().sendMessage(cmd);
				Log.i(tag, "Access_Code --->");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The four values are added without checks, in the same packet shape as the other access-code
	 * requests.
	 */
	public boolean sendPassword(String password, String email,
								String firstName, String lastName) {
		try {
			if (FileUtils.isNullOrEmpty(accessCode)) {
				return true;
			} else if (MessageSender.getInstance().getChannel() == null) {
				return false;
			} else {
				Packet cmd = new Packet(Long.parseLong(accessCode), 1,
						ServiceCategory.BASIC,
						app.proto.command.CommandType.PHONE_VERIFICATION, 0);
				cmd.setGroupName("PASSWORD");
				cmd.addKeyValue("PASSWORD", password);
				cmd.addKeyValue("EMAIL", email);
				cmd.addKeyValue("FIRST_NAME", firstName);
				cmd.addKeyValue("LAST_NAME", lastName);
				MessageSender.getInstance().sendMessage(cmd);
				Log.i(tag, "Password --->");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void handle(Packet packet) {
		try {
			// PING_ACK is checked before the group name, so it is handled even when the packet
			// carries none.
			if (packet.getCommandType() == CommandType.PING_ACK) {
				handleError(0);
				return;
			}
			String groupName = packet.getGroupName();
			String status = null;
			if (groupName == null || groupName.length() == 0) {
				return;
			}
			Log.i(tag, "<-- " + ("PhoneVeri groupName=" + groupName));
			status = packet.lookupValue("STATUS");
			// Only the CHANGEPASSWORD_ACK branch acts on this; the other acks pass the raw status
			// string on.
			boolean isSuccess = "200".equals(status);
			if (groupName
					.equalsIgnoreCase("AUTHORIZATION")) {
				// Replaces any stored code, with null when the reply has no UID; onAuthorization
				// is always reported as true.
				accessCode = packet.lookupValue("UID");
				Log.i(tag, "<-- " + ("PhoneVer Auth UID=" + accessCode));
				if (callback != null) {
					callback.onAuthorization(true);
				}
			} else if (groupName
					.equalsIgnoreCase("SET_PASSWORD")) {
				if (callback != null) {
					callback.onSetPassword(true);
				}
			} else if (groupName
					.equalsIgnoreCase("VERIFICATION_ACK")) {
				cancelKeepAlive();
				if (callback != null) {
					callback.onVerified();
				}
			} else if (groupName.equalsIgnoreCase("ERROR")) {
				// A missing or non-numeric ERROR_CODE throws here and is caught below, so neither
				// cancelKeepAlive nor onErrorCode runs; "403" yields 403.
				int errCode = Integer.parseInt(packet
						.lookupValue("ERROR_CODE"));
				cancelKeepAlive();
				Log.i(tag, "<-- " + ("PhoneVeri errCode=" + errCode));
				if (callback != null) {
					callback.onErrorCode(errCode);
				}
			} else if (groupName
					.equalsIgnoreCase("FORGOT_PASSWORD_ACK")) {
				Log.i(tag,
						"FORGOT_PASSWORD_ACK:"
								+ packet.lookupValue("STATUS"));
				if (callback != null) {
					callback.onForgotPasswordAck(status);
				}
			} else if (groupName
					.equalsIgnoreCase("ACCESS_CODE_ACK")) {
				Log.i(tag,
						"ACCESS_CODE_ACK:"
								+ packet.lookupValue("STATUS"));
				if (callback != null) {
					callback.onAccessCodeAck(status);
				}
			} else if (groupName
					.equalsIgnoreCase("CHANGEPASSWORD_ACK")) {
				Log.i(tag,
						"CHANGEPASSWORD_ACK:"
								+ packet.lookupValue("STATUS"));
				if (callback != null) {
					callback.onChangePasswordAck(status);
				}
				// Keep-alive stops only on status "200"; any other status leaves it running.
				if (isSuccess) {
					cancelKeepAlive();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * new_password is sent under the ACCESS_CODE key, alongside the same country-code and
	 * phone-number pair.
	 */
	public void sendAccessCode(String new_password, String authCode,
			String inputMail) {
		try {
			if (MessageSender.getInstance().getChannel() == null) {
				return;
			}
			Packet cmd = new Packet(0, 1, ServiceCategory.MANAGEMENT,
					CommandType.PHONE_VERIFICATION, 0);
			cmd.setGroupName("ACCESS_CODE");
			cmd.addKeyValue("ACCESS_CODE",
					new_password);
			cmd.addKeyValue("COUNTRY_CODE", authCode);
			cmd.addKeyValue("PHONE_NUM", inputMail);

			MessageSender.getInstance().sendMessage(cmd);
			Log.i(tag, "sendAccessCode ---> "
					+ authCode + inputMail);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class KeepAliveThread extends Thread {
		boolean running = true;

		/**
		 * Clearing running alone ends the loop at its next test; the count reset feeds the next
		 * thread.
		 */
		void cancel() {
			keepAliveCount = 0;
			running = false;
		}

		@Override
		public void run() {
			keepAliveCount = 0;
			// The post-increment passes for counts 0 through 29, so at most 30 packets go out,
			// roughly ten minutes at 20 seconds each if no notify cuts a wait short.
			while (running && keepAliveCount++ < 30) {
				try {
					// With no channel the thread ends rather than sending into a closed
					// connection.
					if (MessageSender.getInstance().getChannel() == null) {
						running = false;
						break;
					} else {
						sendKeepAlive();
					}
					synchronized (lock) {
						lock.wait(20000L);
					}
				} catch (Exception e) {
					// Any exception, including an interrupt during wait, ends the thread instead
					// of retrying.
					e.printStackTrace();
					running = false;
					break;
				}
			}
			// After 30 full passes the count is 31, and after cancelKeepAlive it is 1000, so both
			// paths print this.
			if (keepAliveCount >= 30) {
				System.out
						.println("over " + 10 + " times keep-alive, stop keep-alive");
			}
		}

	}

}
