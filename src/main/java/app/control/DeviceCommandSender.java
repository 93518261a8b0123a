/*
 * Builds command packets for devices and hands them to MessageSender, one public method per
 * command group. Each method gets a Packet from AppSession.createConnection using a service
 * category and command type, sets the group name, adds string key-value pairs, sends it, then
 * usually logs. Shared state is the lazily created singleton and its log tag. Some methods also
 * read the session's current username or use the DeviceManager camera cache. Most methods catch
 * every exception and only print it, so callers never learn a send failed; a few have no try block
 * and let exceptions reach the caller.
 */
package app.control;

import android.text.TextUtils;
import android.util.Log;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.MotionSettings;
import com.ralvovo.model.NetworkDiagnostics;
import com.ralvovo.model.ScheduleElement;
import com.ralvovo.model.SmartPlugSchedule;
import com.ralvovo.model.Device;
import com.ralvovo.utils.UrlUtils;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;

import app.proto.packet.Packet;

import util.log.Logger;

/**
 * Centralized sender for application-to-device commands.
 */
public class DeviceCommandSender {
    /**
     * Singleton reference filled lazily by getInstance. It is public and not final, so any code
     * can read or overwrite it directly.
     */
    public static DeviceCommandSender instance;

    /**
     * Tag for the Log.d calls only, taken from the simple class name. Output through Logger.log
     * and UrlUtils.logPacket does not use it.
     */
    private String tag = DeviceCommandSender.class.getSimpleName();

