/*
 * Turns a curtain event into text by mapping IDENTIFIER to the open, close or stop pattern, filled
 * with the sensor name and the BY value.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class CurtainEvent extends BaseMessage {
    public CurtainEvent(Context context, Bundle bundle) {
        super(context, bundle);
    }
    @Override
    protected String buildMessage() {
        try {
            String identifier, sensorName, by, opuName, time;
            sensorName = bundle.getString("SENSOR_NAME");
            opuName = bundle.getString("OPU_NAME");
            by =  bundle.getString("BY");
            time =  bundle.getString("STANDARD_TIME");
            identifier =  bundle.getString("IDENTIFIER");

            // A missing sensor name becomes blank text instead of the word null.
            if(sensorName == null)
                sensorName = "";

            // The match ignores case and is null-safe because the constant is the receiver; an
            // unknown or absent IDENTIFIER falls through to the empty string.
            if("CURTAIN_OPEN".equalsIgnoreCase(identifier))
                return String.format(context.getString(R.string.curtain_open), sensorName, by);
            else if("CURTAIN_CLOSE".equalsIgnoreCase(identifier))
                return String.format(context.getString(R.string.curtain_close), sensorName, by);
            else if("CURTAIN_STOP".equalsIgnoreCase(identifier))
                return String.format(context.getString(R.string.curtain_stop), sensorName, by);

        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
