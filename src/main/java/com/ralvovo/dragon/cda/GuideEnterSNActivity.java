/*
 * Collects a device serial number, either typed by the user or returned by a barcode scan, and
 * hands it back to the calling activity as the SerialNumber extra with RESULT_OK (-1). The
 * previous button instead returns RESULT_CANCELED (0) with a Rescan flag, and the label text
 * depends on the ACTIVATION_TYPE extra.
 */
package com.ralvovo.dragon.cda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;

public class GuideEnterSNActivity extends BaseActivity {
    private void requestRescan() {
        Intent intent = new Intent();
        intent.putExtra("Rescan", true);
        this.setResult(0, intent);
        this.finish();
    }

    public void submitSerialNumber() {
        // Does nothing when no session is logged in. Empty input, or input containing a colon,
        // shows a toast and keeps the screen open.
        if (AppSession.isLoggedIn()) {
            String sn = ((EditText) this.findViewById(R.id.subActivateEditText)).getText().toString();
            if (FileUtils.isNullOrEmpty(sn)) {
                DragonUiHelper.showCustomToast(this, this.getString(R.string.no_empty_field), true);
                return;
            }

            if (sn.contains(":")) {
                DragonUiHelper.showCustomToast(this, this.getString(R.string.invalid_sn), true);
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("SerialNumber", sn);
            this.setResult(-1, intent);
            this.finish();
        }

    }

    public void onActionItemClick(View v) {
        switch (v.getId()) {
            case R.id.cda_next_btn:
                this.submitSerialNumber();
                break;
            case R.id.cda_previous_btn:
                this.requestRescan();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 is handled. A successful scan forwards SCAN_RESULT as the serial
        // number, while a timeout (result 1) or a cancel (result 0) is only logged and leaves this
        // screen open.
        if (requestCode == 1) {
            if (resultCode == -1) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                Intent i = new Intent();
                i.putExtra("SerialNumber", contents);
                this.setResult(-1, i);
                this.finish();
            } else if (resultCode == 1) {
                Log.i("GuideEnterSNActivity", "BarCode Scanner Timeout");
            } else if (resultCode == 0) {
                Log.i("GuideEnterSNActivity", "BarCode Scanner Cancelled");
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cda_guide_enter_sn);
        int type = this.getIntent().getIntExtra("ACTIVATION_TYPE", -1);
        TextView subActivateTextView = (TextView) this.findViewById(R.id.subActivateTextView);
        // Type 2 picks the sensor label and type 1 the camera label; -1 or any other value keeps
        // the layout's own text.
        if (type == 2) {
            subActivateTextView.setText(R.string.sub_activate_label_sensor);
        } else if (type == 1) {
            subActivateTextView.setText(R.string.sub_activate_label_ipcam);
        }

    }
}
