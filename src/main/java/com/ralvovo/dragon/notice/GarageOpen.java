/*
 * Produces garage opener press text, with a rule-triggered pattern for identifier
 * GARAGE_OPEN_HOME8_RULE and a pressed-by pattern otherwise.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

public class GarageOpen extends BaseMessage {

    /**
     * Captured from IDENTIFIER when the object is built, then read by buildMessage.
     */
    private String identifier;
    public GarageOpen(Context context, Bundle bundle) {
        super(context, bundle);

        identifier = bundle.getString("IDENTIFIER");
    }

    @Override
    protected String buildMessage() {
        try {
            // The garage_opener resource is passed as the fallback argument for the device name.
            String opuName = FileUtils.getStringOrDefault(bundle.getString("OPU_NAME"), context, R.string.garage_opener);

            if("GARAGE_OPEN_HOME8_RULE".equals(identifier)) {

                return String.format(context.getString(R.string.is_pressed), opuName);

            } else {

                String pressedBy = bundle.getString("BY");
                String name;
                // TextUtils.isEmpty covers both null and empty, so a missing presser is shown as
                // the local_action text.
                if (TextUtils.isEmpty(pressedBy))
                    name = context.getString(R.string.local_action);
                else
                    name = pressedBy;

                return String.format(context.getString(R.string.is_pressed_by_), opuName, name);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
