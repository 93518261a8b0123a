/*
 * Tracks requests to play recorded media and drives each one through a small state machine.
 * startFileMedia records a pending entry and sends START_FILE_MEDIA; handleStartAck matches the
 * reply to an entry and opens a peer-to-peer or relay connection; handleConnected,
 * handleDisconnected and handleError then advance or drop the entry as connection events arrive.
 * When peer-to-peer fails and DeviceAccessPolicy allows the camera, the request is retried over
 * the relay. All public methods are synchronized on the instance, which guards pendingFiles and
 * active.
 */
package app.filemedia;

import android.util.Log;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.MediaStream;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.DeviceResourceMaps;
import com.ralvovo.utils.FileUtils;

import app.control.AppSession;
import app.control.EventManager;
import app.control.MessageSender;
import app.filemedia.RelayCallback.ConnectionType;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Iterator;

public class FileMediaManager
{
	private String tag = FileMediaManager.class.getName();
	
	/**
	 * One outstanding playback request. Acks are matched to it by event and camera id, and
	 * connection events by agentId and bridgeId.
	 */
	class FilePlayInfo
	{
		
		private String opuId;
		/**
		 * Creation time plus 18000 ms (30000 minus 12000). clearExpiringPlayInfo drops an entry
		 * once less than 9000 ms remain, about 9 s after creation, while clearTimeoutPlayInfo
		 * waits the full 18 s.
		 */
		private long deadline;
		private String eventId;
		private String ipcamId;
		/**
		 * Null until an ack succeeds; connection events and resendFileMediaStop skip entries
		 * without it.
		 */
		private String bridgeId;
		// initially p2p@0, sr@4
		// add p2p@1, handshaked p2p@2
		// add sr@5, handshaked sr@6
		private int state;
		/**
		 * Starts as the unit id passed in and is overwritten with AGENT_UID from the matching ack.
		 */
		private String agentId;
		private String index;
		private String standardTime;
		
		public FilePlayInfo(String opuId, String eventId, String ipcamId, boolean isP2p, String deviceId, String index, String standardTime)
		{
			if( isP2p )
				state = 0;
			else
				state = 4;
			deadline = System.currentTimeMillis() + 30000 - 12000;
			this.opuId = opuId;
			this.eventId = eventId;
			this.ipcamId = ipcamId;
			this.agentId = deviceId;
			this.index = index;
			this.standardTime = standardTime;
		}
		
		@Override
		public String toString()
		{
			return "FPI() opuId=" + opuId + ", agentId=" + agentId + ",eventId=" + eventId + ",ipcamId=" + ipcamId + ",bridgeId=" + bridgeId + ",state=" + state;
		}
	}
	
	/**
	 * Cleared by stop and clear. While it is false, acks are answered with STOP_FILE_MEDIA and
	 * connection events are ignored.
	 */
	private boolean active;
	
	private ArrayList<FilePlayInfo> pendingFiles = new ArrayList<FileMediaManager.FilePlayInfo>();
	
	/**
	 * Marks the manager active, prunes old entries, and refuses a request identical to one still
	 * waiting for its ack: same unit, event, camera and transport, in state 0 or 4. The unit id is
	 * also stored as the agent id.
	 */
	public synchronized void startFileMedia(final String opuId, final String eventId, final String ipcamId, final boolean isP2p, final String index, final String standardTime)
	{
		active = true;
		
		// Pruning first means an unanswered request older than about 9 s no longer blocks a new
		// one.
		clearExpiringPlayInfo();
		
		if( checkPlayInfo(opuId, eventId, ipcamId, isP2p) )
		{
			sayWarn("Still waiting START_FILE_MEDIA_ACK");
			return;
		}
		
		pendingFiles.add(new FilePlayInfo(opuId, eventId, ipcamId, isP2p, opuId, index, standardTime));
		
		sendStartFileMedia(opuId, eventId, ipcamId, isP2p, index, standardTime);
	}
	
	public synchronized void stop()
	{
		active = false;
		// Stops are sent before pruning because pruning removes every entry past the ack stage,
		// and those are the entries that hold a bridge.
		resendFileMediaStop();
		clearTimeoutPlayInfo();
	}
	
	public synchronized void clear()
	{
		// Drops all entries without sending any stop message.
		pendingFiles.clear();
		active = false;
	}
	
