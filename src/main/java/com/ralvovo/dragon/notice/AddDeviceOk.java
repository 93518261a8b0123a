/*
 * Formats the add_device_ok string resource with the DISPLAYNAME value from the bundle.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class AddDeviceOk extends BaseMessage {
    public AddDeviceOk(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            // A missing DISPLAYNAME yields null; any lookup or format exception yields the empty
            // string.
            String displayName = bundle.getString("DISPLAYNAME");
            return String.format(context.getString(R.string.add_device_ok), displayName);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
