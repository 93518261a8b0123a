/*
 * Dialog button handler that starts a video share for one pager item; while a product tour is
 * active it goes through the adapter's tour logging first, handing over a DeferredClickListener
 * that runs the same share step.
 */
package com.ralvovo.dragon.adapter;

import android.content.DialogInterface;

import com.ralvovo.model.ProductTourManager;

class ActionClickListener implements DialogInterface.OnClickListener {
    final ReplayPagerAdapter adapter;
    final ReplayPagerAdapter.ViewHolder holder;

    ActionClickListener(final ReplayPagerAdapter replayPagerAdapter, final ReplayPagerAdapter.ViewHolder holder) {
        this.adapter = replayPagerAdapter;
        this.holder = holder;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (ProductTourManager.isTourActive()) {
            this.adapter.logCameraAttemptFromTour(new DeferredClickListener(this));
        } else {
            this.adapter.prepareVideoShare(holder);
        }
    }
}
