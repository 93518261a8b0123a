/*
 * Screen where the user types a device serial number during activation; its label depends on the
 * activation type passed in the intent. A valid entry is returned as SerialNumber with RESULT_OK.
 * Going back sets a Rescan flag with RESULT_CANCELED, and cancel just finishes. The screen closes
 * itself on resume if the session is no longer logged in.
 */
package com.ralvovo.dragon.cda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.control.AppSession;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class OGSubActivateActivity extends BaseActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_activate);

        // Get the intent that started this activity
        Intent intent = getIntent();
        int activationType = intent.getIntExtra("ACTIVATION_TYPE", -1);

        TextView tv = (TextView)findViewById(R.id.subActivateTextView);
        // Types 0, 16, 1 and 2 each get their own label; any other type keeps the layout's default
        // text.
        if(activationType == 0) {
            tv.setText(R.string.sub_activate_label_opu);

        }
        else if(activationType == 16) {
            tv.setText(R.string.sub_activate_label_replace_opu);
        }
        else if(activationType == 1) {
            tv.setText(R.string.sub_activate_label_ipcam);

        }
        else if(activationType == 2) {
            tv.setText(R.string.sub_activate_label_sensor);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!AppSession.isLoggedIn()) {
            finish();
        }
    }

    private void submitSerialNumber() {
        if (!AppSession.isLoggedIn()) {
            return;
        }
        EditText cameraSerialNumberEditText = (EditText) findViewById(R.id.subActivateEditText);
        String serialNumber = cameraSerialNumberEditText.getText().toString();
        // Empty input, and any value containing a colon, is rejected with a toast, and the screen
        // stays open.
        if (FileUtils.isNullOrEmpty(serialNumber)) {
            DragonUiHelper.showCustomToast(this, getString(R.string.no_empty_field), true);
            return;
        }

        if(serialNumber.contains(":")) {
            DragonUiHelper.showCustomToast(this, getString(R.string.invalid_sn), true);
            return;
        }

        // Return the serial number to the caller
        Intent data = new Intent();
        data.putExtra("SerialNumber", cameraSerialNumberEditText
                .getText().toString());
        setResult( RESULT_OK, data );
        finish();
    }


    /**
     * The Rescan extra lets the caller tell this case apart from a plain cancel, which finishes
     * without setting a result intent.
     */
    private void cancelRescan() {
        Intent intent = new Intent();
        intent.putExtra("Rescan", true);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void onActionItemClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.relative_layout_cda_next:
                submitSerialNumber();
                break;
            case R.id.relative_layout_cda_previous:
                cancelRescan();
                break;
        }
    }


    public void onCancelClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.cda_cancel:
            case R.id.relative_layout_cda_cancel:
                finish();
                break;
        }
    }
}
