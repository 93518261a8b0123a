package app.control;

import android.util.Log;

import com.ralvovo.model.Item;
import com.ralvovo.wwalarmdragon.R;

import app.listener.CommandHandler;
import app.proto.command.MessageName;
import app.proto.field.KeyValueCollection;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class WifiApManager extends Observable implements CommandHandler
{

    private static WifiApManager instance = null;

    private ArrayList<Item> signalList = new ArrayList<Item>();
    private ArrayList<Item> configList = new ArrayList<Item>();

    private String agentUid;

    public static WifiApManager getInstance()
    {
        if (instance == null)
            instance = new WifiApManager();
        return instance;
    }

    public final static int[] WIFI_SIGNAL_ICONS = { R.drawable.stat_sys_wifi_signal_0, R.drawable.stat_sys_wifi_signal_1_fully, R.drawable.stat_sys_wifi_signal_2_fully, R.drawable.stat_sys_wifi_signal_3_fully, R.drawable.stat_sys_wifi_signal_4_fully };

    private void requestWifiConfigListAgain()
    {
        try
        {
            WifiApCommands.getInstance().requestWifiConfigList(agentUid);
        }
        catch (Exception ex)
        {
        }
    }



    public void clearLists()
    {
        signalList.clear();
        configList.clear();
    }

    public String getAgentUid()
    {
        return agentUid;
    }

    public ArrayList<Item> getConfigList() {
        return configList;
    }

    public ArrayList<Item> getSignalList() {
        return signalList;
    }

    private synchronized void parseConfigList(Packet packet)
    {
        try
        {
            configList.clear();

            KeyValueCollection kvLite = packet.getKeyValues();
            List<KeyValueItem> kviList = kvLite.getPairs();
            String key = null;
            String value = null;
            Item item = null;

            for (KeyValueItem kvi : kviList)
            {
                key = kvi.getKey();
                value = kvi.getValue();

                if (key.equals("SSID"))
                {
                    item = new Item(true);
                    item.setId(value);
                }
                else if (key.equals("STATUS"))
                {
                    item.setLabel(value);
                }
                else if (key.equals("SELECTED"))
                {
                    item.setCode(value);
                }
                else if (key.equals("CONFIG_ID"))
                {
                    // CONFIG_ID completes an entry
                    item.setTitle(value);
                    configList.add(item);
                }


            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private synchronized void parseSignalList(Packet packet)
    {
        try
        {
            signalList.clear();

            KeyValueCollection kvLite = packet.getKeyValues();
            List<KeyValueItem> kviList = kvLite.getPairs();
            String key = null;
            String value = null;
            Item item = null;

            for (KeyValueItem kvi : kviList)
            {
                key = kvi.getKey();
                value = kvi.getValue();

                Log.i("wifi list", "key=" + key + " / " + value);

                if (key.equals("SSID"))
                {
                    item = new Item(false);
                    item.setId(value);
                }
                else if (key.equals("STRENGTH"))
                {
                    // STRENGTH completes an entry
                    item.setDescription(value);
                    signalList.add(item);
                }
            }

            Item.verbose = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void notifyChanged(Packet packet)
    {
        setChanged();
        notifyObservers(packet);
    }

    @Override
    public void handle(Packet packet) {
        try
        {
            String group = packet.getGroupName();
            if ((group == null) || (group.length() == 0))
                return;

            Log.i("C4miWifiApManager"," onGroupCommandReceived()  group:"+ group);

            MessageName msgName = MessageName.UNKNOWN;
            try
            {
                msgName = MessageName.parse(group);
            }
            catch(Exception ex)
            {
                msgName = MessageName.UNKNOWN;
            }

            switch (msgName)
            {
                case WIFI_LIST:
                    this.parseSignalList(packet);
                    this.notifyChanged(packet);
                    break;

                case WIFI_CONFIG_LIST:
                    takeAgentUid(packet);
                    this.parseConfigList(packet);
                    this.notifyChanged(packet);
                    break;

                case WIFI_CONFIG_ADD_ACK:
                    Item.verbose = true;
                    this.notifyChanged(packet);
                    refreshConfigs(packet);
                    break;

                case WIFI_CONFIG_SELECT_ACK:
                    takeAgentUid(packet);
                    this.requestWifiConfigListAgain();
                    Item.verbose = true;
                    break;

                case WIFI_CONFIG_REM_ACK:
                    takeAgentUid(packet);
                    this.requestWifiConfigListAgain();
                    Item.verbose = true;
                    break;

                case WIFI_CONFIG_INFO:
                    // GET_FROM_QUEUE
                    this.notifyChanged(packet);
                    break;

                case AD_WIFI_INFO:
                    this.notifyChanged(packet);
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the AGENT_UID a packet names as the agent whose lists are held.
     */
    private void takeAgentUid(Packet packet)
    {
        if (packet.lookupValue("AGENT_UID") != null)
            agentUid = packet.lookupValue("AGENT_UID");
    }

    private void refreshConfigs(Packet packet)
    {
        try
        {
            String uid = packet.lookupValue("AGENT_UID");
            if (uid != null)
                agentUid = uid;

            WifiApCommands.getInstance().requestWifiList(uid);
            WifiApCommands.getInstance().requestWifiConfigList(uid);
        }
        catch (Exception ex) {
        }
    }
}
