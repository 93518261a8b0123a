/*
 * Base for notification texts: a subclass builds its text from the shared Context and Bundle in
 * buildMessage, and getMessage wraps that call so that an exception, a null result or an empty
 * result all come back as an empty string.
 */
package com.ralvovo.dragon.notice;

import android.content.Context;
import android.os.Bundle;

public abstract class BaseMessage {

    protected Context context;
    protected Bundle bundle;

    public BaseMessage(Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
        if (bundle != null) {
            String identifier = bundle.getString("IDENTIFIER");
        }
    }

    protected abstract String buildMessage();

    public String getMessage() {
        try {
            String message = buildMessage();
            if (message != null && !message.isEmpty()) {
                return message;
            }
        } catch (Exception ignored) {

        }
        return "";
    }

    @Override
    protected void finalize () {
        this.context = null;
        this.bundle = null;
    }

}