	/**
	 * CID 0 requests peer-to-peer and CID 2 requests relay. INDEX and STANDARD_TIME are added only
	 * when eventId is ffffffff in any letter case. STANDARD_TIME is sent as seconds when DateUtils
	 * parses it to a non-zero value, and unchanged otherwise. Any failure, including a null
	 * packet, is swallowed, so the pending entry simply waits until it expires.
	 */
	private void sendStartFileMedia(String opuId, String eventId, String ipcamId, boolean isP2p, String index, String standardTime)
	{
		try
		{
			Packet packet = AppSession.createConnection(1, ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE_IMMED);
			if( null == packet )
				throw new NullPointerException();
			String sTime = standardTime;
			if( DateUtils.parseDateTimeSeconds(standardTime) != 0 )
				sTime = DateUtils.parseDateTimeSeconds(standardTime) + "";
			packet.setGroupName("START_FILE_MEDIA");
			packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
			packet.addKeyValue("AGENT_UID", opuId);
			if( isP2p )
				packet.addKeyValue("CID", "0");
			else
				packet.addKeyValue("CID", "2");
			packet.addKeyValue("EVENT_ID", eventId);
			packet.addKeyValue("IPCAM_UID", ipcamId);
			if( eventId.equalsIgnoreCase("ffffffff") )
			{
				packet.addKeyValue("INDEX", index);
				packet.addKeyValue("STANDARD_TIME", sTime);
			}
			MessageSender.getInstance().sendMessage(packet);
			sayInfo("send START FILE MEDIA --> " + packet.toString());
		}
		catch(Exception e)
		{
		}
	}

	public synchronized boolean isActive()
	{
		return active;
	}

