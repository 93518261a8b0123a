/*
 * Formats ipc_offline_message with the OPU_NAME, DISPLAY and TIME bundle values in that order.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class IpcOffline extends BaseMessage {

    public IpcOffline(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String opuName = bundle.getString("OPU_NAME");
            String display = bundle.getString("DISPLAY");
            String date = bundle.getString("TIME");

            // Missing keys are passed as null; a resource or format exception is dropped and the
            // empty string returned.
            return String.format(context.getString(R.string.ipc_offline_message), opuName, display, date);

        } catch (Exception ex) { /*do nothing */ }

        return "";
    }
}
