package app.control;

import com.ralvovo.model.SleepModeProfile;
import com.ralvovo.utils.FileUtils;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Arming, event and snapshot requests. Each one is a Packet sent through MessageSender; the
 * replies (SET_ARM_ON_ACK, SET_ARM_OFF_ACK, ARM_ON/ARM_OFF, SLEEP_PROFILE, OPU_EVENT_LIST,
 * SNAPSHOT_LIST, VIEW_SNAPSHOT_ACK, DEL_EVENT_ACK, EXPORT_EVENT_LOG_ACK, EVENT_DISMISS) are parsed
 * by EventManager, which tells its observers.
 */
public class ApiClient {

	public static final ApiClient instance = new ApiClient();

	private ApiClient() {
	}

	public static ApiClient getInstance() {
		return instance;
	}

	/**
	 * Builds a request for the server (to 1). Returns null when the session has no user yet.
	 */
	private Packet create(ServiceCategory category, String groupName) {
		Packet packet = AppSession.createConnection(1, category, CommandType.PUSH_TO_ONE_IMMED);
		if (packet != null) {
			packet.setGroupName(groupName);
		}
		return packet;
	}

	private void send(Packet packet) {
		if (packet == null) {
			Logger.log("ApiClient: not logged in, request dropped");
			return;
		}
		MessageSender.getInstance().sendMessage(packet);
		Logger.log("%s ---> %s", packet.getGroupName(), packet.toString());
	}

