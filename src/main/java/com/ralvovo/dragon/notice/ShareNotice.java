/*
 * Builds share notice text from the sharer's first and last names, ordered by locale, plus
 * EVENT_TIME.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.wwalarmdragon.R;

public class ShareNotice extends BaseMessage {
    public ShareNotice(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String opuUID = bundle.getString("OPU_UID");
            String opuUserUID = bundle.getString("USER_UID");
            String firstName = bundle.getString("FIRST_NAME");
            String lastName = bundle.getString("LAST_NAME");
            String eventTime = bundle.getString("EVENT_TIME");
            String userName;
            // When DragonUiHelper.isAsianLocale returns true the last name leads; e.g. first "Ann"
            // and last "Lee" give "Lee Ann" there and "Ann Lee" otherwise.
            if(DragonUiHelper.isAsianLocale(context))
            {
                // String concatenation turns a missing name into the text null, e.g. "null Ann".
                userName = lastName+" "+firstName;
            }
            else
            {
                userName = firstName+" "+lastName;
            }
            return String.format(context.getString(R.string.share_notice_message), userName, eventTime);
        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
