/*
 * Hosts the history video screen by inflating its layout; onConfigurationChanged only defers to
 * the base class.
 */
package com.ralvovo.dragon.event;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.wwalarmdragon.R;

public class OGHistoryVideoActivity extends BaseActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_video_act);

    }
}