	/**
	 * Classifies the ack by CID: 2 or 3 means relay, 0 or 1 means peer-to-peer, and anything else
	 * is ignored. It then picks the first entry for the same camera whose event id matches or is
	 * ffffffff and whose state is that transport's ack-waiting state. If none matches, exactly one
	 * entry is pending and the ack has no camera id, that single entry is used.
	 */
	public synchronized void handleStartAck(AckReceiver ackReceiver, ConnectionManager srConnector, ConnectionManager p2pConnector, Packet packet)
	{
		FilePlayInfo fpi = null;
		
		String aUid = packet.lookupValue("AGENT_UID");
		String status = packet.lookupValue("STATUS");
		// p2p
		String p2pAddr = packet.lookupValue("P2P_SERVER_ADDR");
		String p2pPort = packet.lookupValue("P2P_SERVER_PORT");
		// for all
		String bridgeId = packet.lookupValue("BRIDGE_UID");
		// for sr
		String srAddr = packet.lookupValue("RELAY_SERVER_ADDR");
		String rtpPort = packet.lookupValue("RELAY_RTP_PORT");
		String rtcpPort = packet.lookupValue("RELAY_RTCP_PORT");
		// flag
		String cid = packet.lookupValue("CID");
		String during = packet.lookupValue("DURING");
		String framecnt = packet.lookupValue("FRAMECNT");
		String ipcamId = packet.lookupValue("IPCAM_UID");
		String eventId = packet.lookupValue("EVENT_ID");
		String ssl = packet.lookupValue("SSL");
		packet.lookupValue("KEY");
		packet.lookupValue("IV");

		sayWarn("START_FILE_MEDIA_ACK bId=" + bridgeId + " aUid=" + aUid + " rsServer=" + srAddr + ":" + rtpPort + " p2pServer=" + p2pAddr + ":" + p2pPort + " status=" + status
				+ " during=" + during + " framecnt=" + framecnt + " cid=" + cid + " ipcamUid=" + ipcamId
				+ " eventId=" + eventId + " opuUid=" + aUid + " ssl=" + ssl);
		
		boolean isSr = false; // Relay
		boolean isP2p = false; // p2p
		if( null != cid && (cid.equals("2") || cid.equals("3")) )
			isSr = true;
		else if( null != cid && (cid.equals("0") || cid.equals("1")) )
			isP2p = true;
		boolean isSSL = (null != ssl && ssl.equals("true")) ? true : false;
		if( !isSr && !isP2p )
		{
			sayWarn("neither sr nor p2p");
			return;
		}
		
		for( FilePlayInfo playInfo : pendingFiles )
		{
			if( (playInfo.eventId.equals(eventId) || playInfo.eventId.equalsIgnoreCase("ffffffff")) && playInfo.ipcamId.equals(ipcamId) )
			{
				if( isP2p && playInfo.state == 0 )
				{
					playInfo.agentId = aUid;
					fpi = playInfo;
					break;
				}
				else if( isSr && playInfo.state == 4 )
				{
					playInfo.agentId = aUid;
					fpi = playInfo;
					break;
				}
			}
		}
		
		if( fpi == null && pendingFiles.size() == 1 && FileUtils.isNullOrEmpty(ipcamId) )
		{
			sayWarn("Cannot find matched FilePlayInfo, but only 1 in fileList.");
			fpi = pendingFiles.get(0);
			fpi.agentId = aUid;
		}
		
		if( fpi == null )
		{
			sayWarn("Cannot found matched FilePlayInfo");
			return;
		}
		
		if( !active )
		{
			sayWarn("Found inactive FilePlayInfo");
			sendStopFileMedia(aUid, eventId, ipcamId, isP2p, bridgeId);
			pendingFiles.remove(fpi);
			return;
		}
		sayWarn("Found active FilePlayInfo");
		
		// Status 0 or 200 means success. Integer.parseInt throws on a missing or non-numeric
		// STATUS, and the exception leaves this method.
		int statusCode = Integer.parseInt(status);
		if( statusCode != 0 && statusCode != 200 )
		{
			sayWarn("StartFileMediaAck fail: " + status + " agentUid=" + aUid);
			MessageSender.getInstance().notifyMediaError(aUid, status);
			pendingFiles.remove(fpi);
			// When the camera is allowed, a failed peer-to-peer start falls back to relay: the
			// link change is reported with 4, a state-4 entry is queued and a relay start is sent.
			if( isP2p && DeviceAccessPolicy.INSTANCE.isAlarmAllowed(ipcamId) )
			{
				MessageSender.getInstance().notifyMediaLinkChanged(fpi.opuId,  4);
				pendingFiles.add(new FilePlayInfo(fpi.opuId, fpi.eventId, fpi.ipcamId, false, aUid, fpi.index, fpi.standardTime));
				sendStartFileMedia(fpi.opuId, fpi.eventId, fpi.ipcamId, false, fpi.index, fpi.standardTime);
			}
			return;
		}
		if( bridgeId == null || bridgeId.length() == 0 )
		{
			sayWarn("bridgeId is empty");
			pendingFiles.remove(fpi);
			return;
		}
		if( FileUtils.isNullOrEmpty(during) || FileUtils.isNullOrEmpty(framecnt) )
		{
			sayWarn("during & framecnt is empty");
			sendStopFileMedia(aUid, eventId, ipcamId, isP2p, bridgeId);
			pendingFiles.remove(fpi);
			return;
		}
		
		// FRAMECNT and DURING are stored in shared fields before the ack is handed on. DURING is
		// rounded, so 12.5 becomes 13.
		DeviceResourceMaps.sharedValue = Integer.parseInt(framecnt);
		EventManager.getInstance().sessionCount = Math.round(Float.parseFloat(during));
		
		ackReceiver.handleAck(packet);
		
		// An empty relay port defaults to 443 for RTP and 0 for RTCP; a null port stays null.
		if ("".equals(rtpPort))
			rtpPort = "443";
		if ("".equals(rtcpPort))
			rtcpPort = "0";
		
		MediaStream ms = new MediaStream(bridgeId, aUid, p2pAddr, srAddr, rtpPort, rtcpPort, "0", 0, isSSL);
		
		// The peer-to-peer port falls back to 443 when it is missing or not a number.
		int p2pPortInt = 443;
		if (p2pPort != null && p2pPort.length() > 0) {
			try {
				p2pPortInt = Integer.parseInt(p2pPort);
			} catch (Exception ex) {
			}
		}
		
		if( isP2p )
		{
			if( p2pAddr != null && p2pAddr.length() > 0 )
			{
				fpi.bridgeId = bridgeId;
				// State 1 means connecting over peer-to-peer; handleConnected moves it to 2.
				fpi.state = 1;
				p2pConnector.connect(p2pAddr, p2pPortInt, OGApplication.getInstance().getSessionManager().currentUsername, aUid, bridgeId, ms);
			}
			else
			{
				sayWarn("No p2p server info");
				// Without a server address the start is stopped and, when the camera is allowed,
				// retried over relay, as in the failed-status case.
				sendStopFileMedia(fpi.opuId, eventId, ipcamId, isP2p, bridgeId);
				pendingFiles.remove(fpi);
				if( DeviceAccessPolicy.INSTANCE.isAlarmAllowed(ipcamId) )
				{
					MessageSender.getInstance().notifyMediaLinkChanged(fpi.opuId,  4);
					pendingFiles.add(new FilePlayInfo(fpi.opuId, fpi.eventId, fpi.ipcamId, false, aUid, fpi.index, fpi.standardTime));
					sendStartFileMedia(fpi.opuId, fpi.eventId, fpi.ipcamId, false, fpi.index, fpi.standardTime);
				}
			}
		}
		else
		{
			if( srAddr != null && srAddr.length() > 0 && rtpPort != null && rtpPort.length() > 0 )
			{
				fpi.bridgeId = bridgeId;
				// State 5 means connecting via relay; handleConnected moves it to 6.
				fpi.state = 5;
				srConnector.connectRelay(srAddr, Integer.parseInt(rtpPort), aUid, bridgeId, false, ms);
			}
			else
			{
				sayWarn("No sr server info");
				sendStopFileMedia(fpi.opuId, eventId, ipcamId, isP2p, bridgeId);
				pendingFiles.remove(fpi);
			}
		}
	}
	
