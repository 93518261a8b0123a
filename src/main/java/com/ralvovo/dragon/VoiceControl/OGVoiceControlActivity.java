/*
 * Shows the voice-control pager and passes it the text returned by the speech recognizer. A
 * recognition result that arrives before the pager adapter exists is held in pendingCommand and
 * handed over when onResume builds the adapter. The pager is shown only while AppSession reports a
 * login; otherwise a no-service message takes its place.
 */
package com.ralvovo.dragon.VoiceControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.VoiceControlPage;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.control.NoticeLogManager;
import util.log.Logger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

@Deprecated
public class OGVoiceControlActivity extends BaseActivity implements Observer {

    private ViewPager viewPager;
    private VoiceControlPage pagerAdapter;
    private TextView noServiceText;
    private CirclePageIndicator pageIndicator;
    /**
     * Holds a recognized phrase until onResume creates pagerAdapter; null means nothing is
     * waiting.
     */
    private String pendingCommand;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 120 that finished with RESULT_OK are used, and only the
        // first entry of EXTRA_RESULTS, which is the recognizer's best match.
        if (requestCode == 120 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = textMatchList.get(0);
            Logger.debug("spokenText: %s", spokenText);
            // onActivityResult runs before onResume, so if the activity was recreated while the
            // recognizer was open, pagerAdapter is still null here and the phrase waits in
            // pendingCommand.
            if (pagerAdapter != null) {
                pagerAdapter.setCommand(spokenText);
            } else {
                pendingCommand = spokenText;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_control);
        ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
        bar.setTitle(getString(R.string.voice_control));
        bar.setOnActionBarListener(new FinishActivityListener(this));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DragonUiHelper.setupTabBar(this, R.drawable.tab_voicecontrol);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters this observer from both managers while the screen is in the background.
        NoticeLogManager.Companion.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        noServiceText = (TextView) findViewById(R.id.noVoiceControlService);
        viewPager = (ViewPager) findViewById(R.id.voiceControlPager);
        // A new adapter is built on every resume and replaces any earlier one. A waiting command
        // is delivered to it and then cleared so it is applied only once.
        pagerAdapter = new VoiceControlPage(this);
        viewPager.setAdapter(pagerAdapter);
        if (pendingCommand != null) {
            pagerAdapter.setCommand(pendingCommand);
            pendingCommand = null;
        }

        pageIndicator = (CirclePageIndicator) findViewById(R.id.voiceControlPageIndicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setVisibility(View.INVISIBLE);
        // Without a login the pager is hidden behind the no-service text and the inherited
        // isResumed flag is set to true.
        if (AppSession.isLoggedIn()) {
            viewPager.setVisibility(View.VISIBLE);
            noServiceText.setVisibility(View.GONE);
        } else {
            viewPager.setVisibility(View.GONE);
            noServiceText.setVisibility(View.VISIBLE);
            Logger.debug("onResume() not connected yet, update list and ui later.");
            isResumed = true;
        }
    }

    /**
     * The observer callback has an empty body, so notifications from the managers change nothing
     * on this screen.
     */
    @Override
    public void update(Observable observable, Object data) {
    }
}
