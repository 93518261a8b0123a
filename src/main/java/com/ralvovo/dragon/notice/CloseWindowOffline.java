/*
 * Chooses among four close_window_offline patterns by MODE and BY, then formats the chosen one
 * with OPU_NAME and BY.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class CloseWindowOffline extends BaseMessage {
    public CloseWindowOffline(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            String by = bundle.getString("BY");
            String mode = bundle.getString("MODE");

            int resId = R.string.close_window_offline_by;
            // MODE "2" selects the instaymode variant; the check below may still override it.
            if (mode!=null && mode.equals("2"))
                resId = R.string.close_window_offline_by_instaymode;
            // When FileUtils.isNullOrEmpty accepts BY or BY is HOME8_RULE, the sender-free pattern
            // replaces the choice; e.g. MODE "2" with BY "HOME8_RULE" ends at
            // close_window_offline_instaymode.
            if (FileUtils.isNullOrEmpty(by) || "HOME8_RULE".equals(by)) {
                resId = R.string.close_window_offline;
                if (mode!=null && mode.equals("2"))
                    resId = R.string.close_window_offline_instaymode;
            }

            return String.format(context.getString(resId), deviceName, by);
        } catch (Exception ex) { /*do nothing */ }

        return "";
    }
}
