package com.ralvovo.dragon.instavideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.MenuListActivity;
import com.ralvovo.model.IndexedText;
import com.ralvovo.model.ShareCameraUser;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;
import app.control.ShareListManager;
import app.control.UserManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Menu screen for shared videos. Row 0 is always the share entry, and rows 1..n follow the share
 * list in order.
 */
public class OGInstaVideoActivity extends MenuListActivity implements Observer {

    ArrayList<ShareCameraUser> videos;

    private void launchSingleVideo(ShareCameraUser remote) {
        Intent i = new Intent(this, OGSingleInstaVideoActivity.class);
        i.putExtra("agentUid", remote.getIpcamId());
        i.putExtra("dispname", remote.getDisplayName());
        i.putExtra("function", remote.getFunction());
        startActivity(i);
        finish();
    }

    private void openShareActivity() {
        startActivity(new Intent(this, OGShareInstaVideoActivity.class));
        finish();
    }

    @Override
    public ArrayList<IndexedText> getMenuEntries() {
        ArrayList<IndexedText> texts = new ArrayList<IndexedText>();
        // The list is re-read every time the menu is built. onCreate reads videos right after
        // super.onCreate, so it relies on this method having run by then.
        videos = ShareListManager.getInstance().getShareList();

        texts.add(new IndexedText(R.drawable.insta_video_list_share,
                getString(R.string.share_live_video)));

        for (ShareCameraUser video : videos) {
            String s = String.format(getString(R.string.view_insta_video),
                    video.findDisplayName());
            texts.add(new IndexedText(R.drawable.insta_video_list_view, s));
        }

        return texts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBarView();
        actionBar.setTitle(getString(R.string.insta_video));

        // If nothing is shared, this goes straight to the share screen, and openShareActivity also
        // finishes this screen.
        if (videos.isEmpty()) {
            openShareActivity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The offset of one skips the share row, so position 3 opens videos.get(2). Positions
        // outside 1..size are ignored.
        if (position == 0) {
            // share instant video
            openShareActivity();
        } else if (position > 0 && position <= videos.size()) {
            // launch remote
            launchSingleVideo(videos.get(position - 1));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Observers are removed here and re-added in onResume, so updates arrive only while this
        // screen is resumed.
        UserManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
        ShareListManager.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        ShareListManager.getInstance().addObserver(this);

        // The pending action is read and cleared together, so only one resume acts on it.
        // The share notice's View leaves code 26 with the OPU and the sharing user's uid.
        int action = OGApplication.getInstance().getSessionManager().pendingCount;
        OGApplication.getInstance().getSessionManager().pendingCount = 0;

        if (action == 26) {
            String opuUidString = OGApplication.getInstance()
                .getSessionManager().userAddress;
            String remoteUserUid = OGApplication.getInstance()
                    .getSessionManager().deviceId;

            // Only the first share whose user id matches the pending user uid is launched. If none
            // matches, the list stays on screen.
            for (ShareCameraUser v : videos) {
                if (v.getUserId().equals(remoteUserUid)) {
                    launchSingleVideo(v);
                    return;
                }
            }
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification is cast to Packet, so any other data type fails the cast.
        Packet packet = (Packet) data;
        String groupname = packet.getGroupName();

        if (groupname.equals("SERVICE_POLICY")
                || groupname.equals("SHARE_LIST")
                || groupname.equals("SHARE_NOTICE")) {
        }
    }

}
