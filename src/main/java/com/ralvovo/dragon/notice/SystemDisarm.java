/*
 * Formats the disarm notice for OPU_NAME, naming the sender from BY when one is given.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class SystemDisarm extends BaseMessage {
    public SystemDisarm(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            String by = bundle.getString("BY");
            int resId;
            // FileUtils.isNullOrEmpty accepting BY, or BY equal to HOME8_RULE, selects
            // system_is_disarm; any other BY selects system_is_disarm_by.
            if (FileUtils.isNullOrEmpty(by) || "HOME8_RULE".equals(by))
                resId = R.string.system_is_disarm;
            else
                resId = R.string.system_is_disarm_by;

            // BY is passed to both patterns; String.format ignores arguments a pattern does not
            // use.
            return String.format(context.getString(resId), deviceName, by);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
