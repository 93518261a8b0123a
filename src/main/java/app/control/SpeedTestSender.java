/*
 * Builds and sends the three speed-test requests that SpeedTestManager drives: START_TEST,
 * TEST_PING and TEST_REPORT. Each method creates a packet through AppSession.createConnection with
 * transaction id 1, the BASIC category and the SPEED_TEST command, sets the group name, adds
 * key-value fields and hands the packet to MessageSender. Any exception is swallowed, so a failed
 * send shows only as a missing reply.
 */
package app.control;

import android.util.Log;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

public class SpeedTestSender {

	private static SpeedTestSender instance;
	private String logTag = SpeedTestSender.class.getName();

	public static SpeedTestSender getInstance() {
		if (instance == null) {
			instance = new SpeedTestSender();
		}
		return instance;
	}

	/**
	 * send START_TEST
	 *@param agentUid  uid of android agent
	 */
	public void sendStartTest(String agentUid, boolean p2pMode) {
		try {
			long transactionId = 1;
			Packet p = AppSession.createConnection(transactionId,
					ServiceCategory.BASIC, CommandType.SPEED_TEST);
			p.setGroupName("START_TEST");

			p.addKeyValue("AGENT_UID", agentUid);
			// TYPE is "1" for p2p mode and "2" otherwise; SpeedTestManager sets its type flag by
			// comparing the reply's TYPE with "1".
			p.addKeyValue("TYPE", p2pMode ? "1" : "2");
			MessageSender.getInstance().sendMessage(p);
			Log.i(logTag, "send START_TEST --> " + agentUid);
		} catch (Exception e) {
		}
	}

	/**
	 *
	 *@param p2pMode direct mode or relay mode
	 *@param agentUid  uid of android agent
	 *send TEST_PING request
	 *It is a request to simulate ping operation
	 */
	public void sendTestPing(String agentUid, String testId, String ts,
							 String seq, boolean p2pMode) {
		try {
			long transactionId = 1;
			Packet p = AppSession.createConnection(transactionId,
					ServiceCategory.BASIC, CommandType.SPEED_TEST);
			p.setGroupName("TEST_PING");

			p.addKeyValue("AGENT_UID", agentUid);
			p.addKeyValue("TYPE", p2pMode ? "1" : "2");
			p.addKeyValue("TEST_ID", testId);
			// TIMESTAMP and SEQ come back in the TEST_PING reply, where the manager uses the
			// timestamp as the ping's start time.
			p.addKeyValue("TIMESTAMP", ts);
			p.addKeyValue("SEQ", seq);
			MessageSender.getInstance().sendMessage(p);
			Log.i(logTag, "send TEST_PING --> " + agentUid + "," + testId
					+ "," + ts + "," + seq);
		} catch (Exception e) {
		}
	}

	/**
	 * send TEST_REPORT
	 *@param agentUid  uid of android agent
	 *@param p2pMode direct mode or relay mode
	 */
	public void sendTestReport(String agentUid, String deviceId,
							   String profileName, String osVersion, String osVersionName,
							   String avgRtt, String streamAddr, String avgRawBps, String avgBits,
							   boolean p2pMode) {

		try {
			long transactionId = 1;
			Packet p = AppSession.createConnection(transactionId,
					ServiceCategory.BASIC, CommandType.SPEED_TEST);
			p.setGroupName("TEST_REPORT");

			p.addKeyValue("AGENT_UID", agentUid);
			p.addKeyValue("TYPE", p2pMode ? "1" : "2");
			// Values are placed by position. The manager passes test id, carrier name, "Android",
			// network type, average latency, host:port, average and bitrate in that order, so the
			// keys, not the parameter names, show what each value carries.
			p.addKeyValue("TEST_ID", deviceId);
			p.addKeyValue("CARRIER", profileName);
			p.addKeyValue("PHONE", osVersion);
			p.addKeyValue("NETWORK", osVersionName);
			p.addKeyValue("PING", avgRtt);
			p.addKeyValue("HBR_ADDR", streamAddr);
			p.addKeyValue("UPLOAD", avgRawBps);
			p.addKeyValue("DOWNLOAD", avgBits);

			MessageSender.getInstance().sendMessage(p);

			Log.i(logTag, "send TEST_REPORT --> " + agentUid
					+ "," + deviceId + ", ping=" + avgRtt + ", upload="
					+ avgRawBps + ", dn=" + avgBits + " hbr=" + streamAddr);

		} catch (Exception e) {
		}
	}
}
