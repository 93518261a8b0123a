/*
 * Maps a dimmer IDENTIFIER of DIMMED or BRIGHT, compared without case, to its pattern filled with
 * the sensor name and BY value.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class DimmerEvent extends BaseMessage {
    public DimmerEvent(Context context, Bundle bundle) {
        super(context, bundle);
    }
    @Override
    protected String buildMessage() {
        try {
            String identifier, sensorName, by, opuName, time;
            sensorName = bundle.getString("SENSOR_NAME");
            opuName = bundle.getString("OPU_NAME");
            by =  bundle.getString("BY");
            time =  bundle.getString("TIME");
            identifier =  bundle.getString("IDENTIFIER");

            // Replaced with blank text so a missing name never appears as null.
            if(sensorName == null)
                sensorName = "";

            // Any other identifier, including null, reaches the empty-string return; exceptions
            // are printed and also end there.
            if("DIMMED".equalsIgnoreCase(identifier))
                return String.format(context.getString(R.string.dimmer_dimmed), sensorName, by);
            else if("BRIGHT".equalsIgnoreCase(identifier))
                return String.format(context.getString(R.string.dimmer_brightening), sensorName, by);

        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
