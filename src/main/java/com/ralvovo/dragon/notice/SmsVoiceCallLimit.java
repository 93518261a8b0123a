/*
 * Formats sms_voice_call_limit with the DISPLAYNAME bundle value as its only argument.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class SmsVoiceCallLimit extends BaseMessage {

    public SmsVoiceCallLimit(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        // Preset so an exception in the try still returns the empty string.
        String result = "";
        try {
            String appName = bundle.getString("DISPLAYNAME");
            // A missing name becomes blank text rather than null.
            if(appName == null)
                appName = "";

            String weekTime = bundle.getString("TIME");
            result = String.format(context.getString(R.string.sms_voice_call_limit), appName);
        } catch (Exception ex) { /*do nothing */ }
        return result;
    }
}
