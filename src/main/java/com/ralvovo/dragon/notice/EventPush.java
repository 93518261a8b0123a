/*
 * Builds an event push text: the VALUENAME alert type is turned into a comma-joined list of
 * localized labels via DragonUiHelper.getAlertTypeLabels, then VALUENAME picks the geofence,
 * unclosed-device or general pattern.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Locale;

public class EventPush extends BaseMessage {

    EventPush(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        String result = "";
        try {
            String opuName = bundle.getString("OPU_NAME");
            String sensorName = bundle.getString("SENSOR_NAME");
            String eventTime = bundle.getString("EVENT_TIME");
            // The empty-string default keeps valueName non-null for the switch below, whose String
            // form would throw on null.
            String valueName = bundle.getString("VALUENAME", "");
            String geofenceName = bundle.getString("GEOFENCE_NAME");

            // Each entry is used as a string resource id.
            ArrayList<Integer> labels = DragonUiHelper.getAlertTypeLabels(valueName);
            StringBuilder labelsBuilder = new StringBuilder();
            for(Integer text : labels) {
                // The separator goes before every label except the first; e.g. two labels A and B
                // join as "A,B" with no space.
                if(labelsBuilder.length() > 0) {
                    labelsBuilder.append(",");
                }

                labelsBuilder.append(context.getString(text));
            }

            switch (valueName) {
                case "GEOFENCE_DETECTED_EXIT":
                // Entry and exit share one pattern, which additionally takes GEOFENCE_NAME.
                case "GEOFENCE_DETECTED_ENTRY": {
                    result = String.format(context.getString(R.string.geofence_event_notice_push_msg),
                            labelsBuilder.toString(), geofenceName, sensorName, opuName, eventTime);
                    break;
                }
                // This pattern omits the label list and formats with the default locale passed
                // explicitly.
                case "UNCLOSED": {
                    result = String.format(Locale.getDefault(), context.getString(R.string.notice_device_is_left_open),
                            sensorName, opuName, eventTime);
                    break;
                }
                default: {
                    result = String.format(context.getString(R.string.event_notice_push_msg),
                            labelsBuilder.toString(), sensorName, opuName, eventTime);
                    break;
                }
            }
        } catch (Exception ex) { /*do nothing */ }
        return result;
    }
}
