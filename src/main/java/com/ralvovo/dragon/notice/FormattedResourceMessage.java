/*
 * Formats one string resource, chosen per instance by resId, with two bundle values in order:
 * OPU_NAME, then EVENT_TIME. EVENT_TIME falls back to "" when absent, and any failure, including a
 * null bundle, leaves the result empty.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

public class FormattedResourceMessage extends BaseMessage {

    private int resId;

    public FormattedResourceMessage(Context context, Bundle bundle, int resId) {
        super(context, bundle);
        this.resId = resId;
    }

    @Override
    protected String buildMessage() {

        String message = "";
        try {
            String opUnitNickName = bundle.getString("OPU_NAME");
            String eventTime = bundle.getString("EVENT_TIME", "");
            message = String.format(context.getString(resId), opUnitNickName, eventTime);
        } catch (Exception ignored) {

        }

        return message;
    }

}
