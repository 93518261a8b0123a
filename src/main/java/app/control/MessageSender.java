/*
 * Owns the single control connection: it resolves the host, opens the socket through CxClient,
 * registers the session, keeps it alive, and routes incoming packets. connect checks app expiry
 * and resolves the host on a new thread, then calls connectToAddress. CxClient reports back
 * through CallbackHandler: onDisconnected takes the channel and registers the session, and
 * onPacket feeds dispatchMessage. A CONNECT_ACK that logs in starts a KeepAliveThread, and a 30 s
 * Timer tears the connection down if login has not happened. channel, heartbeat, connector and
 * timer are shared across these threads, and lock is waited on by the keepalive loop and signalled
 * on teardown.
 */
package app.control;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.NetworkDiagnostics;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.FileUtils;

import app.listener.CommandHandler;
import app.listener.CommandRegistry;
import app.listener.ConnectionSender;
import app.listener.LoginResponseHandler;

import app.filemedia.AudioConnectionManager;
import app.filemedia.HbrConnectionManager;
import app.filemedia.VideoConnectionManager;

import app.p2p.CxClient;
import app.p2p.CxListener;

import app.protocol.transport.PacketSender;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import util.log.Logger;

import java.net.InetAddress;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

public class MessageSender
{
    private VideoConnectionManager mediaManager;


	private AudioConnectionManager talkManager;
	private HbrConnectionManager fileMediaManager;

	/**
	 * Passed to heartbeat's connect calls; it is 1 until connectToAddress stores the caller's
	 * mode.
	 */
	private int sessionMode;
	/**
	 * Set from connector in CallbackHandler.onDisconnected and cleared in onFailure. Every send
	 * method writes to it, and KeepAliveThread runs only while it is non-null.
	 */
	private Channel channel;
	private String primaryAddress;
	private String secondaryAddress;
	/**
	 * Holds at most one pending DisconnectTimeoutTask; only scheduleDisconnectTimeout changes it.
	 */
	private Timer timer;

	private static MessageSender instance = null;
	private CxClient connector;
	private ConnectionSender heartbeat;
	/**
	 * Monitor that KeepAliveThread waits on; notifyAll in tearDownConnection and onFailure wakes
	 * it early.
	 */
	private final Object lock;
	private CallbackHandler callbackHandler;
	/**
	 * Keyed by label. Being a ConcurrentHashMap, it allows notifications from network threads
	 * while other code registers, and it rejects null labels or listeners.
	 */
	private Map<String, ResultListener> listeners;
	private LoginResponseHandler listenerDispatcher;
	private CommandRegistry handlerRegistry;
	/**
	 * When true, registerSession connects anonymously and ignores the two addresses.
	 */
	private boolean singleAddress;
	private String hostName;

	private MessageSender()
	{
		mediaManager = new VideoConnectionManager();
        talkManager = new AudioConnectionManager();
		fileMediaManager = new HbrConnectionManager();

		callbackHandler = new CallbackHandler();
		sessionMode = 1;
		connector = null;
		lock = new Object();
		listeners = new ConcurrentHashMap<>();
		listenerDispatcher = new LoginResponseHandler(listeners);
		handlerRegistry = new CommandRegistry();
	}

	public static MessageSender getInstance()
	{
		if (instance == null)
			instance = new MessageSender();
		return instance;
	}

	/**
	 * Replaces the shared instance with a new one; references already taken to the previous
	 * instance keep that instance's state.
	 */
	public static void resetInstance() {
		instance = null;
		instance = new MessageSender();
	}

	/**
	 * Needs heartbeat, which CallbackHandler.onDisconnected creates; it runs again on each
	 * PING_ACK.
	 */
	private void registerSession() {
		if (singleAddress) {
			heartbeat.connectAnonymous(sessionMode);
		} else {
			heartbeat.connect(primaryAddress, secondaryAddress, sessionMode);
		}
	}

	public AudioConnectionManager getTalkManager()
	{
		return talkManager;
	}

	public Channel getChannel() {
		return channel;
	}

	public HbrConnectionManager getFileMediaManager() {
		return fileMediaManager;
	}

	public String getPrimaryAddress() {
		return primaryAddress;
	}

	public VideoConnectionManager getMediaManager() {
		return mediaManager;
	}

