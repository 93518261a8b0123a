/*
 * Formats the new_meeting_by resource with the bundle's SUBJECT followed by DISPLAYNAME. Any
 * exception, such as a null bundle or a missing resource, returns an empty string.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class NewMeetingMessage extends BaseMessage {

    public NewMeetingMessage(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String subject = bundle.getString("SUBJECT");
            String inviterId = bundle.getString("DISPLAYNAME");
            return String.format(context.getString(R.string.new_meeting_by), subject, inviterId);
        } catch (Exception e) {
            return "";
        }
    }

}
