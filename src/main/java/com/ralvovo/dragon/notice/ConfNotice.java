/*
 * Formats conf_notice_message with the SUBJECT and HOST bundle values and an empty third argument.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class ConfNotice extends BaseMessage {
    public ConfNotice(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        // Preset to the empty string so an exception inside the try still returns a defined value.
        String result = "";
        try {
            String subject = bundle.getString("SUBJECT");
            String host = bundle.getString("HOST");
            result = String.format(context.getString(R.string.conf_notice_message), subject, host, "");

        } catch (Exception ex) { /*do nothing */ }
        return result;
    }
}
