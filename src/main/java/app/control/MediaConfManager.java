/*
 * Keeps the client's list of media conferences and the one in progress, updates them from incoming
 * packets, and passes each handled packet to registered observers. handle parses the group name
 * and dispatches. A list message rebuilds the list, and an info message merges into it and then
 * restarts media for joined participants. A start ack records the current conference under the ID
 * the server returns, and a notice replaces the current conference. The ack and info messages set
 * inProgress to true and a notice sets it to false. An info packet needs currentConf already set,
 * by setCurrentConf or a notice; while it is null, handle's catch ends processing before observers
 * are told.
 */
package app.control;

import android.util.Log;

import com.ralvovo.model.ConferenceParticipant;
import com.ralvovo.model.MediaConference;
import com.ralvovo.utils.MediaUtils;

import app.filemedia.AckReceiver;
import app.listener.CommandHandler;
import app.proto.command.MessageName;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;

public class MediaConfManager extends Observable implements CommandHandler {

	private static MediaConfManager instance;
	/**
	 * Conferences read from list and info packets, plus ones started by this client once
	 * acknowledged; getConfList returns this live list, not a copy.
	 */
	private ArrayList<MediaConference> confList;
	private static final String TAG = MediaConfManager.class.getSimpleName();
	private boolean inProgress = false;
	private MediaConference currentConf;

	private MediaConfManager() {
		confList = new ArrayList<>();
	}

	public static MediaConfManager getInstance() {
		if(instance == null) {
			instance = new MediaConfManager();
		}
		return instance;
	}

	private void handleMediaConfList(Packet packet) {
		Log.i(TAG, "buildMediaConfList");
		this.updateMediaConfList(packet, true);
	}

	private void handleStartMediaConfAck(Packet packet) {
		try {
			String confId = packet.lookupValue("CONF_ID");
			String status = packet.lookupValue("STATUS");
			// Only status "0" records the conference; with any other status the list is left
			// alone, but handle still sets inProgress and notifies observers.
			if(status.equals("0")){
				this.currentConf.setConfId(confId);
				this.confList.add(this.currentConf);
			}
			Log.i(TAG, "buildStartMediaConfAck, conferenceId:" + confId + ", status:" + status);
		} catch(Exception e) {
		}
	}

	public void setCurrentConf(MediaConference conf) {
		this.currentConf = conf;
	}

