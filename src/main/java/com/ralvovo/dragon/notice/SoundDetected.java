/*
 * Formats sound_detected_notice with the OPU_NAME and EVENT_TIME bundle values.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class SoundDetected extends BaseMessage {
    public SoundDetected(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String opuName, eventTime;

            opuName = bundle.getString("OPU_NAME");
            eventTime = bundle.getString("EVENT_TIME");
            int resId = R.string.sound_detected_notice;
            // Unlike some event notices here, a missing EVENT_TIME is not replaced, so it is
            // passed as null; exceptions yield the empty string.
            return String.format(context.getString(resId), opuName, eventTime);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
