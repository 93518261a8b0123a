/*
 * Builds sensor and geofence requests as DATA packets of type PUSH_TO_ONE and sends them through
 * the shared MessageSender. Each method gets a packet from AppSession.createConnection. If none
 * comes back, the method throws NullPointerException itself, so the catch prints the stack trace
 * and nothing is sent. Otherwise it sets a group name and string fields. Arguments are passed
 * through without checks; only sendGeofence converts numbers to text.
 */
package app.control;

import android.util.Log;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import java.util.Locale;

public class SensorCommandSender {
	
	private static SensorCommandSender instance;

	private String logTag = SensorCommandSender.class.getName();

	/**
	 * Created lazily on the first call and shared afterwards.
	 */
	public static SensorCommandSender getInstance() {
        if (instance == null) {
            instance = new SensorCommandSender();
        }
		return instance;
	}


	public void setLrgInterval(String opuUid, String sensorUid, String interval) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
					CommandType.PUSH_TO_ONE);

			// Throwing here sends a missing packet into the catch below, so it is printed like any
			// other failure instead of returning silently.
			if (packet == null) {
				throw new NullPointerException();
			}
			packet.setGroupName("LRG_SET_INTERVAL");
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("SENSOR_UID", sensorUid);
			// interval is sent as the given text, with no range or format check.
			packet.addKeyValue("INTERVAL", interval);

			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, "send LRG_SET_INTERVAL --->" + sensorUid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void getLrgInterval(String opuUid, String sensorUid) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
					CommandType.PUSH_TO_ONE);

			if (packet == null) {
				// The same null-packet handling as setLrgInterval; each request in this class
				// repeats it.
				throw new NullPointerException();
			}

			packet.setGroupName("LRG_GET_INTERVAL");
			packet.addKeyValue("OPU_UID", opuUid);
			packet.addKeyValue("SENSOR_UID", sensorUid);

			MessageSender.getInstance().sendMessage(packet);
			Log.i(logTag, "send LRG_GET_INTERVAL --->" + sensorUid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void removeGeofence(String opuId,  String geofenceId) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
					CommandType.PUSH_TO_ONE);

			if (packet == null) {
				throw new NullPointerException();
			}

			packet.setGroupName("REMOVE_GEOFENCE");
			packet.addKeyValue("OPU_UID", opuId);
			// Only the OPU and the geofence id are sent, and the id should match the GEOFENCE_ID
			// that sendGeofence used.
			packet.addKeyValue("GEOFENCE_ID", geofenceId);

			MessageSender.getInstance().sendMessage(packet);
			// String.format with the default locale only shapes the log text; the packet fields
			// are unaffected.
			Log.i(logTag, String.format(Locale.getDefault(), "send REMOVE_GEOFENCE ---> opu id: %s / geofence id: %s",
                    opuId, geofenceId));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    public void requestLrgLocation(String opuUid, String sensorUid, String delay) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
                    CommandType.PUSH_TO_ONE);

            if (packet == null) {
                throw new NullPointerException();
            }

            packet.setGroupName("LRG_GET_LOCATION");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            // delay is forwarded as given text under DELAY.
            packet.addKeyValue("DELAY", delay);

            MessageSender.getInstance().sendMessage(packet);
            Log.i(logTag, "send LRG_GET_LOCATION --->" + sensorUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getGpsInterval(String opuUid, String sensorUid) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
                    CommandType.PUSH_TO_ONE);

            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName("GET_GPS_INTERVAL");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);
            Log.i(logTag, String.format(Locale.getDefault(), "send GET_GPS_INTERVAL to sensor %s", sensorUid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getSensorLocation(String sensorId) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
                    CommandType.PUSH_TO_ONE);

            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName("GET_SENSOR_LOCATION");
            // Only the sensor id is sent, with no OPU_UID, unlike the other sensor requests here.
            packet.addKeyValue("SENSOR_UID", sensorId);

            MessageSender.getInstance().sendMessage(packet);
            Log.i(logTag, "send GET_SENSOR_LOCATION --->" + sensorId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getGeofence(String opuId, String sensorId) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
                    CommandType.PUSH_TO_ONE);

            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName("GET_GEOFENCE");
            packet.addKeyValue("OPU_UID", opuId);
            packet.addKeyValue("SENSOR_UID", sensorId);

            MessageSender.getInstance().sendMessage(packet);
            Log.i(logTag, String.format(Locale.getDefault(), "send GET_GEOFENCE ---> opu id: %s / sensor id: %s",
                    opuId, sensorId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Every geofence value travels as text. The doubles and the int are converted inside, and the
     * rest are added as given.
     */
    public void sendGeofence(String opuId, String sensorId, String id, String name, String address,
                             double latitude, double longtitude, int radius, String eventType) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.DATA,
                    CommandType.PUSH_TO_ONE);

            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName("GEOFENCE");
            packet.addKeyValue("OPU_UID", opuId);
            packet.addKeyValue("SENSOR_UID", sensorId);
            packet.addKeyValue("GEOFENCE_ID", id);
            packet.addKeyValue("NAME", name);
            packet.addKeyValue("ADDRESS", address);

            // long coordinate texts are cut to 11 characters
            String longText = String.valueOf(longtitude);
            // Texts longer than 11 characters keep their first
            // 11, e.g. "37.5665351234" (13) becomes "37.56653512". Longitude is added before
            // latitude.
            packet.addKeyValue("LONG", longText.length() > 11 ? longText.substring(0, 11) : longText);

            // Latitude is cut the same way as longitude. For example, -33.868820099 becomes
            // "-33.868820099" (13 characters) and is sent as "-33.8688200", while a shorter text
            // such as "48.85" passes unchanged. The value is truncated, never rounded.
            String latText = String.valueOf(latitude);
            packet.addKeyValue("LAT", latText.length() > 11 ? latText.substring(0, 11) : latText);
            // radius is sent as its decimal text, for example 250 becomes "250"; no unit or bound
            // is applied here.
            packet.addKeyValue("RADIUS", String.valueOf(radius));
            packet.addKeyValue("EVENT_TYPE", eventType);

            MessageSender.getInstance().sendMessage(packet);
            // The log prints every field of the packet, including name and address.
            Log.i(logTag, "send GEOFENCE ---> " + packet.getKeyValues().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