	public MediaConference getCurrentConf() {
		return this.currentConf;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	// builds the current conference from a CONF_NOTICE
	private void handleConfNotice(Packet packet) {
		try {
			String confId = packet.lookupValue("CONF_ID");
			String subject = packet.lookupValue("SUBJECT");
			String host = packet.lookupValue("HOST");
			// Replaces currentConf with a new object holding only the ID and subject; participants
			// are not read from the notice, and the conference is not added to confList.
			this.currentConf = new MediaConference(confId);
			this.currentConf.setSubject(subject);
			Log.i(TAG, "buildConfNotice  confId=" + confId + " subject=" + subject + " host=" + host);
		} catch(Exception e) {
		}
	}

	public ArrayList<MediaConference> getConfList() {
		return confList;
	}

	/**
	 * Observable only delivers after setChanged, so both calls are needed for observers to receive
	 * the packet.
	 */
	public void notifyListeners(Packet response) {
		this.setChanged();
		this.notifyObservers(response);
	}

	/**
	 * Restarts media for each participant of the current conference that is of type one and has
	 * joined; null entries are skipped.
	 */
	private void sendStartMediaToJoined() {
		for(ConferenceParticipant p : this.currentConf.getParticipants()) {
			if(p != null && p.isTypeOne()) {
				if(p.isJoined()) {
					Log.i(TAG, "sendStartMediaToJoinedParticipant:" + p.getUid());
					MediaUtils.restartMedia(p.getUid(), false);
				}
			}
		}
	}

	@Override
	public void handle(Packet packet) {
		try {
			String group = packet.getGroupName();
			if(group == null || group.length() == 0) {
				return; // ignore
			}

			Log.i(TAG, "onGroupCmdReceived() " + group);

			// If parse throws, the packet falls to UNKNOWN and observers are not notified.
			MessageName msgName = MessageName.UNKNOWN;
			try {
				msgName = MessageName.parse(group);
			} catch(Exception e) {
				msgName = MessageName.UNKNOWN;
			}

			switch(msgName) {
				case START_MEDIA_CONF_ACK:
					this.handleStartMediaConfAck(packet);
					inProgress = true;
					this.notifyListeners(packet);
					break;
				case MEDIA_CONF_LIST:
					this.handleMediaConfList(packet);
					this.notifyListeners(packet);
					break;
				// The merge must come before sendStartMediaToJoined, which reads the participants
				// the merge has just refilled into currentConf.
				case MEDIA_CONF_INFO:
					this.handleMediaConfInfo(packet);
					this.sendStartMediaToJoined();
					inProgress = true;
					this.notifyListeners(packet);
					break;
				case CONF_NOTICE:
					this.handleConfNotice(packet);
					inProgress = false;
					this.notifyListeners(packet);
					break;
				case UNKNOWN:
					break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges without clearing the list, then gives the UID of each type-zero participant of the
	 * current conference to the media manager's AckReceiver, when there is one.
	 */
	private void handleMediaConfInfo(Packet packet) {
		Log.i(TAG, "buildMediaConfInfo");
		this.updateMediaConfList(packet, false);
		Log.i(TAG, "mInProgressConference:" + this.currentConf);
		AckReceiver receiver = MessageSender.getInstance().getMediaManager();
		for(ConferenceParticipant p : this.currentConf.getParticipants()) {
			if(receiver != null && p.isTypeZero()) {
				receiver.addParticipant(p.getUid());
			}
		}
	}

	/**
	 * Reads the items in order as a flat stream: CONF_ID opens a conference, SUBJECT applies to
	 * it, TYPE opens a participant, UID and IS_JOINED fill the latest participant, and HOST adds a
	 * joined type "1" participant. For example, CONF_ID=7, SUBJECT=s, TYPE=0, UID=a gives
	 * conference 7 with subject s and one participant a. A key that comes before the first CONF_ID
	 * or TYPE it needs hits a null reference, and the catch ends parsing but keeps the items
	 * already read.
	 */
	private void updateMediaConfList(Packet packet, boolean bRefresh) {
		// A list packet passes true, which clears the list first; info packets pass false and
		// merge.
		if(bRefresh) {
			confList.clear();
		}
		try {

			Iterator<KeyValueItem> it = packet.getKeyValues().getItems().iterator();
			MediaConference c = null;
			ConferenceParticipant p = null;

			while(it.hasNext())
			{
				KeyValueItem kvi = it.next();
				String key = kvi.getKey();
				String val = kvi.getValue();
				Log.i("updateMediaConfList:", "key=" + key + " / " + val);

				if(key.equals("CONF_ID")) {
					c = new MediaConference(val);
					// A conference equal to a stored one replaces it at the same index, so the
					// stored object's subject and participants are discarded, not merged.
					if(confList.contains(c)) // update
					{
						int index = confList.indexOf(c);
						confList.set(index, c);
					} else // add new
					{
						confList.add(c);
					}
					// The packet lists every participant, so the current conference's are listed anew.
					if(this.currentConf != null && this.currentConf.equals(c)) {
						this.currentConf.getParticipants().clear();
					}
				} else if(key.equals("SUBJECT")) {
					c.setSubject(val);
				} else if(key.equals("TYPE")) {
					p = new ConferenceParticipant();
					p.setType(val);
					c.addParticipant(p);
					// Participants of a conference equal to currentConf are also added to
					// currentConf, when a current conference has been set.
					if(this.currentConf != null && this.currentConf.equals(c)) {
						this.currentConf.addParticipant(p);
					}
				} else if(key.equals("UID")) {
					p.setUid(val);
				} else if(key.equals("IS_JOINED")) {
					p.setJoined(val);
				} else if(key.equals("HOST")) {
					// the host is added as a joined participant of type "1"
					p = new ConferenceParticipant();
					p.setType("1");
					p.setUid(val);
					p.setJoined("1");
					c.addParticipant(p);
					if(this.currentConf != null && this.currentConf.equals(c)) {
						this.currentConf.addParticipant(p);
					}
				}
			}
		} catch(Exception e) {
		}
	}
}
