/*
 * Shows the conference entries held by the MemberListManager singleton and opens the chosen one.
 * While resumed, the activity observes that manager, asks it for the list, and rebuilds the
 * adapter from its entries. Each GET_MLIST_ACK packet reloads the entries on the UI thread and
 * toggles between the list and the empty text. Tapping an entry connects through NettouchManager
 * with the credentials in default shared preferences, then starts OGConferenceDesktopViewActivity.
 * Observer registration is paired: it is added in onResume and removed in onPause, so list
 * refreshes only arrive while the screen is in the foreground.
 */
package com.ralvovo.dragon.conference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.adapter.ConferenceListAdapter;
import com.ralvovo.model.ServerEndpoint;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.wwalarmdragon.R;

import app.control.MemberListManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGConferenceActivity extends BaseActivity implements Observer {

    // Shows the "no conference" text when the list is empty, otherwise the list
    private void updateEmptyText()
    {
        try
        {
            View confListView = findViewById(R.id.confListView);
            View noConfText = findViewById(R.id.noConfText);
            if (conferenceAdapter.getCount()==0)
            {
                noConfText.setVisibility(View.VISIBLE);
                confListView.setVisibility(View.INVISIBLE);
            }
            else
            {
                noConfText.setVisibility(View.INVISIBLE);
                confListView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ee)
        {
        }
    }

    /**
     * Observer callbacks can come from whatever thread notifies the manager, so the adapter update
     * is posted to the UI thread.
     */
    private void refreshList()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Entries are read again from the manager on each refresh rather than kept in this
                // activity.
                ArrayList<ServerEndpoint> arr = MemberListManager.getInstance().getEntries();
                conferenceAdapter.setItems(arr);
                conferenceAdapter.notifyDataSetChanged();
                updateEmptyText();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conference);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Removing the observer here matches the addObserver in onResume, so a paused screen gets
        // no list refresh callbacks.
        MemberListManager.getInstance().deleteObserver(this);
    }

    private ConferenceListAdapter conferenceAdapter;
    /**
     * Set to the entry whose connection was started by the last accepted tap.
     */
    private ServerEndpoint lastSelectedItem;

    @Override
    protected void onResume()
    {
        super.onResume();
        // The observer is added before requestList so the acknowledgement packet cannot arrive
        // unobserved.
        MemberListManager.getInstance().addObserver(this);
        MemberListManager.getInstance().requestList();
        // A new adapter is built on each resume, seeded with the entries the manager already
        // holds.
        conferenceAdapter = new ConferenceListAdapter(this, MemberListManager.getInstance().getEntries());
        ListView listView = (ListView) findViewById(R.id.confListView);
        refreshList();
        listView.setAdapter(conferenceAdapter);
        updateEmptyText();
        listView.setOnItemClickListener(new ConferenceItemClickListener());
        disposeSessions();
    }

    class ConferenceItemClickListener implements AdapterView.OnItemClickListener
    {

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            try
            {
                ConferenceListAdapter adapter = (ConferenceListAdapter) adapterView.getAdapter();
                ServerEndpoint item = (ServerEndpoint) adapter.getItem(position);
                // Entries whose path is "0" are ignored on tap: no connect and no navigation.
                if (!item.getPath().equals("0"))
                {
                    lastSelectedItem = item;
                    
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OGConferenceActivity.this);
                    // Both credentials default to null when they were never stored, and are passed
                    // to connect as they are.
                    String uname=prefs.getString("uname", null);
                    String pwd=prefs.getString("pwd", null);
                    NettouchManager.getInstance().connect(item.getToken(),item.getPort(),uname,pwd, item.getHost());
                    Intent intent = new Intent(OGConferenceActivity.this, OGConferenceDesktopViewActivity.class);
                    // The desktop view receives the entry's getPassword value under the "subject"
                    // key.
                    intent.putExtra("subject", item.getPassword());
                    startActivity(intent);
                }
            }
            catch (Exception ex)
            {
                // Any failure while opening the entry is logged and the user stays on the list.
                Log.e("OGConferenceActivity", "Failed to open conference entry", ex);
            }
        }

    }

    @Override
    public void update(Observable observable, Object data)
    {
        // The cast assumes every notification from MemberListManager carries a Packet.
        Packet packet = (Packet) data;
        // Refresh the list once the member list has arrived
        if (packet.getGroupName().equals("GET_MLIST_ACK"))
        {
            refreshList();
        }
    }
}