	protected void sayWarn(String msg)
	{
		Log.w(tag, msg);
	}
	
	/**
	 * Moves every matching entry from connecting to connected and reports the link with 0 for
	 * relay or 1 for peer-to-peer. Entries in other states are left alone.
	 */
	public  synchronized void handleConnected(String agentId, String bridgeId, ConnectionType type)
	{
		if( !active )
			return;
		for( FilePlayInfo playInfo : pendingFiles )
		{
			if( playInfo.agentId.equals(agentId) && null != playInfo.bridgeId && playInfo.bridgeId.equals(bridgeId) )
			{
				if( type == ConnectionType.TYPE_SR && playInfo.state == 5 )
				{
					// success
					playInfo.state = 6;
					MessageSender.getInstance().notifyMediaLinkChanged(agentId, 0);
				}
				else if( type == ConnectionType.TYPE_P2P && playInfo.state == 1 )
				{
					// success
					playInfo.state = 2;
					MessageSender.getInstance().notifyMediaLinkChanged(agentId, 1);
				}
			}
		}
	}
	
	/**
	 * A drop while connecting over relay closes that connection and removes the entry. A drop
	 * while connecting over peer-to-peer closes it, sends a stop, queues a relay retry when
	 * allowed, removes the old entry and returns without visiting further entries. A drop after
	 * peer-to-peer connected only reports error -101 and keeps the entry.
	 */
	public synchronized void handleDisconnected(String agentId, String bridgeId, ConnectionType type, ConnectionManager srConnector, ConnectionManager p2pConnector)
	{
		if( !active )
			return;
		Iterator<FilePlayInfo> iterator = pendingFiles.iterator();
		while (iterator.hasNext())
		{
			FilePlayInfo pi = iterator.next();
			sayWarn("handleDisEve() " + pi.toString());
			if (null != pi.bridgeId)
			{
				if (pi.agentId.equals(agentId) && pi.bridgeId.equals(bridgeId))
				{
					if( type == ConnectionType.TYPE_SR && pi.state == 5 )
					{
						srConnector.disconnect(agentId);
						iterator.remove();
					}
					else if( type == ConnectionType.TYPE_P2P && pi.state == 1 )
					{
						p2pConnector.disconnect(agentId);
						sendStopFileMedia(pi.opuId, pi.eventId, pi.ipcamId, true, pi.bridgeId);
						if( DeviceAccessPolicy.INSTANCE.isAlarmAllowed(pi.ipcamId) )
						{
							MessageSender.getInstance().notifyMediaLinkChanged(agentId, 4);
							pendingFiles.add(new FilePlayInfo(pi.opuId, pi.eventId, pi.ipcamId, false, pi.agentId, pi.index, pi.standardTime));
							sendStartFileMedia(pi.opuId, pi.eventId, pi.ipcamId, false, pi.index, pi.standardTime);
						}
						pendingFiles.remove(pi);
						return;
					}
					else if( type == ConnectionType.TYPE_P2P && pi.state == 2 )
					{
						MessageSender.getInstance().notifyMediaError(agentId, "-101");
					}
				}
			}
		}
	}
	
