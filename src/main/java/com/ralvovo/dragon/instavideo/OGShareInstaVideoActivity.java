package com.ralvovo.dragon.instavideo;

import android.os.Bundle;

import app.control.DeviceManager;
import app.control.ShareCommandSender;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.QuickActionItem;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.dragon.ui.QuickActionPopup.ItemClickListener;
import com.ralvovo.model.Device;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

/**
 * Share screen. The share button opens a device picker, and the chosen device's address is used to
 * start or stop the remote share.
 */
public class OGShareInstaVideoActivity extends BaseInstaVideoActivity
        implements ItemClickListener {

    private ArrayList<Device> sessionList;
    private String selectedSessionId;

    private void showSessionPicker() {
        QuickActionPopup popup = new QuickActionPopup(this, 1);

        int i = 0;
        for (Device sess : sessionList) {
            // Items are added in sessionList order, so the popup position indexes sessionList
            // directly.
            popup.addItem(new QuickActionItem(i++, sess.getFirmware(), null));
        }

        popup.showAt(getShareLayout());
        popup.setItemClickListener(this);
    }

    @Override
    public void onItemClick(QuickActionPopup source, int actionId, int pos) {
        // Out-of-range positions and null devices are ignored. The address is kept because
        // stopShare needs it later.
        if (sessionList != null && pos >= 0 && pos < sessionList.size()) {
            Device dev = sessionList.get(pos);
            if (dev != null) {
                selectedSessionId = dev.getAddress();
                ShareCommandSender.getInstance().startShare(selectedSessionId);
            }
        }
    }

    @Override
    protected void onHomeClicked() {
    }

    @Override
    protected void onConferenceClicked() {
    }

    @Override
    protected void onShareStateChanged(boolean newState) {
        // newState is the value the base onClick got from the recorder. When it is true, the base
        // has already called stopShare().
        if (!newState) {
            // start share
            sessionList = DeviceManager.getInstance().getFilteredOpus();
            // With no device list, no picker is shown and nothing is shared.
            if (sessionList == null) {
                return;
            }
            showSessionPicker();
        } else {
            ShareCommandSender.getInstance().stopShare(selectedSessionId);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getTitleBar();
        actionBar.setTitle(getString(R.string.insta_video));

        setConferenceVisible(false);
        setVideoOnOffVisible(false);
        setHomeVisible(false);
    }
}
