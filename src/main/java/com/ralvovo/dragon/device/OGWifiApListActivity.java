/*
 * Lists the Wi-Fi networks reported for one agent and lets the user pick one, or open the edit
 * screen for it. On resume, if logged in, it clears the manager's lists and sends three requests
 * for this agent. The replies reach update() as packets from the observed WifiApManager, filtered
 * by AGENT_UID. List replies rebuild the adapter on the UI thread. The config-info reply stores
 * the current SSID and, when a strength is given, shows the current-network panel. Taps either
 * toggle the adapter's selected position or open OGWifiApModifyActivity for a result.
 */
package com.ralvovo.dragon.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.dragon.adapter.WifiApListAdapter;
import com.ralvovo.model.Item;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.WifiApCommands;
import app.control.WifiApManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OGWifiApListActivity extends BaseActivity implements Observer, AdapterView.OnItemClickListener {

    /**
     * Request code shared by every modify screen opened from here, so onActivityResult can
     * recognise their replies.
     */
    private static final int REQ_OK = 1;

    private ArrayList<Item> wifiList;
    private ArrayList<Item> configuredNetworks;
    private WifiApListAdapter adapter;
    private ListView listView;
    private String agentUid;
    /**
     * Filled from the latest WIFI_CONFIG_INFO packet even when no strength arrives, so onItemClick
     * can spot the connected network while the panel is still hidden.
     */
    private String currentSsid;
    private LinearLayout currentWifiLayout;
    private TextView networkNameView;
    private ImageView signalIcon;
    private AlertDialog dialog;

    /**
     * Scrolls back to the top of the list when a modify screen opened with REQ_OK finishes with
     * RESULT_OK.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == REQ_OK && resultCode == Activity.RESULT_OK)
            listView.setSelection(0);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_ap_list);

        String addDevice = getString(R.string.edit_ipcam);

        //create actionBar
        ActionBar mActionBar = (ActionBar) findViewById(R.id.action_bar);
        mActionBar.setTitle(getString(R.string.wifi));
        mActionBar.setOnActionBarListener(new FinishActivityListener(this));

        Intent intent = getIntent();
        // Every packet accepted by update() must carry this agent id; if the extra is absent, all
        // packets are ignored.
        agentUid = intent.getStringExtra("AGENT_UID");

        configuredNetworks = WifiApManager.getInstance().getConfigList();
        // Capped at 40 entries by truncateList; the refresh in reloadLists applies the same
        // cap.
        wifiList = truncateList(WifiApManager.getInstance().getSignalList());

        adapter = new WifiApListAdapter(this, wifiList, configuredNetworks, agentUid);
        listView = (ListView) findViewById(R.id.wifi_ap_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The observer is removed again in onDestroy, so it lives only as long as this activity.
        WifiApManager.getInstance().addObserver(this);

        currentWifiLayout = (LinearLayout) findViewById(R.id.current_wifi_info);
        currentWifiLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String currentNetworkName = networkNameView.getText().toString();
                // Opens the edit screen without asking for a result, passing the SSID shown in the
                // panel and no config id.
                OGWifiApModifyActivity.startModifyActivity(OGWifiApListActivity.this, currentNetworkName, agentUid, null, OGWifiApModifyActivity.TYPE_CURRENT);
            }
        });

        networkNameView = (TextView) findViewById(R.id.wifi_network_name);
        signalIcon = (ImageView) findViewById(R.id.wifi_network_signal);

        // Kept hidden until a WIFI_CONFIG_INFO packet with a non-empty strength arrives.
        currentWifiLayout.setVisibility(View.GONE);
    }

    public void onDestroy() {
        super.onDestroy();
        WifiApManager.getInstance().deleteObserver(this);
    }

    // callback must be OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            WifiApListAdapter wifiApListAdapter = (WifiApListAdapter) parent.getAdapter();
            final Item item = (Item) wifiApListAdapter.getItem(position);
            final View clickedView = view;
            // The "PELLENOR_C4MI" entry can never be selected or edited; tapping it only shows the
            // error dialog.
            if (item.getId() != null && item.getId().equals("PELLENOR_C4MI")) {
                showUnselectableError();
                return;
            }

            final int selected = wifiApListAdapter.getSelectedPosition();
            // Tapping a row other than the selected one selects it; tapping the selected row
            // clears the selection. For example, with row 3 selected, tapping row 5 gives checked
            // true and position 5, while tapping row 3 again gives checked false and position -1.
            final boolean checked = selected != position;

            // Asks for confirmation only when the user taps the currently connected network while
            // it is already selected, that is, when the tap would deselect it.
            if (item.getId() != null && item.getId().equals(currentSsid) && !checked) {
                final WifiApListAdapter wifiListAdatpter = wifiApListAdapter;
                final boolean checkedCopy = checked;

                DragonUiHelper.createConfirmDialog(this, R.string.wifi, R.string.add_network_confirm, R.string.continue_str,
                        R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same steps as the direct branch below, run only after the user
                                // confirms; checkedCopy is always false here, so the selection
                                // becomes -1.
                                if (!item.isFixed()) {
                                    if (item.isEnabled()) {
                                        setItemChecked(selected, false);
                                        wifiListAdatpter.setSelectedPosition(checkedCopy ? position : -1);
                                        setCheckBoxChecked(clickedView, checkedCopy);
                                        wifiListAdatpter.confirmSelection();
                                    } else {
                                        openModifyForResult(OGWifiApListActivity.this, item, agentUid, OGWifiApModifyActivity.TYPE_LIST);
                                    }
                                }
                            }
                        }).show();
            } else if (!item.isFixed()) {
                if (item.isEnabled()) {
                    // Unticks the old row's checkbox before moving the selection, so at most one
                    // visible checkbox stays ticked.
                    setItemChecked(selected, false);
                    wifiApListAdapter.setSelectedPosition(checked ? position : -1);
                    setCheckBoxChecked(clickedView, checked);
                    wifiApListAdapter.confirmSelection();
                } else {
                    // Items that are not enabled cannot be toggled; they open the edit screen for
                    // a result instead.
                    openModifyForResult(this, item, agentUid, OGWifiApModifyActivity.TYPE_LIST);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppSession.isLoggedIn()) {
            // The lists are cleared before the new requests go out, so replies rebuild from an
            // empty state instead of adding to stale entries.
            WifiApManager.getInstance().clearLists();
            WifiApCommands.getInstance().requestWifiConfigInfo(agentUid);
            WifiApCommands.getInstance().requestWifiList(agentUid);
            WifiApCommands.getInstance().requestWifiConfigList(agentUid);
        }
    }

    /**
     * May be called off the UI thread, so every view change below goes through runOnUiThread.
     */
    public void update(Observable observable, Object data) {
        try {
            Packet eventPacket = (Packet) data;
            String groupName = eventPacket.getGroupName();

            if (groupName.equals("WIFI_LIST") || groupName.equals("WIFI_CONFIG_LIST")) {
                String agentUid = eventPacket.lookupValue("AGENT_UID");
                // A packet for another agent, or any packet when no agent id is known, leaves the
                // screen unchanged.
                if (this.agentUid == null || !agentUid.equals(this.agentUid)) {
                    return;
                }
                reloadLists();
            } else if (groupName.equals("WIFI_CONFIG_INFO")) {
                String agentUid = eventPacket.lookupValue("AGENT_UID");
                if (this.agentUid == null || !agentUid.equals(this.agentUid)) {
                    return;
                }

                String ssid = eventPacket.lookupValue("SSID");
                String wifiStrength = eventPacket.lookupValue("WIFI_STRENGTH");
                currentSsid = ssid;

                if (wifiStrength == null || "".equals(wifiStrength)) {
                    return;
                }

                Log.i("OGWifiApListActivity", "WIFI_CONFIG_INFO ssid:" + ssid + " strength:" + wifiStrength);
                showCurrentWifi(ssid, wifiStrength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * subList returns a view backed by the manager's list, so it is copied into a new ArrayList;
     * 55 entries give the first 40, 12 entries give all 12.
     */
    private ArrayList<Item> truncateList(ArrayList<Item> list) {
        List<Item> truncated = list.subList(0, Math.min(list.size(), 40));
        return new ArrayList<Item>(truncated);
    }

    public static void openModifyForResult(Context context, Item item, String agentUid, String type) {
        // Passes the item's id as the SSID and its title in the config-id slot.
        OGWifiApModifyActivity.startModifyActivityForResult(context, item.getId(), agentUid, item.getTitle(), type, REQ_OK);
    }


    private void showCurrentWifi(final String ssid, final String strength) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentWifiLayout.setVisibility(View.VISIBLE);
                networkNameView.setText(ssid);
                // The strength string is parsed as an integer, then mapped through
                // MathUtils.wrapIndex to a position in WIFI_SIGNAL_ICONS.
                int signalIndex = MathUtils.wrapIndex(Integer.valueOf(strength), WifiApManager.WIFI_SIGNAL_ICONS.length);
                signalIcon.setImageResource(WifiApManager.WIFI_SIGNAL_ICONS[signalIndex]);
            }
        });
    }

    /**
     * Converts an adapter position into a child index, because only visible rows have views. With
     * the first visible row at 10, position 12 maps to child 2. Positions off screen, including
     * -1, do nothing, and so do rows without exactly two children.
     */
    public void setItemChecked(int position, boolean checked) {
        int localPos = position - listView.getFirstVisiblePosition();
        if (localPos >= 0 && localPos < listView.getChildCount()) {
            LinearLayout lg = (LinearLayout) listView.getChildAt(localPos);
            if (lg.getChildCount() != 2) return;
            setCheckBoxChecked(lg, checked);
        }
    }

    private void setCheckBoxChecked(View clickedView, boolean checked) {
        CheckBox cb = (CheckBox) clickedView.findViewById(R.id.wifi_network_selected);
        if (cb != null) {
            cb.setChecked(checked);
        }
    }

    private void reloadLists() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applies the same 40-entry cap as onCreate and hands the fresh lists to the
                // adapter before it rebuilds and redraws.
                wifiList = truncateList(WifiApManager.getInstance().getSignalList());
                configuredNetworks = WifiApManager.getInstance().getConfigList();
                adapter.setScannedNetworks(wifiList);
                adapter.setSavedNetworks(configuredNetworks);
                adapter.rebuildItems();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showUnselectableError() {
        showErrorDialog(R.string.add_network_code_3403);
    }

    private void showErrorDialog(int resId) {
        // Dismisses any earlier error dialog first, so repeated taps leave only one on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = DragonUiHelper.createAlertDialog(this, R.string.error, resId, R.string.ok, null);
        dialog.show();
    }
}
