/*
 * Singleton that sends START_SHARE or STOP_SHARE for one OPU as a MANAGEMENT packet with
 * PUSH_TO_ONE_IMMED delivery, logging each send under TAG.
 */
package app.control;

import android.util.Log;

import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

public class ShareCommandSender {

    private String TAG = ShareCommandSender.class.getName();
    private static ShareCommandSender instance;

    public static ShareCommandSender getInstance() {
        if(instance == null) {
            instance = new ShareCommandSender();
        }
        return instance;
    }

    public void stopShare(String opuUid) {
        try {
            // Any exception, including one from a null packet, is caught and dropped without
            // logging, so the caller gets no sign that nothing was sent.
            Packet cmdParts = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            cmdParts.setGroupName("STOP_SHARE");
            cmdParts.addKeyValue("OPU_UID", opuUid);
            MessageSender.getInstance().sendMessage(cmdParts);
            Log.i(TAG, "send sendStopShare --> " + opuUid);
        }
        catch (Exception e) {
        }
    }

    public void startShare(String opuUid) {
        try {
            Packet cmdParts = AppSession.createConnection(1L, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
            cmdParts.setGroupName("START_SHARE");
            cmdParts.addKeyValue("OPU_UID", opuUid);
            MessageSender.getInstance().sendMessage(cmdParts);
            Log.i(TAG, "send sendStartShare --> " + opuUid);
        }
        catch (Exception e) {
        }
    }


}
