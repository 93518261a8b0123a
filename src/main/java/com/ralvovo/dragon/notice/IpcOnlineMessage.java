/*
 * Builds the IPC_ONLINE notice by formatting the ipc_online_message resource with OPU_NAME,
 * DISPLAY and TIME, in that order. Absent keys are passed as null rather than a default. An
 * exception returns "", which getMessage passes on as an empty string.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class IpcOnlineMessage extends BaseMessage {

    public IpcOnlineMessage(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {

        try {
            String opUnitNickName = bundle.getString("OPU_NAME");
            String ipcNickname = bundle.getString("DISPLAY");
            String eventTime = bundle.getString("TIME");
            return String.format(context.getString(R.string.ipc_online_message),
                    opUnitNickName, ipcNickname, eventTime);
        } catch (Exception e) {
            return "";
        }

    }

}
