/*
 * Describes a switch turning on, choosing a schedule, local or named-actor pattern from the BY
 * bundle value.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvovo.wwalarmdragon.R;

public class SwitchOn extends BaseMessage {

    public SwitchOn(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        String result = "";
        try {
            String sensorName = bundle.getString("SENSOR_NAME");
            // A missing sensor name becomes blank text rather than null.
            if(sensorName == null)
                sensorName = "";
            String value = "";
            String switchBy =  bundle.getString("BY");

            // HOME8_SCHEDULE is tested first and the constant receiver makes it null-safe; null or
            // empty BY then selects switch_on_local, any other value switch_on_by.
            if ("HOME8_SCHEDULE".equals(switchBy)) {
                value = String.format(context.getString(R.string.switch_on), sensorName);
            } else if (TextUtils.isEmpty(switchBy)) {
                value = String.format(context.getString(R.string.switch_on_local), sensorName);
            } else {
                value = String.format(context.getString(R.string.switch_on_by), sensorName, switchBy);
            }
            result = value;
        } catch (Exception ex) { /*do nothing */ }
        return result;
    }

}
