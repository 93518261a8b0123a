/*
 * Dialog click handler that runs the share step for its ActionClickListener, calling
 * prepareVideoShare with that listener's adapter and view holder.
 */
package com.ralvovo.dragon.adapter;

import android.content.DialogInterface;

class DeferredClickListener implements DialogInterface.OnClickListener {
    final ActionClickListener outer;

    DeferredClickListener(final ActionClickListener actionClickListener) {
        this.outer = actionClickListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.outer.adapter.prepareVideoShare(this.outer.holder);
    }
}
