/*
 * Sends media conference commands to join, start and exit a conference. Each is a MANAGEMENT
 * packet of type PUSH_TO_ONE_IMMED handed to the shared MessageSender. Starting a conference also
 * registers the selected participants with the MessageSender's media manager before the packet is
 * sent. Every method discards any exception without logging it.
 */
package app.control;

import android.util.Log;

import com.ralvovo.model.ConferenceParticipant;

import app.filemedia.AckReceiver;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;

import java.util.ArrayList;

public class MediaConfCommandSender {
	
	private static MediaConfCommandSender instance;

	
	private String logTag = MediaConfCommandSender.class.getName();


	public static MediaConfCommandSender getInstance() {
        if (instance == null) {
            instance = new MediaConfCommandSender();
        }
		return instance;
	}

	public void joinMediaConf(String confUid) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);

			packet.setGroupName("JOIN_MEDIA_CONF");
			packet.addKeyValue("CONF_ID", confUid);

			MessageSender.getInstance().sendMessage(packet);

			Log.i(logTag, "send sendJoinMediaConf --> " + confUid);
		} catch (Exception e) {
		}
	}

	public void startMediaConf(String subject, ArrayList<ConferenceParticipant> participants) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);

			packet.setGroupName("START_MEDIA_CONF");
			packet.addKeyValue("SUBJECT", subject);

            // The media manager may be null; participants are then still listed in the packet, but
            // none are registered.
            AckReceiver receiver = MessageSender.getInstance().getMediaManager();

			// Each participant adds a TYPE entry and then a UID entry, so the packet holds one
			// pair per participant in list order. Only selected participants are also registered
			// with the receiver. An empty list yields a packet with SUBJECT alone, and a null list
			// throws and sends nothing.
			for (ConferenceParticipant part: participants) {
				packet.addKeyValue("TYPE", part.getType());
				packet.addKeyValue("UID", part.getUid());
				if (receiver != null && part.isSelected()) {
                    receiver.addParticipant(part.getUid());
				}
			}

			MessageSender.getInstance().sendMessage(packet);

			Log.i(logTag, "send sendStartMediaConf subject: " + subject + ", participants --> " + participants);
		} catch (Exception e) {
		}
	}

	public void exitMediaConf(String confUid) {
		try {
			Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT,
					CommandType.PUSH_TO_ONE_IMMED);

			packet.setGroupName("EXIT_MEDIA_CONF");
			packet.addKeyValue("CONF_ID", confUid);

			MessageSender.getInstance().sendMessage(packet);

			Log.i(logTag, "send sendExitMediaConf --> " + confUid);
		} catch (Exception e) {
		}
	}
	
}
