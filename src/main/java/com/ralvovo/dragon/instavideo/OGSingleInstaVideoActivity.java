package com.ralvovo.dragon.instavideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.control.ShareListManager;
import app.proto.packet.Packet;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.ShareCameraUser;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Plays one shared video chosen from ShareListManager's list. A SHARE_NOTICE that disables this
 * stream ends viewing with a dialog.
 */
public class OGSingleInstaVideoActivity extends OGVideoActivity {

    ArrayList<ShareCameraUser> videos;
    private final static String TAG = OGSingleInstaVideoActivity.class.getSimpleName();
    private AudioTrack audioTrack;

    /**
     * Both the OPU uid and the user uid must match the current stream. runOnUiThread lets this run
     * from the observer callback whatever thread it is on.
     */
    private void endSessionIfMatch(String opuUid, String remoteUid) {
        IpcamInfo ipcam = findCamera(agentUid);
        if (ipcam instanceof ShareCameraUser) {
            ShareCameraUser shareInstaVideo = (ShareCameraUser) ipcam;
            if (opuUid.equals(shareInstaVideo.getOpuId())
                    && remoteUid.equals(shareInstaVideo.getUserId())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OGSingleInstaVideoActivity.this.updateVideoLayout();
                    }
                });
                return;
            }
        }
    }

    @Override
    protected int findCurrentIndex() {
        IpcamInfo ipcam = findCamera(agentUid);
        // Returns -1 when the current id is no longer in the share list.
        if (videos.contains(ipcam)) {
            return videos.indexOf(ipcam);
        } else {
            return -1;
        }
    }

    @Override
    protected ArrayList<IpcamInfo> loadCameraList() {
        // This is replaced on every load, and findCamera and findCurrentIndex search it. Entries
        // are copied one by one because an ArrayList<ShareCameraUser> cannot be returned as an
        // ArrayList<IpcamInfo>.
        videos = ShareListManager.getInstance().getShareList();
        ArrayList<IpcamInfo> t = new ArrayList<IpcamInfo>();

        for (ShareCameraUser v : videos) {
            t.add(v);
        }

        return t;
    }

    @Override
    protected void setControlsVisible(boolean newState) {
        super.setControlsVisible(newState);
		// Control item 0 stays hidden whatever newState is.
		actionBar.setItemVisible(0, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// This is also hidden at creation, not only when setControlsVisible runs.
		actionBar.setItemVisible(0, false);
        
        // The bottom controls are hidden, and only the home button is shown, which finishes this
        // screen.
        RelativeLayout actionLayout = (RelativeLayout) findViewById(R.id.single_video_bottom_control_layout);
        actionLayout.setVisibility(View.GONE);
        
		RelativeLayout home = (RelativeLayout) findViewById(R.id.home_layout);
        Button homeButton = (Button) findViewById(R.id.home_button);
        home.setVisibility(View.VISIBLE);
        
        homeButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    switch (v.getId()) {
			    case R.id.home_button:
				    finish();
				    break;
				}
			}
		});
    }

    @Override
    public void onPause() {
        // The id is read before super.onPause, so the stream stopped is the one current at pause
        // time.
        String target = agentUid;
        super.onPause();
        ShareListManager.getInstance().deleteObserver(this);
        Log.d(TAG,"MediaUtils.stopStreamingVideo:" + target);
        MediaUtils.stopAndForget(target);
    }

    @Override
    public void onResume() {
        super.onResume();
        ShareListManager.getInstance().addObserver(this);
    }

    @Override
    protected void stopAudioPlaying() {
        super.stopAudioPlaying();
        // A local copy keeps the checks and the calls on one object even if the field changes.
        // Only a playing track is stopped and released. A failed stop is logged, and flush and
        // release still run.
        AudioTrack tempAudioTrack = audioTrack;
        if (tempAudioTrack != null
                && tempAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                tempAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            tempAudioTrack.flush();
            tempAudioTrack.release();
            audioTrack = null;
        }
    }

    public void updateVideoLayout() {
        AlertDialog dialog = DragonUiHelper.createAlertDialog(this, 
                R.string.notice,
                R.string.sharing_session_end, 
                R.string.ok, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int whichButton) {
                        dialog.dismiss();
                        OGSingleInstaVideoActivity.this.finish();
                    }
                });
        // The dialog is not cancelable, so OK is the only way out, and OK finishes the screen.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected IpcamInfo findCamera(String ipcamId) {
        // Linear search by ipcam id. Returns null when no entry matches.
        for (int i = 0; i < videos.size(); i++) {
            if (ipcamId.equals(videos.get(i).getIpcamId())) {
                return videos.get(i);
            }
        }
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof Packet) {
            Packet packet = (Packet) data;
            String groupname = packet.getGroupName();
            if (groupname.equals("SHARE_NOTICE")) {
                String enable  = packet.lookupValue("ENABLE");
                String opuuid =	 packet.lookupValue("OPU_UID");
                String USER_UID =	 packet.lookupValue("USER_UID");
                // Only ENABLE equal to "0" ends the session. A missing ENABLE value is ignored.
                if (enable !=null && enable.equals("0")) {
                    endSessionIfMatch(opuuid,USER_UID);
                }
            }
        }
    }

    @Override
    protected void startMedia(String target) {
        MediaUtils.restartMedia(target,false);
    }
}
