/*
 * Formats a caller-chosen string resource with the OPU_NAME and EVENT_TIME bundle values, so one
 * class serves many event types.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

public class ResourceEvent extends BaseMessage {

    /**
     * Pattern resource id given by the caller.
     */
    private int resId;
    public ResourceEvent(Context context, Bundle bundle, int resId) {
        super(context, bundle);
        this.resId = resId;
    }

    @Override
    protected String buildMessage() {
        String result = "";
        try {
            String opuName = bundle.getString("OPU_NAME");
            String eventTime = bundle.getString("EVENT_TIME");
            // A missing time becomes blank text instead of null.
            if(eventTime == null)
                eventTime = "";
            result = String.format(context.getString(resId), opuName, eventTime);
        } catch (Exception ex) { /*do nothing */ }
        return result;
    }
}
