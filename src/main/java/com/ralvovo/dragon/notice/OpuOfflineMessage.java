/*
 * Formats the opu_offline_reminder resource with OPU_NAME and OPU_OFFLINE_TIME, in that order. It
 * mirrors the online reminder but reads its own time key. Exceptions yield an empty string rather
 * than propagating.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class OpuOfflineMessage extends BaseMessage {

    public OpuOfflineMessage(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {

        try {
            String opUnitNickName = bundle.getString("OPU_NAME");
            String eventTime = bundle.getString("OPU_OFFLINE_TIME");
            return String.format(context.getString(R.string.opu_offline_reminder),
                    opUnitNickName, eventTime);
        } catch (Exception e) {
            return "";
        }
    }

}
