/*
 * Formats set_arm_on_fail_message with the OPU_NAME bundle value.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class SetArmOnFail extends BaseMessage {
    public SetArmOnFail(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            // A missing OPU_NAME is passed as null; an exception from the lookup or the format
            // falls through to the empty string.
            return String.format(context.getString(R.string.set_arm_on_fail_message), deviceName);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
