/*
 * Uses the bundle's MESSAGE value verbatim as the notice text.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

public class PlainMessage extends BaseMessage {
    public PlainMessage(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            // No resource lookup; a missing MESSAGE returns null rather than the empty string.
            return bundle.getString("MESSAGE");
        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
