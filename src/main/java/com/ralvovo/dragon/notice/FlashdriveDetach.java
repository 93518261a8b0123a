/*
 * Formats flashdrive_detach_message with the OPU_NAME bundle value.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class FlashdriveDetach extends BaseMessage {
    public FlashdriveDetach(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            int resId = R.string.flashdrive_detach_message;
            // A missing OPU_NAME is passed as null; a resource or format exception is swallowed
            // and the empty string returned.
            return String.format(context.getString(resId), deviceName);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
