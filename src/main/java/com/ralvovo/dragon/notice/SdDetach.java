/*
 * Formats sd_detach_message with the OPU_NAME and DISPLAY bundle values, in that order.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class SdDetach extends BaseMessage {

    public SdDetach(Context context, Bundle bundle) {
        super(context, bundle);
    }
    @Override
    protected String buildMessage() {

        try {
            String opuName = bundle.getString("OPU_NAME");
            String display = bundle.getString("DISPLAY");

            int resId = R.string.sd_detach_message;
            // Missing values are passed as null; any lookup or format exception is swallowed and
            // gives the empty string.
            return String.format(context.getString(resId), opuName, display);

        } catch (Exception ex) { /*do nothing */ }

        return "";
    }
}
