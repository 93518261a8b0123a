package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

/**
 * The gateway confirmed a stay-arm request. Built like SystemArm in stay mode: the actor is named
 * when BY has text and is not HOME8_RULE.
 */
public class SetArmStayOnAck extends BaseMessage {
    public SetArmStayOnAck(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            String by = bundle.getString("BY");
            int resId = R.string.stay_in_mode_by;
            if (FileUtils.isNullOrEmpty(by) || "HOME8_RULE".equals(by)) {
                resId = R.string.stay_in_mode;
            }
            return String.format(context.getString(resId), deviceName, by);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
