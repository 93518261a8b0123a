package app.control;

import android.util.Log;

import com.ralvovo.model.NetworkDiagnostics;
import com.ralvovo.model.SensorDevice;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

public class ContactCommands {

    private static ContactCommands instance = null;
    private String TAG = ContactCommands.class.getSimpleName();


    public static ContactCommands getInstance()
    {
        if (instance == null)
        {
            instance = new ContactCommands();
        }

        return instance;
    }

    public void addContact(String uid, String firstName, String lastName, String number, String description, String countryCode, String withCountryCode, int enabledNotification)
    {
        try	{
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            pkt.setGroupName("ADD_CONTACT");
            pkt.addKeyValue("OPU_UID", uid);
            pkt.addKeyValue("TYPE", countryCode);
            pkt.addKeyValue("CONTACT_FIRST_NAME",firstName);
            pkt.addKeyValue("CONTACT_LAST_NAME",lastName);
            pkt.addKeyValue("WITH_COUNTRY_CODE",withCountryCode);
            pkt.addKeyValue("PHONE_NUM",number);
            pkt.addKeyValue("CONTACT", number);
            pkt.addKeyValue("DESCRIPTION",description);
            pkt.addKeyValue("NOTIFY_BY",String.valueOf(enabledNotification));
            MessageSender.getInstance().sendMessage(pkt);
            Log.i(TAG, "send AddContact--->"+ uid + " "+ countryCode + " "+ firstName + " "+ lastName + " "+ number + " "+ description + " "+ enabledNotification );

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeContact(String uid, String contactId)
    {
        try	{
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            pkt.setGroupName("REMOVE_CONTACT");
            pkt.addKeyValue("OPU_UID", uid);
            pkt.addKeyValue("CONTACT_ID",contactId);

            MessageSender.getInstance().sendMessage(pkt);
            Log.i(TAG, "send Remove Contact--->");

        }
        catch (Exception ex) {
            Log.e(TAG, "send Remove Contact failed", ex);
        }
    }

    public void renameContact(String uid, SensorDevice device, String countryCode)
    {
        try
        {
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE);
            pkt.setGroupName("RENAME_CONTACT");
            pkt.addKeyValue("OPU_UID", uid);
            pkt.addKeyValue("TYPE", countryCode);
            pkt.addKeyValue("CONTACT_ID",device.getSensor());
            pkt.addKeyValue("CONTACT_FIRST_NAME",device.getAgent());
            pkt.addKeyValue("CONTACT_LAST_NAME",device.getMessage());
            pkt.addKeyValue("PHONE_NUM",device.getSummary());
            pkt.addKeyValue("DESCRIPTION",device.getDetail());
            pkt.addKeyValue("NOTIFY_BY", String.valueOf(device.getLevel()));
            MessageSender.getInstance().sendMessage(pkt);
            Log.i(TAG, "send Rename Contact--->");

        }
        catch (Exception ex) {
            Log.e(TAG, "send Rename Contact failed", ex);
        }
    }

    /**
     * request GET_SERVICE_POLICY
     */
    public void requestServicePolicy(String agentUid)
    {
        try
        {
            Packet pkt = AppSession.createConnection(1L, ServiceCategory.INFO, CommandType.PUSH_TO_ONE_IMMED);
            pkt.setGroupName("GET_SERVICE_POLICY");
            pkt.addKeyValue("AGENT_UID", agentUid);
            MessageSender.getInstance().sendMessage(pkt);
            android.util.Log.i(TAG, "send get service policy--->" + agentUid );
            NetworkDiagnostics.getInstance().startSp();
        }
        catch (Exception ex) {
            Log.e(TAG, "send get service policy failed", ex);
        }
    }

}
