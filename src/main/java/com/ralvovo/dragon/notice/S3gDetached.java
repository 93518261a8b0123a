/*
 * Formats the s3g_detached string resource with the OPU_NAME bundle value.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class S3gDetached extends BaseMessage {
    public S3gDetached(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            String opuName = bundle.getString("OPU_NAME");
            // A missing name is passed as null; a lookup or format exception yields the empty
            // string.
            return String.format(context.getString(R.string.s3g_detached), opuName);

        } catch (Exception ex) { /*do nothing */ }
        return "";
    }
}
