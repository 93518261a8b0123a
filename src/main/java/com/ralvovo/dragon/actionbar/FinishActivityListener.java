/*
 * Closes the activity it was given when the action bar's home button is clicked, and ignores
 * clicks on every other item.
 */
package com.ralvovo.dragon.actionbar;

import android.app.Activity;

public class FinishActivityListener implements ActionBar.OnActionBarListener {

    private Activity activity;

    public FinishActivityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionBarItemClick(int position) {
        // -1 is the home button
        if(position== -1)
            activity.finish();
    }
}
