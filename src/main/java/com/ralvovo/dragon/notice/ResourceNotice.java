/*
 * Formats a caller-chosen string resource with the bundle's OPU_NAME and EVENT_TIME.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

public class ResourceNotice extends BaseMessage {
    /**
     * Package-visible pattern resource id set by the constructor.
     */
    int resId;
    public ResourceNotice(Context context, Bundle bundle, int resId) {
        super(context, bundle);
        this.resId = resId;
    }

    @Override
    protected String buildMessage() {
        try {
            String opuName, eventTime;

            opuName = bundle.getString("OPU_NAME");
            eventTime = bundle.getString("EVENT_TIME");
            // Null values pass through unchanged; exceptions are printed and give the empty
            // string.
            return String.format(context.getString(resId), opuName, eventTime);

        } catch (Exception ex) { ex.printStackTrace(); }
        return "";
    }
}
