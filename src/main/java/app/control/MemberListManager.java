package app.control;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.MessageName;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueCollection;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import com.ralvovo.model.ServerEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class MemberListManager extends Observable implements CommandHandler
{
	private static MemberListManager instance = null;

    private String TAG = MemberListManager.class.getSimpleName();
    private ArrayList<ServerEndpoint> entries = new ArrayList<>();

	public static MemberListManager getInstance()
	{
        if (instance == null)
        {
            instance = new MemberListManager();
        }

        return instance;
	}

	public ArrayList<ServerEndpoint> getEntries()
	{
		return (ArrayList<ServerEndpoint>)entries.clone();
	}

    public void requestList()
    {
        try
        {
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.CONFERENCE, CommandType.PUSH_TO_ONE_IMMED);
            pkt.setGroupName("GET_MLIST");

            MessageSender.getInstance().sendMessage(pkt);

            android.util.Log.i(TAG, "send GET_MLIST");

        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void handle(Packet packet)
    {
        try
        {
            String group = packet.getGroupName();
            if ((group == null) || (group.length() == 0))
                return;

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
                case GET_MLIST_ACK:
                    this.parseList(packet);
                    this.notifyChanged(packet);
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void notifyChanged(Packet packet)
    {
        setChanged();
        notifyObservers(packet);
    }

    private void parseList(Packet packet)
    {
        try
        {
            ServerEndpoint entry = null;
            KeyValueCollection kvLite = packet.getKeyValues();
            List<KeyValueItem> kviList = kvLite.getPairs();
            String key = null;
            String value = null;

            entries.clear();
            String ip = "";
            String port = "";

            for (KeyValueItem kvi : kviList)
            {
                key = kvi.getKey();
                value = kvi.getValue();

                android.util.Log.i(TAG, "MLIST_ACK key/value=" + key + "/" + value);

                if (key.equals("NT_SERVER_IP"))
                {
                    ip = value;
                }
                else if (key.equals("NT_SERVER_PORT"))
                {
                    port = value;
                }
                else if (key.equals("MID"))
                {
                    entry = new ServerEndpoint();
                    entries.add(entry);

                    entry.setHost(value);
                    entry.setToken(ip);
                    entry.setPort(port);
                }
                else
                {
                    if (entry == null)
                        continue;

                    if (key.equals("SUBJECT"))
                    {
                        entry.setPassword(value);
                    }
                    else if (key.equals("HOST"))
                    {
                        entry.ignoreVersion(value);
                    }
                    else if (key.equals("DISPLAYNAME"))
                    {
                        entry.setUsername(value);
                    }
                    else if (key.equals("STARTTIME"))
                    {
                        entry.ignoreProtocol(value);
                    }
                    else if (key.equals("STATUS"))
                    {
                        entry.setPath(value);
                    }
                    else if (key.equals("TEMPNAME"))
                    {
                        entry.ignoreTimeout(value);
                    }
                    else if (key.equals("TEMPPWD"))
                    {
                        entry.ignoreRetry(value);
                    }
                }
            }


        }
        catch (Exception ex)
        {
        }
    }

}
