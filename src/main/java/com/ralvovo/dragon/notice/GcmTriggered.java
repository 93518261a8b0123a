/*
 * Formats gcm_is_triggered_by_ with the sensor name, the presser, the OPU_NAME and the EVENT_TIME
 * from the bundle.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvovo.wwalarmdragon.R;

public class GcmTriggered extends BaseMessage {

    public GcmTriggered(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String opuName, eventTime, replaceName, pressedBy;


            opuName = bundle.getString("OPU_NAME");
            eventTime = bundle.getString("EVENT_TIME");
            replaceName = bundle.getString("SENSOR_NAME");
            // An absent SENSOR_NAME falls back to the literal "DoorBell", but an empty one is kept
            // as is.
            if(replaceName == null)
                replaceName = "DoorBell";
            pressedBy =  bundle.getString("BY");

            String name;
            // A null or empty BY is replaced by the local_action text, e.g. BY "" gives the
            // local_action string as the second argument.
            if(TextUtils.isEmpty(pressedBy))
                name = context.getString(R.string.local_action);
            else
                name = pressedBy;

            return String.format(context.getString(R.string.gcm_is_triggered_by_), replaceName, name, opuName, eventTime);
        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
