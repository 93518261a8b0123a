package app.control;

import android.util.Log;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

public class WifiApCommands {

    private static WifiApCommands instance = null;

    public static WifiApCommands getInstance()
    {
        if (instance == null)
            instance = new WifiApCommands();
        return instance;
    }

    /**
     * request GET_WIFI_CONFIG_LIST
     */
    public void requestWifiConfigList(String agentUid)
    {
        try
        {
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("GET_WIFI_CONFIG_LIST");
            pkt.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(pkt);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * GET_WIFI_LIST
     */
    public void requestWifiList(String agentUid)
    {
        try
        {
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("GET_WIFI_LIST");
            pkt.addKeyValue("AGENT_UID", agentUid);

            MessageSender.getInstance().sendMessage(pkt);

            Log.i("C4miWifiApCmd", "send GET_WIFI_LIST---->" + agentUid );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void removeWifiConfig(String configId)
    {
        try
        {
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("WIFI_CONFIG_REM");
            pkt.addKeyValue("CONFIG_ID", configId);

            MessageSender.getInstance().sendMessage(pkt);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void addWifiConfig(String agentUid, String ssid, String key, String optionalConfigId)
    {
        try	{
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("WIFI_CONFIG_ADD");
            pkt.addKeyValue("AGENT_UID", agentUid);
            pkt.addKeyValue("SSID", ssid);
            pkt.addKeyValue("KEY", key);

            if (optionalConfigId != null)
                pkt.addKeyValue("CONFIG_ID", optionalConfigId);

            MessageSender.getInstance().sendMessage(pkt);

            Log.i("C4miWifiApCmd", "send WIFI_CONFIG_ADD "
                            + agentUid + "," + optionalConfigId + "," + ssid
                    );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void addWifiConfigWithOpu(String agentUid, String ssid, String key, String optionalConfigId, String opuUid, String obscuredWan, String timezoneId)
    {
        try	{

            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("WIFI_CONFIG_ADD");
            pkt.addKeyValue("AGENT_UID", agentUid);
            pkt.addKeyValue("SSID", ssid);
            pkt.addKeyValue("KEY", key);

            if (optionalConfigId != null)
                pkt.addKeyValue("CONFIG_ID", optionalConfigId);

            pkt.addKeyValue("OPU_UID", opuUid);

            if (timezoneId != null)
                pkt.addKeyValue("TIMEZONE", timezoneId);

            MessageSender.getInstance().sendMessage(pkt);

            Log.i("C4miWifiApCmd", "send WIFI_CONFIG_ADD "
                            + agentUid + "," + optionalConfigId + "," + ssid + "," + opuUid + "," + timezoneId
                    );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void selectWifiConfig(String agentUid, String configId, String state)
    {

        try	{

            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("WIFI_CONFIG_SELECT");
            pkt.addKeyValue("AGENT_UID", agentUid);
            pkt.addKeyValue("CONFIG_ID", configId);
            pkt.addKeyValue("SELECTED", state);

            MessageSender.getInstance().sendMessage(pkt);

            Log.i("C4miWifiApCmd", "send WIFI_CONFIG_SELECT "
                            + agentUid + "," + configId + "," + state
                    );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestWifiConfigInfo(String uid)
    {
        try	{
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONTROL, CommandType.GET_FROM_QUEUE);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("WIFI_CONFIG_INFO");
            pkt.addKeyValue("AGENT_UID", uid);

            MessageSender.getInstance().sendMessage(pkt);

            Log.i("C4miWifiApCmd", "send WIFI_CONFIG_INFO " + uid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void requestSensorWifi(String opuUid, String uid)
    {
        try	{

            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONFIG, CommandType.PUSH_TO_ONE_IMMED);

            if (pkt == null)
                throw new NullPointerException();

            pkt.setGroupName("GET_AD_WIFI_INFO");
            pkt.addKeyValue("OPU_UID", opuUid);
            pkt.addKeyValue("SENSOR_UID", uid);

            MessageSender.getInstance().sendMessage(pkt);
            Log.i("C4miWifiApCmd", "send sensor Current Wifi---->" + uid);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
