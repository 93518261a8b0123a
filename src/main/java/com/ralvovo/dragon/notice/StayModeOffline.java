/*
 * Formats the instaymode close_window_offline text for OPU_NAME, with or without the sender.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class StayModeOffline extends BaseMessage {
    public StayModeOffline(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            String by = bundle.getString("BY");

            // Uses the _by pattern only when FileUtils.hasText accepts BY and BY is not
            // HOME8_RULE; otherwise the sender-free pattern takes just the device name.
            if (FileUtils.hasText(by) && !"HOME8_RULE".equals(by))
                return String.format(context.getString(R.string.close_window_offline_by_instaymode), deviceName, by);

            return String.format(context.getString(R.string.close_window_offline_instaymode), deviceName);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