	/**
	 * Only relay entries still connecting (state 5) are closed and removed; entries in other
	 * states are only logged.
	 */
	public synchronized void handleError(String agentId, String bridgeId, ConnectionManager srConnector)
	{
		sayWarn("enter handleErrEvent");
		if( !active )
			return;
		Iterator<FilePlayInfo> iterator = pendingFiles.iterator();
		while( iterator.hasNext() )
		{
			FilePlayInfo playInfo = iterator.next();
			if( playInfo.agentId.equals(agentId) && null != playInfo.bridgeId && playInfo.bridgeId.equals(bridgeId) )
			{
				if( playInfo.state == 5 )
				{
					srConnector.disconnect(agentId);
					iterator.remove();
				}
				else
					sayWarn("Unexpected state=" + playInfo.state);
			}
		}
	}
	
	// drops entries that are not waiting for an ack or have less than 9 seconds left
	private void clearExpiringPlayInfo()
	{
		Iterator<FilePlayInfo> iterator = pendingFiles.iterator();
		while( iterator.hasNext() )
		{
			FilePlayInfo playInfo = iterator.next();
			if (playInfo.state != 0 && playInfo.state != 4) {
				iterator.remove();
				continue;
			}
			
			// Example: an entry created at t=0 has deadline 18000; at t=9500 the remaining 8500 ms
			// is under 9000, so it is dropped.
			if (playInfo.deadline - System.currentTimeMillis() < 9000) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Like clearExpiringPlayInfo, but keeps ack-waiting entries until the deadline itself has
	 * passed.
	 */
	private void clearTimeoutPlayInfo()
	{
		Iterator<FilePlayInfo> iterator = pendingFiles.iterator();
		while( iterator.hasNext() )
		{
			FilePlayInfo playInfo = iterator.next();
			if (playInfo.state != 0 && playInfo.state != 4) {
				iterator.remove();
				continue;
			}
			
			if (System.currentTimeMillis() > playInfo.deadline) {
				iterator.remove();
				continue;
			}
		}
	}

	/**
	 * States 0 to 2 count as peer-to-peer and all others as relay, so each stop is sent with the
	 * matching transport.
	 */
	private void resendFileMediaStop()
	{
		for( FilePlayInfo playInfo : pendingFiles )
		{
			if( null != playInfo.bridgeId && playInfo.bridgeId.length() > 0 )
			{
				boolean isP2p = false;
				if( playInfo.state >= 0 && playInfo.state <= 2 )
					isP2p = true;
				sendStopFileMedia(playInfo.opuId, playInfo.eventId, playInfo.ipcamId, isP2p, playInfo.bridgeId);
			}
		}
	}
	
	private void sendStopFileMedia(String opuId, String eventId, String ipcamId, boolean isP2p, String bridgeId)
	{
		//p2p: Client-->opu; sr: Client-->Server
		try
		{
			if( isP2p )
			{
				// Peer-to-peer stops are addressed to the unit id parsed as a long and carry the
				// full request identity, while relay stops carry only the bridge. Any exception is
				// swallowed, so a failed send is silent.
				Packet packet = AppSession.createConnection(Long.parseLong(opuId), ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE_IMMED);
				packet.setGroupName("STOP_FILE_MEDIA");
				packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
				packet.addKeyValue("AGENT_UID", opuId);
				packet.addKeyValue("CID", "0");
				packet.addKeyValue("EVENT_ID", eventId);
				packet.addKeyValue("IPCAM_UID", ipcamId);
				packet.addKeyValue("BRIDGE_UID", bridgeId);
				MessageSender.getInstance().sendMessage(packet);
				sayInfo("send STOP FILE MEDIA --> opuId=" + opuId);
			}
			else
			{
				Packet packet = AppSession.createConnection(1, ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE_IMMED);
				packet.setGroupName("STOP_FILE_MEDIA");
				packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
				packet.addKeyValue("BRIDGE_UID", bridgeId);
				packet.addKeyValue("CID", "2");
				MessageSender.getInstance().sendMessage(packet);
				sayInfo("send STOP FILE MEDIA --> opuId=" + opuId);
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * True only when an identical request is still waiting for its ack on the same transport;
	 * entries already connecting do not count.
	 */
	private boolean checkPlayInfo(String opuId, String eventId, String ipcamId, boolean isP2p)
	{
		for( FilePlayInfo pi : pendingFiles )
		{
			if( pi.opuId.equals(opuId) && pi.eventId.equals(eventId) && pi.ipcamId.equals(ipcamId) )
			{
				if( isP2p && pi.state == 0 )
					return true;
				else if( !isP2p && pi.state == 4 )
					return true;
			}
		}
		return false;
	}
	
	protected void sayInfo(String msg)
	{
		Log.i(tag, msg);
	}
}
