/*
 * Builds a fixed notice text from the add_device_fail string resource; nothing is read from the
 * bundle.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class AddDeviceFail extends BaseMessage {
    public AddDeviceFail(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        // Any lookup exception is dropped; the method then returns an empty string.
        try {
            return context.getString(R.string.add_device_fail);
        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
