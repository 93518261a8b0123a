/*
 * Supplies the fixed replace_opu_fail string resource as the notice text, reading nothing from the
 * bundle.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class ReplaceOpuFail extends BaseMessage {
    public ReplaceOpuFail(Context context, Bundle bundle) {
        super(context, bundle);
    }
    @Override
    protected String buildMessage() {
        try {
            // Any lookup exception is dropped and the empty string returned.
            return context.getString(R.string.replace_opu_fail);
        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
