package com.ralvovo.dragon.media;

import android.app.Activity;
import android.view.View;

/**
 * The emergency popup of an OPU: the siren controls of SirenControlPopup, addressed to the OPU
 * itself, so its own siren is sounded or silenced.
 */
public class OpuMessage {
    private final Activity activity;

    public OpuMessage(Activity activity) {
        this.activity = activity;
    }

    public void showPopup(String opuUid, View anchor) {
        new SirenControlPopup(activity).showPopup(opuUid, anchor);
    }
}
