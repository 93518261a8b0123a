/*
 * Keeps the list of users an OPU is shared with, built from SHARE_LIST and SHARE_NOTICE packets.
 * handle parses the group name into a MessageName, updates shareList for those two names and then
 * notifies the Observable observers with the packet; other names are ignored. getShareList hands
 * out the live list, so readers see each update.
 */
package app.control;

import android.util.Log;

import app.listener.CommandHandler;
import app.proto.command.MessageName;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;
import com.ralvovo.model.ShareCameraUser;

import java.util.ArrayList;
import java.util.Observable;

public class ShareListManager extends Observable implements CommandHandler {

    private static ShareListManager instance;

    private static final String TAG = ShareListManager.class.getSimpleName();

    private ArrayList<ShareCameraUser> shareList = new ArrayList<>();

    /**
     * Replaces the whole list. Each USER_UID starts a user under the most recent OPU_UID, and
     * FIRST_NAME and LAST_NAME fill in the latest user. For OPU_UID=A, USER_UID=u1, FIRST_NAME=F,
     * USER_UID=u2, the list ends as u1 with first name F and u2, both under A. An exception keeps
     * the entries read so far.
     */
    private void handleShareList(Packet cmd) {
        try {
            shareList.clear();

            String opuId = null;
            ShareCameraUser scu = null;

            for (KeyValueItem kv : cmd.getKeyValues().getPairs()) {
                String k = kv.getKey();
                String v = kv.getValue();
                Log.i("share list", "key=" + k + " / " + v);
                if (k.equals("OPU_UID")) {
                    opuId = v;
                } else if (k.equals("USER_UID")) {
                    scu = new ShareCameraUser(opuId, v);
                    shareList.add(scu);
                } else if (k.equals("FIRST_NAME")) {
                    if (scu != null)
                        scu.setFirstName(v);
                } else if (k.equals("LAST_NAME")) {
                    if (scu != null)
                        scu.setLastName(v);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds one user, or replaces an equal entry in place; ShareCameraUser.equals decides which
     * entry counts as the same.
     */
    private void handleShareNotice(Packet cmd) {
        try {
            String opu = cmd.lookupValue("OPU_UID");
            String user = cmd.lookupValue("USER_UID");
            String first = cmd.lookupValue("FIRST_NAME");
            String last = cmd.lookupValue("LAST_NAME");

            ShareCameraUser scu = new ShareCameraUser(opu, user, first, last);
            if (shareList.contains(scu)) {
                int i = shareList.indexOf(scu);
                shareList.set(i, scu);
            } else {
                shareList.add(scu);
            }
            Log.i(TAG, "buildShareNotice  opuId=" + opu + " userId=" + user);
        } catch (Exception e) {
        }
    }

    public static ShareListManager getInstance() {
        if (instance == null) {
            instance = new ShareListManager();
        }
        return instance;
    }

    private ShareListManager() {
    }

    /**
     * Returns the list itself, not a copy, so callers see later changes.
     */
    public ArrayList<ShareCameraUser> getShareList() {
        return shareList;
    }

    @Override
    public void handle(Packet cmd) {
        try {
            String name = cmd.getGroupName();
            if (name == null || name.length() == 0)
                return;

            Log.i(TAG, "onGroupCmdReceived() " + name);

            MessageName mName;
            try {
                // A name that fails to parse becomes UNKNOWN, which matches no case below and is
                // ignored.
                mName = MessageName.parse(name);
            } catch (Exception mExc) {
                mName = MessageName.UNKNOWN;
            }
            switch (mName) {
                case SHARE_LIST: // "app.control.ShareListManager.handle() SHARE_LIST"
                    handleShareList(cmd);
                    notifyListeners(cmd);
                    break;

                case SHARE_NOTICE: // "app.control.ShareListManager.handle() SHARE_NOTICE"
                    handleShareNotice(cmd);
                    notifyListeners(cmd);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyListeners(Packet cmd) {
        setChanged();
        notifyObservers(cmd);
    }
}