	/** Arms the OPU: mode "1" away, "2" stay. A null passcode is left out. */
	public void setArmMode(String opuUid, String mode, String passcode) {
		Packet packet = create(ServiceCategory.CONTROL, "SET_ARM_ON");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("MODE", mode);
			packet.addKeyValue("PASSWORD", passcode);
		}
		send(packet);
	}

	public void setArmStatus(String opuUid, String mode, String passcode) {
		setArmMode(opuUid, mode, passcode);
	}

	public void disarm(String opuUid, String passcode) {
		Packet packet = create(ServiceCategory.CONTROL, "SET_ARM_OFF");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("PASSWORD", passcode);
		}
		send(packet);
	}

	public void disarmDevice(String opuUid, String passcode) {
		disarm(opuUid, passcode);
	}

	/** Asks for the OPU's arm state and sleep profiles; the reply is SLEEP_PROFILE. */
	public void refreshStatus(String opuUid) {
		Packet packet = create(ServiceCategory.DATA, "GET_SLEEP_PROFILE");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
		}
		send(packet);
	}

	public void fetchSleepProfile(String opuUid) {
		refreshStatus(opuUid);
	}

	/** Sends the profiles in the order SLEEP_PROFILE carries them: STATUS, ADSN, STATUS_CODE, UID. */
	public void saveSleepProfiles(String opuUid, List<SleepModeProfile> profiles) {
		Packet packet = create(ServiceCategory.CONFIG, "SAVE_SLEEP_PROFILE");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			for (SleepModeProfile profile : profiles) {
				packet.addKeyValue("STATUS", profile.getStatus());
				packet.addKeyValue("ADSN", profile.getAdsn());
				packet.addKeyValue("STATUS_CODE", profile.getStatusCode());
				packet.addKeyValue("UID", profile.getUid());
			}
		}
		send(packet);
	}

	public void setInactivePeriod(String period, String sensorUid, String opuUid) {
		Packet packet = create(ServiceCategory.CONFIG, "SET_INACTIVE_PERIOD");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("SENSOR_UID", sensorUid);
			packet.addKeyValue("PERIOD", period);
		}
		send(packet);
	}

	/**
	 * One page of an OPU's events: count events from page (1 is the newest page), for one device
	 * uid or "-1" for all. The reply is OPU_EVENT_LIST.
	 */
	public void send(int count, int page, String opuUid, String deviceUid) {
		Packet packet = create(ServiceCategory.STORAGE, "GET_OPU_EVENT_LIST");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("COUNT", String.valueOf(count));
			packet.addKeyValue("SECTION", String.valueOf(page));
			packet.addKeyValue("DEVICE_UID", deviceUid);
		}
		send(packet);
	}

	public void requestEventList(int count, int page, String opuUid, String deviceUid) {
		send(count, page, opuUid, deviceUid);
	}

	/**
	 * Events of an OPU between two times, for the given cameras and sensors (all when none), from
	 * row first (1 is the newest): the page of 30 that holds it.
	 */
	public void queryEvents(String opuUid, int first, String startTime, String endTime,
							List<String> ipcamUids, List<String> sensorUids) {
		Packet packet = create(ServiceCategory.STORAGE, "GET_OPU_EVENT_LIST");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("COUNT", String.valueOf(30));
			packet.addKeyValue("SECTION", String.valueOf((first - 1) / 30 + 1));
			packet.addKeyValue("STANDARD_STARTS", startTime);
			packet.addKeyValue("STANDARD_ENDS", endTime);
			if (ipcamUids != null) {
				for (String uid : ipcamUids) {
					packet.addKeyValue("DEVICE_UID", uid);
				}
			}
			if (sensorUids != null) {
				for (String uid : sensorUids) {
					packet.addKeyValue("SENSOR_UID", uid);
				}
			}
		}
		send(packet);
	}

	/** One request per OPU, with its selected event ids, or DEL_ALL "1" for all of them. */
	public void deleteEvents(Map<String, ArrayList<String>> eventsByOpu, boolean all) {
		for (Map.Entry<String, ArrayList<String>> entry : new HashMap<>(eventsByOpu).entrySet()) {
			Packet packet = create(ServiceCategory.STORAGE, "DEL_EVENT");
			if (packet != null) {
				packet.addKeyValue("OPU_UID", entry.getKey());
				packet.addKeyValue("DEL_ALL", all ? "1" : "0");
				if (!all && entry.getValue() != null) {
					for (String eventId : entry.getValue()) {
						packet.addKeyValue("EVENT_ID", eventId);
					}
				}
			}
			send(packet);
		}
	}

	/** Marks an event as read (DISMISSED_STATUS "1"); the reply is EVENT_DISMISS. */
	public void reportEvent(String opuUid, String eventId) {
		Packet packet = create(ServiceCategory.STORAGE, "EVENT_DISMISS");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("EVENT_ID", eventId);
		}
		send(packet);
	}

	public void refreshEvent(String opuUid, String eventId) {
		reportEvent(opuUid, eventId);
	}

	/** The cameras that took snapshots for an event (all when ipcamUids is null): SNAPSHOT_LIST. */
	public void requestSnapshotList(List<String> ipcamUids, String eventId) {
		Packet packet = create(ServiceCategory.STORAGE, "GET_SNAPSHOT_LIST");
		if (packet != null) {
			packet.addKeyValue("EVENT_ID", eventId);
			if (ipcamUids != null) {
				for (String uid : ipcamUids) {
					packet.addKeyValue("DUID", uid);
				}
			}
		}
		send(packet);
	}

	/** Snapshots index..index+count-1 of a camera for an event, in VIEW_SNAPSHOT_ACK chunks. */
	public void requestSnapshot(String eventId, String ipcamUid, int index, int count) {
		Packet packet = create(ServiceCategory.STORAGE, "VIEW_SNAPSHOT");
		if (packet != null) {
			packet.addKeyValue("EVENT_ID", eventId);
			packet.addKeyValue("DUID", ipcamUid);
			packet.addKeyValue("INDEX", String.valueOf(index));
			packet.addKeyValue("COUNT", String.valueOf(count));
		}
		send(packet);
	}

	public void requestEventImage(String ipcamUid, String eventId) {
		requestSnapshot(eventId, ipcamUid, 1, 1);
	}

	/** The OPU's event log; the reply is EXPORT_EVENT_LOG_ACK, in parts up to END "1". */
	public void requestEventLog(String opuUid) {
		Packet packet = create(ServiceCategory.STORAGE, "EXPORT_EVENT_LOG");
		if (packet != null) {
			packet.addKeyValue("OPU_UID", opuUid);
		}
		send(packet);
	}

	private void setSiren(String deviceUid, String value) {
		if (!FileUtils.hasText(deviceUid)) {
			return;
		}
		Packet packet = create(ServiceCategory.CONTROL, "SIREN_CONTROL");
		if (packet != null) {
			packet.addKeyValue("DEVICE_UID", deviceUid);
			packet.addKeyValue("VALUE", value);
		}
		send(packet);
	}

	public void turnOn(String sirenUid) {
		setSiren(sirenUid, "1");
	}

	public void turnOff(String sirenUid) {
		setSiren(sirenUid, "0");
	}

	/** Silences the siren of the OPU that raised an event. */
	public void stopSiren(String opuUid) {
		setSiren(opuUid, "0");
	}
}
