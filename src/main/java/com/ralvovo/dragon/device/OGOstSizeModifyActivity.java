/*
 * Lets the user pick a camera's OST size from a single-choice list whose row index is the value
 * itself. The current value comes in as the OST_SIZE extra and checks the matching row. Each tap
 * sends the new index to the camera at once and mirrors it into the camera's cached status text,
 * so the back action only has to close the screen.
 */
package com.ralvovo.dragon.device;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.ui.SingleChoiceListFragment;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;

public class OGOstSizeModifyActivity extends SingleChoiceListFragment {

    /**
     * Row index and setting value at once; for example, tapping the third row sends "2".
     */
    private int ostSize = 0;
    private String ipcamUid;

    /**
     * Sends the size first, then updates the local camera object if DeviceManager knows it. Any
     * exception is printed, and the local copy may be left unchanged.
     */
    private void saveOstSize() {
        try {
            DeviceCommandSender.getInstance().setOstSize(ipcamUid, String.valueOf(ostSize));
            IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(ipcamUid);
            if (ipcam != null) {
                ipcam.setStatusText(String.valueOf(ostSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackRequested() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing or non-numeric OST_SIZE extra throws here and closes the screen before any
            // view is set up.
            ostSize = Integer.valueOf(getIntent().getStringExtra("OST_SIZE"));
            ipcamUid = getIntent().getStringExtra("IPCAM_UID");
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        getActionBarView().setTitle(getString(R.string.ost_size));
        // Only the back item (-1) is handled; no other action bar item does anything.
        ActionBar.OnActionBarListener listener = (itemId) -> {
            if (itemId == -1) {
                onBackRequested();
            }
        };
        getActionBarView().setOnActionBarListener(listener);
        getListView().setAdapter(new ArrayAdapter(this, R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.ost_size_value_list)));
        getListView().setItemChecked(ostSize, true);
        getExplanationText().setText(getString(R.string.ost_size_desc));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        ostSize = position;
        saveOstSize();
    }
}