    /**
     * Shared rejection path for methods that check their input. It writes one Logger line that
     * names the command group passed in; every caller returns right after it, so no packet is
     * created.
     */
    private static void warnInvalidArgument( String arg) {
        Logger.log("%s argument is invalid, ignored.", arg);
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards. The null
     * check and assignment are not synchronized.
     */
    public static DeviceCommandSender getInstance() {
        if (instance == null)
            instance = new DeviceCommandSender();
        return instance;
    }

    /**
     * Sends LINK_SKYMEWORK_ACCOUNT with dirUid under the OPU_UID key. TextUtils.isEmpty is true
     * for null and for a zero-length string, so both are rejected through warnInvalidArgument
     * before any packet is created.
     */
    public void linkSkymeworkAccount( String dirUid) {
        if (TextUtils.isEmpty(dirUid)) {
            warnInvalidArgument("LINK_SKYMEWORK_ACCOUNT");
            return;
        }

        // Anything thrown from here on, whether by packet creation, sending or logging, ends in
        // the catch below, which only prints the stack trace.
        try {
            // Most methods in this class pass the constant 1 as the first argument. Only the
            // category and command type change per command; here they are CONFIG and PUSH_TO_ONE.
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE);
            // A null packet is turned into a NullPointerException so the catch block handles it
            // like any other failure and nothing is sent. Every method repeats this pattern.
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("LINK_SKYMEWORK_ACCOUNT");
            packet.addKeyValue("OPU_UID", dirUid);

            MessageSender.getInstance().sendMessage(packet);

            // UrlUtils.logPacket runs after sendMessage returns, so a packet is logged only if the
            // send did not throw.
            UrlUtils.logPacket(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues REQUEST_UPGRADE_IPD_LIST through the CONTROL category with PUSH_TO_QUEUE. The type
     * string is not checked, so null or empty is put into the packet as given.
     */
    public void requestUpgradeIpdList( String type) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONTROL, CommandType.PUSH_TO_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("REQUEST_UPGRADE_IPD_LIST");
            packet.addKeyValue("TYPE", type);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send REQUEST_UPGRADE_IPD_LIST type:" + type);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends GPS_CALIBRATION for one sensor over DATA with PUSH_TO_ONE. The log line comes before
     * the send, so it appears even when sendMessage then throws. cancelGpsCalibration builds the
     * same packet under another group name.
     */
    public void startGpsCalibration( String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GPS_CALIBRATION");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            Log.d(tag, String.format("send GPS_CALIBRATION --> sensor [%s]", sensorUid));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends STOP_BACKUP under the STORAGE category, the same category startBackup uses, with the
     * opu uid as its only key.
     */
    public void stopBackup( String opuUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("STOP_BACKUP");
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "sendStopBackup " + opuUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of startGpsCalibration with the CANCEL_GPS_CALIBRATION group. It uses the same
     * category, command type and SENSOR_UID key, so the receiver tells the two apart only by group
     * name.
     */
    public void cancelGpsCalibration( String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("CANCEL_GPS_CALIBRATION");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            Log.d(tag, String.format("send CANCEL_GPS_CALIBRATION --> sensor [%s]", sensorUid));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends SWITCH_CAMERA with PUSH_TO_ONE_IMMED. There is no try block, so the
     * NullPointerException for a missing packet and any exception from sendMessage reach the
     * caller.
     */
    public void switchCamera( String agentUid) {
        final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
        if (packet == null)
            throw new NullPointerException();

        packet.setGroupName("SWITCH_CAMERA");
        packet.addKeyValue("AGENT_UID", agentUid);

        MessageSender.getInstance().sendMessage(packet);
        Log.d(tag, String.format("SWITCH_CAMERA agentUid:%s", agentUid));
    }

    /**
     * Same shape as switchCamera: TOGGLE_FLASH_LIGHT with the agent uid and no exception handling,
     * so failures reach the caller.
     */
    public void toggleFlashLight( String agentUid) {
        final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
        if (packet == null)
            throw new NullPointerException();

        packet.setGroupName("TOGGLE_FLASH_LIGHT");
        packet.addKeyValue("AGENT_UID", agentUid);

        MessageSender.getInstance().sendMessage(packet);
        Log.d(tag, String.format("TOGGLE_FLASH_LIGHT agentUid:%s", agentUid));
    }

    /**
     * Counterpart of linkSkymeworkAccount. It uses the same CONFIG/PUSH_TO_ONE pair and OPU_UID
     * key and rejects null or empty dirUid the same way.
     */
    public void unlinkSkymework( String dirUid) {
        if (TextUtils.isEmpty(dirUid)) {
            warnInvalidArgument("UNLINK_SKYMEWORK");
            return;
        }

        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("UNLINK_SKYMEWORK");
            packet.addKeyValue("OPU_UID", dirUid);

            MessageSender.getInstance().sendMessage(packet);

            UrlUtils.logPacket(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for VIDEO_CONFIG_INFO with GET_FROM_QUEUE instead of a push type. INDEX is fixed at
     * "1", the same value setVideoConfig, getAudioConfigInfo, setMotionConfig and setImageParam
     * send.
     */
    public void getVideoConfigInfo( String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.GET_FROM_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("VIDEO_CONFIG_INFO");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("INDEX", "1");

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send VideoConfigInfo " + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends SET_MOTION_CONFIG with every field filled. Each value comes from settings when that
     * getter returns non-null and otherwise falls back to cached camera data or a constant. The
     * result is always a full set of four settings, even if the caller changed only one.
     */
    public void setMotionConfig( final String agentUid, final MotionSettings settings) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();
            // The cached camera is looked up before any field is read. If no camera matches
            // agentUid, info is null and the next line throws NullPointerException; the catch
            // absorbs it and nothing is sent.
            IpcamInfo info = DeviceManager.getInstance().findIpcamByUid(agentUid);
            String sensitivity = String.valueOf(info.getPirSensitivity());
            // Example: getMotion() returns "3", so SENSITIVITY is "3". If it returns null and the
            // cached PIR sensitivity is 5, SENSITIVITY is "5".
            if (settings.getMotion() != null) sensitivity = settings.getMotion();

            String humanDetection = info.getFirmwareVersion();
            if (settings.getHumanDetection() != null) humanDetection = settings.getHumanDetection();

            // Impact sensitivity has no cached fallback, so it is "0" unless settings supplies a
            // value.
            String impactSensitive = "0";
            if (settings.getImpactSensitivity() != null) impactSensitive = settings.getImpactSensitivity();

            // Motion area falls back to the cached selected index, turned into a string, when
            // settings gives none.
            String selectedIndex = String.valueOf(info.getSelectedIndex());
            if (settings.getMotionArea() != null) selectedIndex = settings.getMotionArea();

            packet.setGroupName("SET_MOTION_CONFIG");
            // USER_UID is read from the session manager when the packet is built, so it reflects
            // whoever is signed in at that moment.
            packet.addKeyValue("USER_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("INDEX", "1");
            packet.addKeyValue("SENSITIVITY", sensitivity);
            packet.addKeyValue("HUMAN_DETECT", humanDetection);
            packet.addKeyValue("IMPACT_SENSITIVITY", impactSensitive);
            packet.addKeyValue("MOTION_AREA", selectedIndex);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send SET_MOTION_CONFIG " + agentUid + " " + settings.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests IPDLIST under INFO with GET_PUBLISHERS, the only method here that uses that command
     * type. The current username goes in as CLIENT_UID.
     */
    public void getIpdList() {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.INFO, CommandType.GET_PUBLISHERS);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("IPDLIST");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "GetIpdList --->");
            // NetworkDiagnostics is told the list request started only after sendMessage returned
            // normally. If creation or sending throws, this call is skipped.
            NetworkDiagnostics.getInstance().startIpdList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acknowledgement that carries only the group name IPD_UPGRADE_REPORT_ACK and no keys.
     */
    public void sendIpdUpgradeReportAck() {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("IPD_UPGRADE_REPORT_ACK");

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues RENAME_DEVICE under MANAGEMENT with PUSH_TO_QUEUE. The parameters arrive as name,
     * tid, deviceUid but are written as DUID, TID, NAME, so callers must keep the argument order
     * straight.
     */
    public void renameDevice( final String name, final String tid, final String deviceUid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("RENAME_DEVICE");
            packet.addKeyValue("DUID", deviceUid);
            packet.addKeyValue("TID", tid);
            packet.addKeyValue("NAME", name);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send Rename Device --->" + deviceUid + " " + name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one sensor's configuration with OPU_UID and SENSOR_UID over DATA/PUSH_TO_ONE_IMMED.
     * setSensorConfig adds ENABLE_CODE to the same pair of keys.
     */
    public void getSensorConfig( final String opuUid, final String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SENSOR_CONFIG");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send GetSensorConfig --> " + sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the enable code for one sensor. enableCode is passed through as given, with no range
     * or format check.
     */
    public void setSensorConfig( final String opuUid, final String sensorUid, final String enableCode) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_SENSOR_CONFIG");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("ENABLE_CODE", enableCode);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send SET_SENSOR_CONFIG " + sensorUid + " enableCode=" + enableCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries GET_RECORD_STATUS under MANAGEMENT. setRecordStatus writes the matching values with
     * the same category and command type.
     */
    public void getRecordStatus( final String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_RECORD_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);
            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send get Continuous recording :agentUid =" + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends GET_DEVICE_CONFIG under MANAGEMENT. setOstSize sends SET_DEVICE_CONFIG under CONFIG,
     * so the read and the write use different categories.
     */
    public void getDeviceConfig( final String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_DEVICE_CONFIG");
            packet.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send GET_DEVICE_CONFIG " + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds exactly the same GET_CTRL_SCHEDULE packet as getCtrlSchedule, with the same category,
     * type and keys. Only the log line differs, because this one also includes the sensor uid.
     */
    public void getSensorCtrlSchedule( String opuUid, String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_CTRL_SCHEDULE");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send query GET_CTRL_SCHEDULE:" + opuUid + ", sensor:" + sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the bridge list for an opu. The log line runs before packet creation, so it is
     * written even when creation fails.
     */
    public void getHueBridgeList( String opuUid) {
        try {
            Log.d(tag, "sendGetHueList opuUid: " + opuUid);
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_HUE_BRIDGE_LIST");
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads GET_VIEWABLE_STATUS for one camera. setViewableStatus writes the counterpart under the
     * group VIEWABLE_STATUS, without the GET_ prefix.
     */
    public void getViewableStatus( String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_VIEWABLE_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send get turn off live Streaming :agentUid =" + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues REMOVE_DEVICE with the same DUID and TID keys renameDevice uses. The log prints the
     * whole packet through its toString.
     */
    public void removeDevice( final String deviceUid, final String tid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("REMOVE_DEVICE");
            packet.addKeyValue("DUID", deviceUid);
            packet.addKeyValue("TID", tid);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send Remove Device --->" + packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for GET_LOCK_CONFIG under CONFIG with PUSH_TO_ONE_IMMED. The other lock queries
     * (getLockLog, getLockCode, getLockCodeList) use DATA or MANAGEMENT.
     */
    public void getLockConfig( final String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_LOCK_CONFIG");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send GET_LOCK_LOG  sensorId: " + sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends IPD_SYSTEM_ACT to restart a device. The type string decides both the connection target
     * and which uid key is written.
     */
    public void restartDevice( String opuUid, String type) {
        try {
            final Packet packet;
            // Example: type "3" with opuUid "12345" uses target 1 and SENSOR_UID=12345. Type "1"
            // uses target 12345L and AGENT_UID=12345. A non-numeric opuUid with a type other than
            // "3" throws NumberFormatException; the catch absorbs it and nothing is sent. A null
            // type throws here too.
            if (type.equals("3"))
                packet = AppSession.createConnection(1,
                        ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);
            else
                packet = AppSession.createConnection(Long.parseLong(opuUid),
                        ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("IPD_SYSTEM_ACT");
            // REBOOT is always "0"; the caller cannot change it.
            packet.addKeyValue("REBOOT", "0");
            if (type.equals("3"))
                packet.addKeyValue("SENSOR_UID", opuUid);
            else
                packet.addKeyValue("AGENT_UID", opuUid);
            // TYPE is not the raw argument. It is whatever UrlUtils.convertIndex returns for it.
            packet.addKeyValue("TYPE", UrlUtils.convertIndex(type));

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send Restart Device --->" + packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the arm delay. The parameter is named agentUid but goes under the OPU_UID key, as in
     * getArmConfig.
     */
    public void setArmConfig(String agentUid, String delay) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("ARM_CONFIG");
            packet.addKeyValue("OPU_UID", agentUid);
            packet.addKeyValue("DELAY", delay);
            Log.d(tag, String.format("set arm config: %s - %s", agentUid, delay));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one device setting, OST_SIZE, under the SET_DEVICE_CONFIG group, tagged with the
     * current username.
     */
    public void setOstSize( final String agentUid, final String ostSize) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_DEVICE_CONFIG");
            packet.addKeyValue("USER_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("OST_SIZE", ostSize);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send SET_DEVICE_CONFIG " + agentUid + " update ost size=" + ostSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the viewable flag. enable is passed as a string and not validated.
     */
    public void setViewableStatus( String agentUid, String enable) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("VIEWABLE_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("ENABLE", enable);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send set turn off live Streaming :agentUid =" + agentUid+",enable="+enable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads GET_PUBLIC_STATUS over DATA with PUSH_TO_ONE. setPublicStatus writes the group
     * PUBLIC_STATUS with the same pair.
     */
    public void getPublicStatus( String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_PUBLIC_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "sendGetPublicStatus :agentUid =" + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads how many days are kept for an opu. setSaveDays sends the matching write with a DAYS
     * key.
     */
    public void getSaveDays( String opuUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SAVE_DAYS");
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send get save day =" + opuUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries the siren delay for one opu. setSirenDelay sends the four matching fields taken from
     * a Device.
     */
    public void getSirenDelay( final String opuUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SIREN_DELAY");
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send get siren "+opuUid+" --->");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same SENSOR_ALERT_SETTING group as setSensorSirenOn but adds only TIME_REMINDER, so
     * each call carries one setting.
     */
    public void setSensorTimeReminder( String sensorUid, String timeReminder) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SENSOR_ALERT_SETTING");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("TIME_REMINDER", timeReminder);

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send SENSOR_ALERT_SETTING: %s", packet.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends SET_TIME_ZONE under INFO. The parameter is named opuUid but is written under
     * AGENT_UID, and the timezone string is passed unchanged.
     */
    public void setTimeZone( String opuUid, String timezone) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.INFO, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();
            packet.setGroupName("SET_TIME_ZONE");
            packet.addKeyValue("AGENT_UID", opuUid);
            packet.addKeyValue("TIMEZONE", timezone);
            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send set time zone opu=" + opuUid + " timezone=" + timezone);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the mobile-data video streaming mode under CONTROL. get3gStatus reads back using the
     * same category and command type.
     */
    public void set3gModeSetting( final String agentUid, final String videoStreaming) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("3G_MODE_SETTING");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("VIDEO_STREAMING", videoStreaming);
            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "-----------   send 3G_MODE_SETTING opu="+agentUid+
                    " video streaming="+videoStreaming);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like getVideoConfigInfo, but the caller supplies INDEX instead of the fixed "1".
     */
    public void getVideoAbilityInfo( final String agentUid, final String index) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.GET_FROM_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("VIDEO_ABILITY_INFO");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("INDEX", index);
            Log.d(tag, "send VIDEO_ABILITY_INFO =" + agentUid);
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes a backup token and account to the STORAGE service, not addressed to any particular
     * opu.
     */
    public void updateDropboxBackupToken( String token, String account) {
        // The debug line is written only when AppSession.isDeviceConnected() returns false; when
        // it returns true nothing is logged.
        if (!AppSession.isDeviceConnected()) {
            // The token itself is a secret and is not logged
            Log.d(tag, "updateDropboxBackupToken, acc: "+account);
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("BACKUP_TOKEN");
            // TYPE and OPU_UID are fixed at "0" here, while getBackupToken takes both from its
            // caller.
            packet.addKeyValue("TYPE", "0");
            packet.addKeyValue("TOKEN", token);
            packet.addKeyValue("ACCOUNT", account);
            packet.addKeyValue("OPU_UID", "0");

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same packet as getSensorCtrlSchedule; its log line shows only the opu uid.
     */
    public void getCtrlSchedule( String opuUid, String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_CTRL_SCHEDULE");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send query GET_CTRL_SCHEDULE:" + opuUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a backup token for one of five accepted type codes. Null or empty types are
     * rejected first through warnEmptyArgument.
     */
    public void getBackupToken(String type, String opuUid) {
        if (type == null || type.isEmpty()) {
            warnEmptyArgument();
            return;
        }

        int t;
        // The switch only checks that type is one of the exact strings "0" to "4". Anything else,
        // such as "5", "02" or " 1", maps to -1.
        switch (type) {
            case "0":
                t = 0;
                break;
            case "1":
                t = 1;
                break;
            case "2":
                t = 2;
                break;
            case "3":
                t = 3;
                break;
            case "4":
                t = 4;
                break;
            default:
                t = -1;
                break;
        }
        // Only mapped values send a packet. For -1 the else branch logs a type error and returns
        // without contacting AppSession.
        if (t == 0 || t == 1 || t == 2 ||
                t == 3 || t == 4) {
            try {
                Log.d(tag, "sendGetBackupToken by "+opuUid);

                final Packet packet = AppSession.createConnection(1,ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE);
                if (packet == null)
                    throw new NullPointerException();

                packet.setGroupName("GET_BACKUP_TOKEN");
                // The original string is sent as TYPE, not the mapped int; t is used only for the
                // check above.
                packet.addKeyValue("TYPE", type);
                packet.addKeyValue("OPU_UID", opuUid);

                MessageSender.getInstance().sendMessage(packet);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.d(tag, "GetBackupToken type error");
        }
    }

    /**
     * Reads the alert settings that setSensorTimeReminder and setSensorSirenOn write. It logs the
     * whole packet through Logger.
     */
    public void getSensorAlertSetting( String opuUid, String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SENSOR_ALERT_SETTING");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send GET_SENSOR_ALERT_SETTING: %s", packet.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries SENSORDATAPARAM with GET_FROM_QUEUE_ACK and a fixed MESSAGEID of "0".
     * getSensorDataParam uses the same group without MESSAGEID and with an optional QUERY_TYPE.
     */
    public void querySensorDataParam( String agentUid, String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.GET_FROM_QUEUE_ACK);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SENSORDATAPARAM");
            packet.addKeyValue("MESSAGEID", "0");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send query SENSORDATAPARAM:%s", sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts device inclusion on an opu and passes the caller's encryption flag through. There is
     * no try block, so a null packet or a failing send throws to the caller.
     */
    public void includeZwave( String opuUid, String aesEncrypt) {
        final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
        if (packet == null)
            throw new NullPointerException();

        packet.setGroupName("INCLUDE_ZWAVE");
        packet.addKeyValue("OPU_UID", opuUid);
        // The current username is read twice, once here and once for the log, so a change in
        // between would make them differ.
        packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
        packet.addKeyValue("AES_ENCRYPT", aesEncrypt);

        MessageSender.getInstance().sendMessage(packet);
        Log.d(tag, String.format("send include zwave sensor %s/%s %s", opuUid,
                OGApplication.getInstance().getSessionManager().currentUsername, aesEncrypt));
    }

    /**
     * Sends REMOVE_BACKUP_TOKEN under MANAGEMENT, although the token requests above use STORAGE.
     */
    public void integrationSignout( final String type, String opuUid) {
        try {
            Log.d(tag, "sendIntegrationSignout type: " + type);

            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            // Reassigns the parameter so OPU_UID is always present: null or empty becomes "0".
            // This happens after packet creation, so a null packet still fails first.
            if (opuUid == null || opuUid.isEmpty()) opuUid = "0";

            packet.setGroupName("REMOVE_BACKUP_TOKEN");
            packet.addKeyValue("TYPE", type);
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes one bridge, identified by its MAC, from an opu and includes the current username as
     * CLIENT_UID.
     */
    public void removeHueBridge( final String opuUid, final String bridge_mac) {
        try {
            Log.d(tag, "sendRemoveHue opuUid: " + opuUid);
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("REMOVE_HUE_BRIDGE");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("BRIDGE_MAC", bridge_mac);

            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes PUBLIC_STATUS with the caller's status string unchanged.
     */
    public void setPublicStatus( String agentUid, String status) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("PUBLIC_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("STATUS", status);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "sendSetPublicStatus :agentUid =" + agentUid + " status:" + status);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes DAYS for an opu. The count is a string and is not range-checked.
     */
    public void setSaveDays( String opuUid, String days) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_SAVE_DAYS");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("DAYS", days);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send set save day =" + opuUid + ",days--->" + days);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both sensorUid and setting must be non-empty. If either is null or empty, the call logs and
     * returns before any packet is created.
     */
    public void setSkymeworkSensorSetting( final String sensorUid, final String setting) {
        if (TextUtils.isEmpty(sensorUid) || TextUtils.isEmpty(setting)) {
            warnInvalidArgument("SET_SKYMEWORK_SENSOR_SETTING");
            return;
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_SKYMEWORK_SENSOR_SETTING");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("SETTING", setting);

            MessageSender.getInstance().sendMessage(packet);

            UrlUtils.logPacket(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends image orientation, mode and IR values as given, with INDEX fixed at "1" and USER_UID
     * from the session. No value is validated.
     */
    public void setImageParam( final String agentUid, final String vertical, final String horizontal,
                               final String imageMode, final String ir) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_IMAGE_PARAM");
            packet.addKeyValue("USER_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("INDEX", "1");
            packet.addKeyValue("VERTICAL", vertical);
            packet.addKeyValue("HORIZONTAL", horizontal);
            packet.addKeyValue("IMAGE_MODE", imageMode);
            packet.addKeyValue("IR", ir);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send SET_IMAGE_PARAM " + packet.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the heart-rate bounds that setBedSensorSetting writes. It logs before sending.
     */
    public void getBedSensorSetting( final String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_BED_SENSOR_SETTING");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            Log.d(tag, String.format("send GET_BED_SENSOR_SETTING --> sensor [%s]", sensorUid));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the energy log for one sensor. Unlike most methods here it logs nothing.
     */
    public void getEnergyLog( final String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_ENERGY_LOG");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries storage status under the group name GET_DISK_INFO. The log line runs before packet
     * creation.
     */
    public void getLocalStorageStatus( final String agentUid) {
        try {
            Log.d(tag, "sendGetLocalStorageStatus agentid: " + agentUid);
            final Packet packet = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_DISK_INFO");
            packet.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests an opu's settings. Null or empty opuUid is rejected through warnEmptyArgument,
     * which logs no group name.
     */
    public void getOpuSetting(String opuUid) {
        if (opuUid == null || opuUid.isEmpty()) {
            warnEmptyArgument();
            return;
        }

        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_OPU_SETTING");
            packet.addKeyValue("OPU_UID", opuUid);

            Log.d(tag, String.format("send get opu settings --> opu [%s]", opuUid));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the pill-taken status for an opu over DATA/PUSH_TO_ONE.
     */
    public void getPillTakenStatus( final String opuUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_PILLTAKEN_STATUS");
            packet.addKeyValue("OPU_UID", opuUid);
            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send query GET_PILLTAKEN_STATUS:" + opuUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries link status with opuId under OPU_UID. Empty or null input is rejected as in the link
     * and unlink methods.
     */
    public void getSkymeworkLinkStatus( final String opuId) {
        if (TextUtils.isEmpty(opuId)) {
            warnInvalidArgument("GET_SKYMEWORK_LINK_STATUS");
            return;
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SKYMEWORK_LINK_STATUS");
            packet.addKeyValue("OPU_UID", opuId);

            MessageSender.getInstance().sendMessage(packet);

            UrlUtils.logPacket(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the setting that setSkymeworkSensorSetting writes, with the same
     * MANAGEMENT/PUSH_TO_ONE pair and the same empty check.
     */
    public void getSkymeworkSensorSetting( final String sensorUid) {
        if (TextUtils.isEmpty(sensorUid)) {
            warnInvalidArgument("GET_SKYMEWORK_SENSOR_SETTING");
            return;
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SKYMEWORK_SENSOR_SETTING");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            UrlUtils.logPacket(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the linkage that setCtrlLinkage writes and sends only SENSOR_UID.
     */
    public void getCtrlLinkage( String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_CTRL_LINKAGE");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send query GET_CTRL_LINKAGE:%s", sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests aliases of one type for the current username. updateDeviceAlias writes them with
     * the same category and command type.
     */
    public void getDeviceAlias( String aliasType) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_DEVICE_ALIAS");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("ALIAS_TYPE", aliasType);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues UPGRADABLE_IPD_LIST with no keys, under the same CONTROL/PUSH_TO_QUEUE pair as
     * requestUpgradeIpdList.
     */
    public void getUpgradableIpdList() {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONTROL, CommandType.PUSH_TO_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("UPGRADABLE_IPD_LIST");

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send UPGRADABLE_IPD_LIST");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads GET_SENSORDATACTRL for one sensor under one opu and logs through Logger.
     */
    public void getSensorDataCtrl( String opuUid, String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_SENSORDATACTRL");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send GetSensorDataCtrl %s", sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads whether the opu's SSID is hidden. setOpuSsidSetting writes the HIDE flag with the same
     * category and command type.
     */
    public void getOpuSsidSetting(String opuUid) {
        if (TextUtils.isEmpty(opuUid)) {
            warnInvalidArgument("GET_OPU_SSID_SETTING");
            return;
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_OPU_SSID_SETTING");
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);

            UrlUtils.logPacket(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the arm config. Like setArmConfig, it puts agentUid under the OPU_UID key.
     */
    public void getArmConfig(String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_ARM_CONFIG");
            packet.addKeyValue("OPU_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag,"get arm config: " + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the WDR level with MANAGEMENT/PUSH_TO_ONE. setWdrLevel writes the matching LEVEL.
     */
    public void getWdrLevel(final String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_WDR_LEVEL");
            packet.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send GET_WDR_LEVEL:" + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests the lock log over DATA/PUSH_TO_ONE_IMMED, keyed by sensor uid only.
     */
    public void getLockLog( final String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_LOCK_LOG");
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send GET_LOCK_LOG  sensorId: " + sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queries mobile-data status under CONTROL with PUSH_TO_ONE_IMMED.
     */
    public void get3gStatus( final String agentUid) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_3G_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);
            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send GET_3G_STATUS " + agentUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes heart-rate bounds as strings. Nothing checks that lowerBound is below upperBound or
     * that either is numeric.
     */
    public void setBedSensorSetting( final String sensorUid, final String lowerBound, final String upperBound) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("BED_SENSOR_SETTING");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("HEART_RATE_LOWER_BOUND", lowerBound);
            packet.addKeyValue("HEART_RATE_UPPER_BOUND", upperBound);

            Log.d(tag, String.format("send BED_SENSOR_SETTING --> sensor[%s]/%s/%s",
                    sensorUid, lowerBound, upperBound));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The only method here that uses the ACTIVATION command type. It sends TYPE, DEVICE_UID and
     * NAME unchanged.
     */
    public void setVirtualOpuName( final String type, final String uid, final String name) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.ACTIVATION);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_VIRTUAL_OPU_NAME");
            packet.addKeyValue("TYPE", type);
            packet.addKeyValue("DEVICE_UID", uid);
            packet.addKeyValue("NAME", name);

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("SET_VIRTUAL_OPU_NAME -> %s", packet.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one CTRL_LINKAGE rule. Most keys are fixed constants; the caller supplies only the
     * sensor, repeat pattern, enable flag, start delay and an optional index.
     */
    public void setCtrlLinkage(String sensorUid, String repeatPattern, String enable, String startAfter, String index) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("CTRL_LINKAGE");
            packet.addKeyValue("REPEAT_PATTERN", repeatPattern);
            packet.addKeyValue("ENABLE", enable);

            // The THIS_* keys are constants, so only the THAT_* side names the caller's sensor.
            packet.addKeyValue("THIS_UID", "0");
            packet.addKeyValue("THIS_TYPE", "3");
            packet.addKeyValue("VALUENAME", "EVENT");
            packet.addKeyValue("VALUESTATE", "1");

            packet.addKeyValue("THAT_UID", sensorUid);
            packet.addKeyValue("THAT_TYPE", "3");
            // INDEX is left out entirely when index is null or empty, rather than sent blank.
            if (index != null && !index.isEmpty())
                packet.addKeyValue("INDEX", index);

            // The control pair and the after-control pair are fixed strings; only START_AFTER
            // comes from the caller, passed through unchanged.
            packet.addKeyValue("CTRLTYPE", "SWITCH");
            packet.addKeyValue("CTRLVALUE", "255");

            packet.addKeyValue("START_AFTER", startAfter);
            packet.addKeyValue("AFTER_CTRLTYPE", "SWITCH");
            packet.addKeyValue("AFTER_CTRLVALUE", "0");

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send CTRL_LINKAGE: sensorId:" + sensorUid + " repeat:" + repeatPattern
                    + " status:" + enable + " after:" + startAfter + " index:" + index);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * isEmpty is called directly, so a null deviceUid throws NullPointerException here, outside
     * the try, and reaches the caller. An empty string is logged and ignored.
     */
    public void getCloudRecordStatus( final String deviceUid) {
        if (deviceUid.isEmpty()) {
            Logger.log( "argument is invalid, ignored.");
            return;
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_CLOUD_RECORD_STATUS");
            packet.addKeyValue("DEVICE_UID", deviceUid);

            // This method logs before sending, so the packet shows in the log even when
            // sendMessage throws.
            Logger.log("GET_CLOUD_RECORD_STATUS --> %s", packet.toString());
            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports one BLE device to an opu with TYPE fixed at "0". There is no try block, so failures
     * reach the caller.
     */
    public void reportBleDevice( final String opuUid, final String uuid, final String reserved) {
        final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
        if (packet == null)
            throw new NullPointerException();

        packet.setGroupName("REPORT_BLE_DEVICE");
        packet.addKeyValue("OPU_UID", opuUid);
        packet.addKeyValue("UUID", uuid);
        packet.addKeyValue("TYPE", "0");

        MessageSender.getInstance().sendMessage(packet);
        Log.d(tag, String.format("REPORT_BLE_DEVICE device: %s", uuid));
    }

    /**
     * Sends the sound-detection sensitivity. The int is turned into a string with String.valueOf
     * and no range check, so -1 is sent as "-1".
     */
    public void setSoundDetection( final String agentUid, int sensitivity) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SOUND_DETECTION");
            packet.addKeyValue("USER_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("SENSITIVITY", String.valueOf(sensitivity));

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send SOUND_DETECTION " + agentUid + " sen=" + sensitivity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acknowledges a battery reminder for one sensor on one opu, under MANAGEMENT with
     * PUSH_TO_ONE_IMMED.
     */
    public void sendBatteryReminderAck( final String opuUid, final String sensorUid) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("BATTERY_REMINDER_ACK");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send buttery remind ack opu=" + opuUid + " adsn=" + sensorUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists lock codes for a sensor. The log line runs before packet creation.
     */
    public void getLockCodeList( final String sensorUid, final String type) {
        try {
            Log.d(tag, "sendGetLockCodeList type: " + type + " sensorid: " + sensorUid);

            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_LOCK_CODE_LIST");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            // TYPE is added only when type is non-null; an empty string is still sent.
            if (type != null)
                packet.addKeyValue("TYPE", type);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes no group name, so its log line only says an argument was invalid.
     */
    private static void warnEmptyArgument() {
        warnInvalidArgument("");
    }

    /**
     * Delegates to sendConfirmActivationAck, so both names send the same packet.
     */
    public void confirmActivationAck() {
        sendConfirmActivationAck();
    }

    /**
     * Sends CONFIRM_ACTIVATION_ACK with no keys under MANAGEMENT with PUSH_TO_ONE_IMMED.
     */
    public void sendConfirmActivationAck() {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("CONFIRM_ACTIVATION_ACK");

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send confirm_activation_ack");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the siren delay settings of the given opu.
     */
    public void setSirenDelay( final Device opu) {
        // A null device is rejected before any field is read. A non-null device with null fields
        // still sends, and those fields go in as null.
        if (opu == null) {
            warnEmptyArgument();
            return;
        }

        // The opu uid is taken from getAddress, and all four values are read before the packet
        // exists.
        final String opuUid = opu.getAddress();
        final String seconds = opu.getSirenSeconds();
        final String includeEmergency = opu.getIncludeEmergency();
        final String duration = opu.getSirenDuration();

        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_SIREN_DELAY");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SECONDS", seconds);
            packet.addKeyValue("INCLUDE_EMERGENCY", includeEmergency);
            packet.addKeyValue("DURATION", duration);

            MessageSender.getInstance().sendMessage(packet);

            final String message = String.format(
                    "send set siren opu: %s, seconds: %s, include emergency: %s, duration: %s --->",
                    opuUid, seconds, includeEmergency, duration);
            Log.d(tag, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets video size and optional low quality. This is one of two methods here, with
     * restartDevice, that address the connection by the parsed uid instead of 1.
     */
    public void setVideoConfig( final String agentUid, final String size, final boolean lowQuality) {
        try {
            // A non-numeric agentUid throws NumberFormatException here; the catch absorbs it, so
            // no packet is sent and the cache is not touched.
            final Packet packet = AppSession.createConnection(Long.parseLong(agentUid),
                    ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("VIDEO_CONFIG_SET");
            packet.addKeyValue("INDEX", "1");
            packet.addKeyValue("SIZE", size);
            // QUALITY appears only for low quality; otherwise the key is left out rather than sent
            // with another value.
            if (lowQuality)
                packet.addKeyValue("QUALITY", "1");

            Log.d(tag, "send VIDEO_CONFIG_SET =" + agentUid + " sizeStr=" + size + " is low quality: " + lowQuality);
            MessageSender.getInstance().sendMessage(packet);

            // The cached camera's video size is updated right after sendMessage returns, without
            // waiting for any reply. If sending throws, the cache keeps its old value.
            IpcamInfo info = DeviceManager.getInstance().findIpcamByUid(agentUid);
            if (info != null)
                info.setVideoSize(size);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the siren flag for one sensor: true becomes "1" and false becomes "0". It uses the same
     * group as setSensorTimeReminder.
     */
    public void setSensorSirenOn( String sensorUid, boolean sirenOn) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SENSOR_ALERT_SETTING");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("SIREN_ON", (sirenOn ? "1" : "0"));

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send SENSOR_ALERT_SETTING:%s", packet.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests AUDIO_CONFIG_INFO for one direction with INDEX fixed at "1", using GET_FROM_QUEUE
     * like getVideoConfigInfo.
     */
    public void getAudioConfigInfo( final String agentUid, final String direction) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.GET_FROM_QUEUE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("AUDIO_CONFIG_INFO");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("DIRECTION", direction);
            packet.addKeyValue("INDEX", "1");

            MessageSender.getInstance().sendMessage(packet);

            Log.d(tag, "send AudioConfigInfo " + agentUid + " direction=" + direction);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes recording enable, audio enable and recording type as given. They pair with
     * getRecordStatus under the same category.
     */
    public void setRecordStatus( final String agentUid, final String enable, final String enableAudio, final String recordType) {
        try {
            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_RECORD_STATUS");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("ENABLE", enable);
            packet.addKeyValue("ENABLE_AUDIO", enableAudio);
            packet.addKeyValue("RECORDING_TYPE", recordType);

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send set Continuous recording: agentUid=" + agentUid +
                    ",enable=" + enable + ", enable_audio="+enableAudio+", record_type="+recordType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates an alias. The target key depends on opuUid: when it is non-null, OPU_UID is sent and
     * sensorUid is ignored.
     */
    public void updateDeviceAlias( final String aliasType, final String opuUid, final String sensorUid,
                                   final String alias) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("UPDATE_DEVICE_ALIAS");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("ALIAS_TYPE", aliasType);
            // When opuUid is null, SENSOR_UID is written even if sensorUid is also null; nothing
            // checks that.
            if (opuUid != null)
                packet.addKeyValue("OPU_UID", opuUid);
            else
                packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("ALIAS", alias);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for backup status. firstType true sends TYPE "0" and false sends "1", the same mapping
     * startBackup uses.
     */
    public void getBackupStatus( final String opuUid, final boolean firstType) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_BACKUP_STATUS");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("TYPE", firstType ? "0" : "1");

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "sendGetBackupStatus " + opuUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends LEVEL as the int converted with String.valueOf, with no clamping.
     */
    public void setWdrLevel(final String agentUid, int level) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_WDR_LEVEL");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("LEVEL", String.valueOf(level));

            MessageSender.getInstance().sendMessage(packet);
            Log.d(tag, "send SET_WDR_LEVEL:" + agentUid + ":" + level);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The parameters come as sensorUid, agentUid, but the keys are written agent first. QUERY_TYPE
     * is added only when non-null.
     */
    public void getSensorDataParam( String sensorUid,String agentUid, String queryType) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.GET_FROM_QUEUE_ACK);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SENSORDATAPARAM");
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            if(queryType!=null)
            packet.addKeyValue("QUERY_TYPE", queryType);
            Log.d(tag, String.format("send SENSORDATAPARAM --> sensor [%s]", sensorUid)+" QUERY_TYPE:"+queryType);
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a backup with both tokens and a backup type under STORAGE. The log includes only the
     * opu uid.
     */
    public void startBackup( final String opuUid, final String token, final String refreshToken,
                             final boolean firstType, final String backupType) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("START_BACKUP");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("TOKEN", token);
            packet.addKeyValue("REFRESH_TOKEN", refreshToken);
            // firstType maps to "0" or "1" exactly as in getBackupStatus.
            packet.addKeyValue("TYPE", firstType ? "0" : "1");
            packet.addKeyValue("BACKUP_TYPE", backupType);

            MessageSender.getInstance().sendMessage(packet);
            // Tokens are secrets and are not logged
            Log.d(tag, "sendStartBackup " + opuUid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one lock code by id and type under MANAGEMENT. The log line runs before packet
     * creation.
     */
    public void getLockCode( final String sensorUid, final String type, final String lockCodeId) {
        try {
            Log.d(tag, "sendGetLockCodeUser type: " + type + " lock_code_id: " + lockCodeId);

            final Packet packet = AppSession.createConnection(1,
                    ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_LOCK_CODE");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("TYPE", type);
            packet.addKeyValue("LOCK_CODE_ID", lockCodeId);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counterpart of includeZwave without an encryption flag. It also has no try block, so
     * failures reach the caller.
     */
    public void excludeZwave( String opuUid) {
        final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
        if (packet == null)
            throw new NullPointerException();

        packet.setGroupName("EXCLUDE_ZWAVE");
        packet.addKeyValue("OPU_UID", opuUid);
        packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);

        MessageSender.getInstance().sendMessage(packet);
        Log.d(tag, String.format("send exclude zwave sensor with opu: %s", opuUid));
    }

    /**
     * Starts bridge discovery for an opu with the current username. The log line runs before
     * packet creation.
     */
    public void discoverHue( final String opuUid) {
        try {
            Log.d(tag, "sendDiscoverHue opuUid: " + opuUid);
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("DISCOVER_HUE");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("OPU_UID", opuUid);

            MessageSender.getInstance().sendMessage(packet);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one CTRL_SCHEDULE packet for a plug. The header keys come from the schedule, then one
     * set of keys is added per element.
     */
    public void setSmartPlugSchedule( final SmartPlugSchedule schedule, final boolean withIndex) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            // A null schedule throws NullPointerException here, after packet creation; the catch
            // absorbs it and nothing is sent.
            final String opuUid = schedule.getOpuId();
            final String sensorUid = schedule.getSensor();
            final String repeatPattern = schedule.getRepeat();
            final String enable = schedule.getStatus();

            packet.setGroupName("CTRL_SCHEDULE");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("REPEAT_PATTERN", repeatPattern);
            packet.addKeyValue("ENABLE", enable);

            // Elements are added in list order. Each adds TIME, CTRLTYPE and CTRLVALUE, plus INDEX
            // when withIndex is true. An empty list sends only the header keys.
            for (ScheduleElement element : schedule.getSchedules()) {
                packet.addKeyValue("TIME", element.toHhmmString());
                packet.addKeyValue("CTRLTYPE", element.getCtrlType());
                // The stored value is inverted into the wire value: 0 becomes "255" and any other
                // value becomes "0". Example: values 0 and 1 are sent as "255" and "0".
                packet.addKeyValue("CTRLVALUE", element.getCtrlValue() == 0 ? "255" : "0");
                if (withIndex)
                    packet.addKeyValue("INDEX", element.getIndex());
            }

            MessageSender.getInstance().sendMessage(packet);

            Logger.log("send set smart plug CTRL_SCHEDULE --->" + opuUid + ", sensorId:" + sensorUid
                    + " schedule element size:" + schedule.getSchedules().size() + " repeat:" + repeatPattern
                    + " status:" + enable + ", enableIndex = " + withIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests bed-sensor data for a time window. getBedSensorDataByCount uses the same group but
     * sends COUNT instead of DURATION.
     */
    public void getBedSensorDataByDuration( String opuUid, String sensorUid, long standardTime, int duration) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_BED_SENSOR_DATA");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            packet.addKeyValue("STANDARD_TIME", String.valueOf(standardTime));
            packet.addKeyValue("DURATION", String.valueOf(duration));

            Log.d(tag, String.format("send GET_BED_SENSOR_DATA by duration --> opu %s sensor %s time %d duration %d",
                    opuUid, sensorUid, standardTime, duration));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides or shows an opu's SSID: true sends HIDE "1" and false sends "0". A null or empty uid
     * is rejected first.
     */
    public void setOpuSsidSetting(String opuUid, boolean hide) {
        if (TextUtils.isEmpty(opuUid)) {
            warnInvalidArgument("SET_OPU_SSID_SETTING");
            return;
        }
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SET_OPU_SSID_SETTING");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("HIDE", hide? "1" : "0");

            MessageSender.getInstance().sendMessage(packet);

            UrlUtils.logPacket(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a rotation schedule. Only time slots that are not empty strings become entries, and
     * each one is a fixed ROTATE control with value "1".
     */
    public void setRotateSchedule( final String opuUid, final String sensorUid, final String adsn,
                                  final String repeatPattern, final String enable, final String[] time) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("CTRL_SCHEDULE");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("ADSN", adsn);
            packet.addKeyValue("REPEAT_PATTERN", repeatPattern);
            packet.addKeyValue("ENABLE", enable);

            // Example: time = {"08:00", "", "12:00", "", "", ""} produces two TIME groups. A null
            // entry throws NullPointerException at equals and is caught before sending.
            for (int i = 0; i < time.length; i++) {
                if (!time[i].equals("")) {
                    packet.addKeyValue("TIME", time[i]);
                    packet.addKeyValue("CTRLTYPE", "ROTATE");
                    packet.addKeyValue("CTRLVALUE", "1");
                }
            }

            MessageSender.getInstance().sendMessage(packet);

            // The log reads entries 0 to 5, so time needs at least six elements. With fewer, the
            // exception comes after the packet is already sent and is caught below.
            Log.d(tag, "send CTRL_SCHEDULE:" + opuUid + " SensorID:" + sensorUid + " repeat:" + repeatPattern
                    + " status:" + enable + " time:[" + time[0] + " , " + time[1] + " , " + time[2] + " , " + time[3] + " , " + time[4] + " , " + time[5] + "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a lock code. Which extra keys are sent depends on the numeric value of type.
     */
    public void saveLockCode( final String sensorUid, final String lockCodeId, final String type,
                              final String code, final String name, final String scheduleId,
                              final String sendAlert, final String guestEmail, final String startTime,
                              final String endTime) {
        try {
            // The access code is a secret and is not logged
            Log.d(tag, " SAVE_LOCK_CODE sendSaveLockCode type: " + type + " sensor_uid: " + sensorUid
                    + " lock_code_id: " + lockCodeId + " access_name: " + name
                    + " schedule: " + scheduleId + " send_alert : " + sendAlert + " mail: " + guestEmail
                    + " start_time: " + startTime + " end_time: " + endTime);

            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("SAVE_LOCK_CODE");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("LOCK_CODE_ID", lockCodeId);
            packet.addKeyValue("TYPE", type);
            packet.addKeyValue("CODE", code);
            packet.addKeyValue("NAME", name);
            // A type that parses to 0 sends only SCHEDULE_ID; any other number sends the guest
            // email and start/end times instead. Example: "0" sends the schedule id and "1" sends
            // the guest fields. A non-numeric type throws NumberFormatException, and nothing is
            // sent.
            if (Integer.parseInt(type) == 0) {
                packet.addKeyValue("SCHEDULE_ID", scheduleId);
            } else {
                packet.addKeyValue("GUEST_EMAIL", guestEmail);
                packet.addKeyValue("START_TIME", startTime);
                packet.addKeyValue("END_TIME", endTime);
            }

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes one lock code under DATA, while getLockCode and getLockCodeList use MANAGEMENT. The
     * group name is DEL_LOCK_CODES.
     */
    public void deleteLockCode( final String sensorUid, final String type, final String lockCodeId) {
        try {
            Log.d(tag, "sendDelLockCode lock_code_id: " + lockCodeId);

            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("DEL_LOCK_CODES");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("TYPE", type);
            packet.addKeyValue("LOCK_CODE_ID", lockCodeId);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears local storage on an agent over DATA/PUSH_TO_ONE. The log line runs before packet
     * creation.
     */
    public void cleanLocalStorage( final String agentUid) {
        try {
            Log.d(tag, "sendCleanLocalStorage agent: " + agentUid);

            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("CLEAN_LOCAL_STORAGE");
            packet.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the status of one bridge light identified by opu, bridge MAC, sensor and index, with
     * the current username as CLIENT_UID.
     */
    public void getHueStatus( final String opuUid, final String bridgeMac, final String sensorUid,
                              final String index) {
        try {
            Logger.log("sendGetHueStatus: opuUid = %s, bridgeMac = %s, sensorUid = %s, index = %s",
                    opuUid, bridgeMac, sensorUid, index);

            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_HUE_STATUS");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("BRIDGE_MAC", bridgeMac);
            packet.addKeyValue("INDEX", index);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same keys as getHueStatus plus MESSAGE, which is sent unchanged to control the light.
     */
    public void controlHue( final String opuUid, final String bridgeMac, final String sensorUid,
                            final String index, final String message) {
        try {
            Logger.log("sendControlHue: opuUid = %s, bridgeMac = %s, sensorUid = %s, index = %s, msg = %s",
                    opuUid, bridgeMac, sensorUid, index, message);

            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("CONTROL_HUE");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("BRIDGE_MAC", bridgeMac);
            packet.addKeyValue("INDEX", index);
            packet.addKeyValue("MESSAGE", message);

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the opu settings (tone and address); long addresses are split into 30-character parts.
     *
     * @param opu the opu whose settings are sent.
     */
    public void setOpuSetting( final Device opu) {
        // A null device is rejected. The tone comes from getSerial and the address from
        // getComment; a null address throws at length() inside the try and nothing is sent.
        if (opu == null) {
            warnEmptyArgument();
            return;
        }

        final String opuUid = opu.getAddress();
        final String tone = opu.getSerial();
        final String address = opu.getComment();

        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.DATA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("OPU_SETTING");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("TONE", tone);

            // Addresses of up to 30 characters go out as one ADDRESS key. Longer ones are cut into
            // 30-character pieces, each added as its own ADDRESS key in order. Example: a
            // 65-character address gives pieces 0–30, 30–60 and 60–65.
            if (address.length() > 30) {
                final int sliceSize = 30;
                for (int i = 0; i < address.length(); i += sliceSize) {
                    packet.addKeyValue("ADDRESS",
                            address.substring(i, Math.min(i + sliceSize, address.length())));
                }
            } else {
                packet.addKeyValue("ADDRESS", address);
            }

            Log.d(tag, String.format("send set opu settings [tone: %s] [address: %s] to opu %s -->",
                    tone, address, opuUid));

            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests GET_UPDATE_LOG entries for a sensor, with the time and count turned into decimal
     * strings.
     */
    public void getUpdateLog(String sensorUid, long standardTime, int count) {
        try {
            final Packet packet = AppSession.createConnection(1,ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_UPDATE_LOG");
            packet.addKeyValue("SENSOR_UID", sensorUid);
            packet.addKeyValue("STANDARD_TIME", String.valueOf(standardTime));
            packet.addKeyValue("COUNT", String.valueOf(count));

            Log.d(tag, String.format("send get GET_UPDATE_LOG --> sensor [%s]", sensorUid));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same group as getBedSensorDataByDuration, but it limits results by COUNT instead of a time
     * span.
     */
    public void getBedSensorDataByCount( String opuUid, String sensorUid, long standardTime, int count) {
        try {
            final Packet packet = AppSession.createConnection(1, ServiceCategory.DATA, CommandType.PUSH_TO_ONE);
            if (packet == null)
                throw new NullPointerException();

            packet.setGroupName("GET_BED_SENSOR_DATA");
            packet.addKeyValue("OPU_UID", opuUid);
            packet.addKeyValue("SENSOR_UID", sensorUid);

            packet.addKeyValue("STANDARD_TIME", String.valueOf(standardTime));
            packet.addKeyValue("COUNT", String.valueOf(count));

            Log.d(tag, String.format("send GET_BED_SENSOR_DATA by count --> opu %s sensor %s time %d count %d",
                    opuUid, sensorUid, standardTime, count));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