	private void dispatchMessage(Packet packet) {
		try {
			CommandType type = packet.getCommand();
			String groupName = packet.getGroupName();
			try {
				Logger.log("<-- cmdEnum=" + type + ", gn=" + groupName);
			} catch (Exception e) {e.printStackTrace();}

			// Switching on a null enum throws a NullPointerException, so a null command becomes
			// RESERVED and falls into the group-name branch.
			if (type == null) {
				type = CommandType.RESERVED;
			}
			// While the session manager is active, every packet goes to PhoneVerificationManager
			// and nothing else is routed. connectToAddress sets this flag when both addresses are
			// null.
			if (OGApplication.getInstance().getSessionManager().active) {
				PhoneVerificationManager.getInstance().handle(packet);
			} else {

				switch (type) {
					case PING_ACK:
						NetworkDiagnostics.getInstance().endPing();
						registerSession();
						return;
					// Cancels the login timeout before the login response is handled. Only a
					// successful login starts a KeepAliveThread and requests the device list, so
					// each logged-in CONNECT_ACK starts another thread.
					case CONNECT_ACK:
						NetworkDiagnostics.getInstance().endConnect();
						scheduleDisconnectTimeout(false);
						listenerDispatcher.handleLoginResponse(packet);

						if (AppSession.isLoggedIn()) {
							new KeepAliveThread().start();
							DeviceManager.getInstance().saveCache();
							DeviceCommandSender.getInstance().getIpdList();
						}
						return;
					case KEEP_ALIVE:
					case KEEP_ALIVE_ACK:
						// A positive round-trip time re-arms the 30 s timer, while zero or a
						// negative value cancels it; listeners receive the value either way.
						long round = NetworkDiagnostics.getInstance().finishRound();
						scheduleDisconnectTimeout(round > 0);
						notifyKeepAliveRoundTrip(round);
						return;
					default:
						// Packets with no group name are dropped. Media events go to both
						// talkManager and mediaManager, talk-only events go to talkManager, and
						// other names go to the CommandRegistry handler if there is one; otherwise
						// they are ignored.
						if (!FileUtils.hasText(groupName)) {
							return;
						}
						if (groupName.equalsIgnoreCase("START_MEDIA_ACK")) {
							talkManager.handleStartMediaAck(packet);
							mediaManager.handleStartMediaAck(packet);
							return;
						} else if (groupName.equalsIgnoreCase("STOP_MEDIA_ACK")) {
							String bridgeUid = packet.getValue("BRIDGE_UID");
							System.out.println("<- STOP_MEDIA_ACK bId:" + bridgeUid);
							return;
						} else if (groupName.equalsIgnoreCase("MEDIA_ERROR")) {
							talkManager.handleMediaError(packet);
							mediaManager.handleMediaError(packet);
							return;
						} else if (groupName.equalsIgnoreCase("CAMERA_REGISTER")) {
							talkManager.handleCameraRegister(packet);
							mediaManager.handleCameraRegister(packet);
							return;
						} else if (groupName.equalsIgnoreCase("START_TALK_ACK")) {
							talkManager.handleStartTalkAck(packet);
							return;
						} else if (groupName.equalsIgnoreCase("SERVERMESSAGE")) {
							String content = packet.getValue("CONTENT");
							System.out.println("-----> ServerMessage:" + content);
							// An OFFLINE server message counts as a disconnect with code 21, which
							// tears the connection down before listeners hear of it.
							if (FileUtils.hasText(content) && content.equalsIgnoreCase("OFFLINE")) {
								fireDisconnected(21);
							}
							return;
						} else if (groupName.equalsIgnoreCase("START_FILE_MEDIA_ACK")) {
							fileMediaManager.onBridgeInfo(packet);
							return;
						} else if (groupName.equalsIgnoreCase("TALK_STATUS")) {
							talkManager.handleTalkStatus(packet);
							return;
						} else if (groupName.equalsIgnoreCase("START_MEDIA")) {
							talkManager.handleStartMedia(packet);
							mediaManager.handleStartMedia(packet);
							return;
						} else if (groupName.equalsIgnoreCase("STOP_MEDIA")) {
							talkManager.handleStopMedia(packet);
							mediaManager.handleStopMedia(packet);
							return;
						} else if (groupName.equalsIgnoreCase("START_TALK")) {
							talkManager.handleStartTalk(packet);
							return;
						} else if (groupName.equalsIgnoreCase("STOP_TALK")) {
							talkManager.handleStopTalk(packet);
							return;
						} else if (groupName.equalsIgnoreCase("SHARE_BINDING_RESULT")) {
							talkManager.handleShareBindingResult(packet);
							mediaManager.handleShareBindingResult(packet);
							return;
						} else {
							CommandHandler handler = handlerRegistry.findHandler(groupName);
							if (handler != null) {
								handler.handle(packet);
							}
						}
						return;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when sending throws, so callers must check the future.
	 */
	ChannelFuture sendMessageAsync(Packet packet) {
		ChannelFuture future;
		try {
			future = PacketSender.sendMessage(channel, packet);
		} catch (Exception e) {
			e.printStackTrace();
			future = null;
		}
		return future;
	}

	/**
	 * opuUid must parse as a long; otherwise a NumberFormatException is caught and printed, and
	 * nothing is sent. INDEX is fixed at 0 and STEPSIZE at 10.
	 */
	public void sendPtzControl(String opuUid, int direction) {
		try {
			Packet packet = AppSession.createConnection(Long.parseLong(opuUid), ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
			if (packet != null) {
				packet.setGroupName("PTZ_CONTROL_SET");
				packet.addKeyValue("INDEX", String.valueOf(0));
				packet.addKeyValue("ACTION", String.valueOf(direction));
				packet.addKeyValue("STEPSIZE", String.valueOf(10));

				PacketSender.sendMessage(channel, packet);
				Logger.log("PTZSet --->%s", opuUid);
			} else {
				throw new NullPointerException();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first listener under a label wins; a later one under the same label is ignored until
	 * removeListener frees the label.
	 */
	public void addListener(String label, ResultListener listener) {
		if (!listeners.containsKey(label))
			listeners.put(label, listener);
	}

	public void removeListener(String label) {
		listeners.remove(label);
	}

	/**
	 * Returns at once and does the work on a new thread. If AppSession.lastTimestamp is positive
	 * and already past, listeners get code 110, login is cleared, and a synthetic APP_EXPIRED
	 * packet goes to UserManager instead of a connection attempt.
	 */
	public void connect(String hostName, int port, String primaryAddress, String secondaryAddress, int mode, boolean single) {
		try {
			this.hostName = hostName;

			NetworkDiagnostics.getInstance().resetTimers();

			new Thread(() -> {

				long now = System.currentTimeMillis();
				long expiration = AppSession.lastTimestamp;
				if (expiration > 0 && now > expiration) {
					// the app has expired
					fireDisconnected(110);
					OGApplication.getInstance().getSessionManager().setLoggedIn(false);
					Packet packet = new Packet();
					packet.setGroupName("APP_EXPIRED");
					UserManager.getInstance().handle(packet);
					return;
				}

				InetAddress address = null;
				// The finally block runs before the catch's return. So an unresolvable host
				// reports code 114, ends any phone verification with -1, and clears login. On
				// success, address is set and the block does nothing.
				try {
					address = InetAddress.getByName(MessageSender.this.hostName);
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				} finally {
					if (address == null) {
						try {
							fireDisconnected(114);
							if (OGApplication.getInstance().getSessionManager().active) {
								PhoneVerificationManager.getInstance().handleError(-1);
								OGApplication.getInstance().getSessionManager().active = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							OGApplication.getInstance().getSessionManager().setLoggedIn(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				if (address == null) {
					return;
				}

				Logger.log("connect to %s[%s]", address.getHostName(), address.getHostAddress());
				// Connects to the resolved numeric address rather than the host name.
				connectToAddress(address.getHostAddress(), port, primaryAddress, secondaryAddress, mode, single);
			}).start();
		} catch (Exception e) {}
	}

	public void sendPtzHome(String opuUid) {
		try {
			Packet packet = AppSession.createConnection(Long.parseLong(opuUid), ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
			if (packet != null) {
				packet.setGroupName("PTZ_POSITION_SET");
				packet.addKeyValue("INDEX", String.valueOf(0));
				Logger.log("set ptz default position----->");
				PacketSender.sendMessage(channel, packet);
			} else {
				throw new NullPointerException();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void notifyMediaError(String agentUid, String code) {
		for (ResultListener listener : listeners.values())
			listener.onMediaError(agentUid, code);
	}

	/**
	 * Stores the addresses, mode and single flag that registerSession uses later. Phone
	 * verification mode is switched on exactly when both addresses are null. Any exception while
	 * creating or connecting the client is reported as onFailure(100), which clears state and
	 * notifies listeners.
	 */
	private void connectToAddress(String ipAddr, int port, String primaryAddress, String secondaryAddress, int mode, boolean single) {
		try {
			Logger.log("CONNECTING now ipAddr:%s", ipAddr);
			this.primaryAddress = primaryAddress;
			this.secondaryAddress = secondaryAddress;
			this.sessionMode = mode;
			singleAddress = single;
			OGApplication.getInstance().getSessionManager().active = primaryAddress == null && secondaryAddress == null;
			connector = new CxClient("c", AppSession.statusCode == 0);
			connector.connect(ipAddr, port, callbackHandler);
		} catch (Exception e) {
			e.printStackTrace();
			callbackHandler.onFailure(100);
		}
	}

	/**
	 * Cancels the login timer, clears login, and stops the heartbeat, media managers and
	 * connector. Only then does it wake KeepAliveThread, so the thread rechecks login now rather
	 * than after up to 20 s.
	 */
	public void tearDownConnection() {
		try {
			Logger.log("CmdMgr::disconnect()");
			scheduleDisconnectTimeout(false);
			OGApplication.getInstance().getSessionManager().setLoggedIn(false);

			if (heartbeat != null)
				heartbeat.disconnect();

			talkManager.reset();
			mediaManager.disconnectAll();
			fileMediaManager.release();

			if (connector != null) {
				connector.reset();
			}
			connector = null;
			synchronized (lock) {
				lock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failures are printed and swallowed; sendMessageAsync returns the ChannelFuture instead.
	 */
	public void sendMessage(Packet packet) {
		try {
			PacketSender.sendMessage(channel, packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isAdmin selects the ADMTOKEN group instead of FCM_TOKEN. Nothing is sent when the packet
	 * cannot be created.
	 */
	void sendPushToken(String token, boolean isAdmin) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.INFO, CommandType.PUSH_TO_QUEUE);
			if (packet != null) {
				if (!isAdmin) {
					packet.setGroupName("FCM_TOKEN");
				} else {
					packet.setGroupName("ADMTOKEN");
				}
				packet.addKeyValue("APP_ID", UrlUtils.getAppId());
				// the token is sent in chunks of at most 255 characters
				char[] data = token.toCharArray();
				StringBuilder sb = new StringBuilder();
				int i = 0;
				// For example, 600 characters give REGISTRATIONID entries of 255, 255 and 90
				// characters in that order; exactly 255 gives one entry, and an empty token gives
				// none.
				while (i < data.length) {
					int len = 255;
					if (data.length - i <= 255) {
						len = data.length - i;
					}
					String s = new String(data, i, len);
					i += len;
					sb.append(s);
					packet.addKeyValue("REGISTRATIONID", s);
				}
				// Joining the chunks back together should give the token again; a mismatch is only
				// logged, and the packet is still sent.
				if (!sb.toString().equals(token)) {
					Logger.log("something wrong assembling push regID");
				}
				PacketSender.sendMessage(channel, packet);
				Logger.log("SendPushRegID ---> %s", token);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tears the connection down before notifying, so listeners see it already closed. Codes passed
	 * here include 21 for a server OFFLINE message, 110 for expiry, 114 for an unresolved host,
	 * and whatever reaches onFailure, such as 100 for a local connect exception.
	 */
	private void fireDisconnected(int code) {
		if (code == 21)
			System.out.println("================== ConnMgr::fireDisconnected KICKOUT connLis.size=" + listeners.size());
		tearDownConnection();
		for (ResultListener listener : listeners.values())
			listener.onConnectionError(code);
	}

	public void notifyMediaLinkChanged(String agentUid, int linkState) {
		for (ResultListener listener : listeners.values())
			listener.onMediaLinkChanged(agentUid, linkState);
	}

	private void notifyKeepAliveRoundTrip(long time) {
		for (ResultListener listener : listeners.values())
			listener.onKeepAliveRoundTrip(time);
	}

	public void notifyPropertyChanged(String key, String value) {
		for (ResultListener listener : listeners.values())
			listener.onNamedPair(key, value);
	}

	/**
	 * Always cancels any existing timer first, so at most one timeout is pending. true then arms a
	 * fresh 30 s DisconnectTimeoutTask on a new Timer thread; false only cancels.
	 */
	private void scheduleDisconnectTimeout(boolean schedule) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (schedule) {
			timer = new Timer();
			try {
				timer.schedule(new DisconnectTimeoutTask(), 30000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class CallbackHandler implements CxListener {
		/**
		 * Takes the connector's channel and builds heartbeat on it. Outside phone verification it
		 * arms the 30 s login timeout and registers the session; in verification mode it reports 0
		 * to PhoneVerificationManager instead. Exceptions are swallowed silently, leaving whatever
		 * state was set before them.
		 */
		@Override
		public void onDisconnected() {
			try {
				NetworkDiagnostics.getInstance().recordSocketTime(
						connector.getStartTime(),
						connector.getHandshakeTime());
				channel = connector.getChannel();
				if (!OGApplication.getInstance().getSessionManager().active)
					scheduleDisconnectTimeout(true);
				heartbeat = new ConnectionSender(channel);
				if (OGApplication.getInstance().getSessionManager().active) {
					PhoneVerificationManager.getInstance().handleError(0);
				} else {
					registerSession();
				}
			} catch (Exception e) {}
		}

		/**
		 * Clears channel and heartbeat, which ends KeepAliveThread's loop, and wakes that thread
		 * through lock. fireDisconnected then tears down and notifies listeners.
		 * setLoggedIn(false) sits in its own try so it runs even when the earlier steps throw.
		 */
		@Override
		public void onFailure(int code) {
			try {
				if (connector != null) {
					NetworkDiagnostics.getInstance().recordSocketTime(
							connector.getStartTime(),
							connector.getHandshakeTime());
				}
				Logger.log("CmdConnMgr::disconnected() errorCode=" + code + " this:" + this);

				scheduleDisconnectTimeout(false);
				channel = null;
				heartbeat = null;
				synchronized (lock)
				{
					lock.notifyAll();
				}
				fireDisconnected(code);

				if (OGApplication.getInstance().getSessionManager().active) {
					PhoneVerificationManager.getInstance().handleError(-1);
					OGApplication.getInstance().getSessionManager().active = false;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				OGApplication.getInstance().getSessionManager().setLoggedIn(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPacket(Packet packet) {
			dispatchMessage(packet);
		}
		private CallbackHandler() {
		}
	}

	/**
	 * Fires 30 s after being armed, on the Timer's thread. If login still has not succeeded, it
	 * tears down and reports code 108 straight to listeners without going through
	 * fireDisconnected; if logged in, it does nothing.
	 */
	private class DisconnectTimeoutTask extends TimerTask {
		@Override
		public void run() {
			if (!AppSession.isLoggedIn()) {
				Logger.log("not receiving CONNECT_ACK, timeout and disconnect");
				tearDownConnection();
				for (ResultListener listener : listeners.values())
					listener.onConnectionError(108);
			}
		}
	}

	/**
	 * Sends a keepalive, then waits up to 20 s on lock, so keepalives go out at most every 20 s
	 * while channel is set; a notifyAll from teardown or failure cuts the wait short. It exits
	 * when channel becomes null, or when AppSession reports no login after a wait or an exception.
	 */
	private class KeepAliveThread extends Thread {
		@Override
		public void run() {
			while (channel != null) {
				try {
					if (heartbeat != null)
						heartbeat.sendKeepAlive();
					synchronized (lock)
					{
						lock.wait(20000L);
					}
					if (!AppSession.isLoggedIn())
						return;
				} catch (Exception e) {
					e.printStackTrace();
					if (!AppSession.isLoggedIn())
						return;
				}
			}
		}
	}

	/**
	 * send, moveCamera, saveDefaultPosition and disconnect simply call sendMessage,
	 * sendPtzControl, sendPtzHome and tearDownConnection.
	 */
	public void send(Packet packet) {
		sendMessage(packet);
	}

	public void moveCamera(String opuUid, int direction) {
		sendPtzControl(opuUid, direction);
	}

	public void saveDefaultPosition(String opuUid) {
		sendPtzHome(opuUid);
	}

	public void disconnect() {
		tearDownConnection();
	}
}
