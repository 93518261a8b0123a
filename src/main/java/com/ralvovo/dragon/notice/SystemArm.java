/*
 * Formats the arm notice for OPU_NAME, picking between system_is_arm and stay_in_mode patterns by
 * MODE, each with or without the sender by BY.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class SystemArm extends BaseMessage {
    public SystemArm(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String deviceName = bundle.getString("OPU_NAME");
            String by = bundle.getString("BY");
            String mode = bundle.getString("MODE");
            int resId = R.string.system_is_arm_by;
            // MODE "2" switches to the stay-in pattern; the BY check below may override this.
            if (mode!=null && mode.equals("2"))
                resId = R.string.stay_in_mode_by;
            // E.g. MODE "2" with BY "Sam" ends at stay_in_mode_by, while MODE "2" with BY
            // "HOME8_RULE" ends at stay_in_mode.
            if (FileUtils.isNullOrEmpty(by) || "HOME8_RULE".equals(by)) {
                resId = R.string.system_is_arm;
                if (mode!=null && mode.equals("2"))
                    resId = R.string.stay_in_mode;
            }

            return String.format(context.getString(resId), deviceName, by);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
