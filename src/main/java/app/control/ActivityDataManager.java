/*
 * Builds and sends query packets asking for motion-activity or activity data of one sensor under
 * one OPU, through one lazily created shared instance. Each public overload fills the unused bound
 * with zero and forwards to a private builder. The builder opens a DATA packet pushed immediately
 * to one target, adds the OPU and sensor IDs and the start time, and then adds an end time or a
 * count. The packet goes out through MessageSender, and any failure, including a null packet, is
 * caught and printed, so callers never get an error back.
 */
package app.control;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import util.log.Logger;

public class ActivityDataManager {

	private static ActivityDataManager instance;

	public static ActivityDataManager getInstance() {
		if(instance == null) {
			instance = new ActivityDataManager();
		}
		return instance;
	}

	/**
	 * Count-bounded query: passing end time 0 means no QUERY_END_TIME is added, so the count is
	 * used instead.
	 */
	public void sendMotionActivityData(String opuid, String sensorUID, long date, int count) {
		sendMotionActivityData(opuid, sensorUID, date, 0L, count);
	}

	public void sendMotionActivityData(String opuid, String sensorUID, long date, long endTime) {
		sendMotionActivityData(opuid, sensorUID, date, endTime, 0);
	}

	/**
	 * The end time takes precedence over the count: endTime 5000 with count 10 sends only
	 * QUERY_END_TIME=5000, endTime 0 with count 10 sends COUNT=10, and both zero send only the
	 * start time.
	 */
	private void sendMotionActivityData(String opuid, String sensorUID, long dateTime, long endTime, int count) {
		try {

			Packet p = AppSession.createConnection(1L, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
			// A null packet becomes an exception so the catch below prints it and nothing is sent.
			if(p == null) {
				throw new NullPointerException();
			}

			p.setGroupName("GET_MOTION_ACTIVITY_DATA");
			p.addKeyValue("OPU_UID", opuid);
			p.addKeyValue("SENSOR_UID", sensorUID);
			p.addKeyValue("QUERY_START_TIME", String.valueOf(dateTime));
			if(endTime != 0) {
				p.addKeyValue("QUERY_END_TIME", String.valueOf(endTime));
			} else {
				if(count != 0) {// count is only sent without an end time
					p.addKeyValue("COUNT", String.valueOf(count));
				}
			}
			MessageSender.getInstance().sendMessage(p);
			Logger.log("Send GET_MOTION_ACTIVITY_DATA --> opu: %s, sensor: %s, start: %s [end: %s count: %s]", opuid, sensorUID, dateTime, endTime, count);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	public void sendActivityData(String opuid, String sensorUID, long date, int count) {
		sendActivityData(opuid, sensorUID, date, 0L, count);
	}

	public void sendActivityData(String opuid, String sensorUID, long date, long endTime) {
		sendActivityData(opuid, sensorUID, date, endTime, 0);
	}

	/**
	 * Same layout as the motion query, but under group GET_ACTIVITY_DATA and with the keys
	 * START_TIME and END_TIME instead of QUERY_START_TIME and QUERY_END_TIME.
	 */
	private void sendActivityData(String opuid, String sensorUID, long dateTime, long endTime, int count) {
		try {

			Packet p = AppSession.createConnection(1L, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
			if(p == null) {
				throw new NullPointerException();
			}

			p.setGroupName("GET_ACTIVITY_DATA");
			p.addKeyValue("OPU_UID", opuid);
			p.addKeyValue("SENSOR_UID", sensorUID);
			p.addKeyValue("START_TIME", String.valueOf(dateTime));
			if(endTime != 0) {
				p.addKeyValue("END_TIME", String.valueOf(endTime));
			} else {
				if(count != 0) // count is only sent without an end time
				{
					p.addKeyValue("COUNT", String.valueOf(count));
				}
			}
			MessageSender.getInstance().sendMessage(p);
			Logger.log("Send sendGetActivityData --> opu: %s, sensor: %s", opuid, sensorUID);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
}
