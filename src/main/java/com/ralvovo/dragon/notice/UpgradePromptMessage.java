/*
 * Returns the fixed upgrade_prompt_content_offline resource text and ignores the bundle, so every
 * upgrade notice reads the same. A failed resource lookup gives an empty string.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

import com.ralvovo.wwalarmdragon.R;

public class UpgradePromptMessage extends BaseMessage {

    public UpgradePromptMessage(Context context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected String buildMessage() {
        try {
            return context.getString(R.string.upgrade_prompt_content_offline);
        } catch (Exception e) {
            return "";
        }
    }

}
