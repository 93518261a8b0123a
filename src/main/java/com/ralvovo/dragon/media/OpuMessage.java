package com.ralvovo.dragon.media;

import android.app.Activity;

/**
 * The emergency button's name for the siren popup of an OPU: it shows the same turn on / turn
 * off / cancel choices for the OPU's address.
 */
public class OpuMessage extends SirenControlPopup {

    public OpuMessage(Activity activity) {
        super(activity);
    }
}
