/*
 * Formats stay-in-mode text for OPU_NAME, naming the sender only when one is given.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class StayInMode extends BaseMessage {
    public StayInMode(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            String by = bundle.getString("BY");

            // BY is shown only when FileUtils.hasText accepts it and it is not the literal
            // HOME8_RULE; e.g. BY "HOME8_RULE" gives the stay_in_mode pattern.
            if (FileUtils.hasText(by) && !"HOME8_RULE".equals(by))
                return String.format(context.getString(R.string.stay_in_mode_by), deviceName, by);

            return String.format(context.getString(R.string.stay_in_mode), deviceName);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
