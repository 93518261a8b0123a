/*
 * Converts a door event to text: IDENTIFIER picks an opened, closed or stopped pattern, and the
 * _BY cases name BY only when SourceTypeResolver resolves it to USER, while the _LOCAL cases name
 * local_action instead.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.utils.SourceTypeResolver;
import com.ralvovo.wwalarmdragon.R;

public class DoorEvent extends BaseMessage {
    /**
     * The constructor is package-private, so instances are created only from within this package.
     */
    DoorEvent(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String openBy, identifier, sensorName;
            identifier = bundle.getString("IDENTIFIER");
            sensorName = bundle.getString("SENSOR_NAME");
            openBy =  bundle.getString("BY");
            // A switch on a null String throws NullPointerException, so null is mapped to an empty
            // string, which then takes the default branch.
            if(identifier == null)
                identifier = "";

            if(sensorName == null)
                sensorName = "";

            switch (identifier) {
                case "OPEN_DOOR":
                    return String.format(context.getString(R.string.door_opened), sensorName);
                case "OPEN_DOOR_BY":
                    // Any result other than USER falls back to the plain door_opened text, so BY
                    // is not shown for those sources.
                    SourceTypeResolver.SourceType sourceType = SourceTypeResolver.INSTANCE.resolve(openBy);
                    return sourceType == SourceTypeResolver.SourceType.USER?
                            String.format(context.getString(R.string.door_opened_by), sensorName, openBy)
                            :String.format(context.getString(R.string.door_opened), sensorName);
                case "CLOSE_DOOR":
                    return String.format(context.getString(R.string.door_closed), sensorName);
                case "CLOSE_DOOR_BY":
                    // The variable declared in the OPEN_DOOR_BY case stays in scope for later
                    // cases of the same switch block and is reassigned here.
                    sourceType = SourceTypeResolver.INSTANCE.resolve(openBy);
                    return sourceType == SourceTypeResolver.SourceType.USER?
                            String.format(context.getString(R.string.door_closed_by), sensorName, openBy)
                            :String.format(context.getString(R.string.door_closed), sensorName);
                case "STOP_DOOR_BY":
                    sourceType = SourceTypeResolver.INSTANCE.resolve(openBy);
                    return sourceType == SourceTypeResolver.SourceType.USER?
                            String.format(context.getString(R.string.door_stopped_by), sensorName, openBy)
                            :String.format(context.getString(R.string.door_stopped), sensorName);
                case "OPEN_DOOR_LOCAL":
                    return String.format(context.getString(R.string.door_opened_by), sensorName, context.getString(R.string.local_action));
                case "CLOSE_DOOR_LOCAL":
                    return String.format(context.getString(R.string.door_closed_by), sensorName, context.getString(R.string.local_action));
                default:
                    break;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
