/*
 * Wizard page that scans for Wi-Fi networks and lists the 2.4 GHz ones, plus a fixed "other
 * network" entry, for the user to pick from. A scan starts when the page becomes visible and the
 * location permission is held, or when the page is enabled. The scan-results receiver is
 * registered between onStart and onStop; it filters the results and refills the list through
 * scanCallback. Tapping an entry stores its SSID (empty for the other entry) and its security flag
 * on the host, then moves the wizard on.
 */
package com.ralvovo.dragon.cda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvovo.model.PermissionHelper;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SelectWifiFragment extends WifiStepFragment {

    /**
     * A list entry; ArrayAdapter shows its toString value in the row. The isOther constructor
     * leaves secured at true, so the manual entry counts as secured.
     */
    private static class WifiNetwork {

        boolean secured = true;
        boolean isOther = false;
        String ssid;

        public WifiNetwork(boolean isOther, String ssid) {
            this.isOther = isOther;
            this.ssid = ssid;
        }

        public WifiNetwork(String ssid, boolean secured) {
            this.ssid = ssid;
            this.secured = secured;
        }

        @Override public String toString() {
            return this.ssid;
        }
    }

    private static final Comparator<? super WifiNetwork> openFirstComparator = new Comparator<WifiNetwork>() {

        @Override public int compare(WifiNetwork lhs, WifiNetwork rhs) {
            // Sorts the other entry after every scanned network and treats all the rest as equal.
            // For example, [Other, A, B] becomes [A, B, Other], and A and B keep their scan order
            // because the sort is stable.
            return lhs.isOther ? 1 : (rhs.isOther ? -1 : 0);
        }
    };

    private static final IntentFilter scanResultsFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

    private ArrayAdapter<WifiNetwork> apAdapter;

    ProgressBar progressBar;

    ListView apList;

    private WifiManager wifiManager;

    private WifiNetwork otherNetwork;

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context c, Intent intent) {
            Log.d("SelectWifiFragment", "scanReceiver received!");

            List<ScanResult> wifiList = wifiManager.getScanResults();

            List<WifiNetwork> ssids = null;
            // A null or empty scan leaves ssids null, which the callback ignores, so the list
            // keeps only the other entry and the progress bar stays visible.
            if (wifiList != null && wifiList.size() > 0) {
                ssids = new ArrayList<WifiNetwork>();

                for (ScanResult r : wifiList) {
                    // accept 2.4G wifi only
                    if (is24GHz(r.frequency)) {
                        ssids.add(new WifiNetwork(r.SSID, isSecured(r)));
                    }
                }
            }
            scanCallback.onScanResults(ssids);
        }
    };

    private interface ScanCallback {
        void onScanResults(List<WifiNetwork> ssids);
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override public void onScanResults(List<WifiNetwork> ssids) {
            if (ssids == null) {
                return;
            }

            Log.i("SelectWifiFragment", "got ap: " + ssids.size());
            apAdapter.clear();
            // The other entry is re-added each time the list is refilled, so it is never lost.
            apAdapter.add(otherNetwork);
            apAdapter.addAll(ssids);
            apAdapter.sort(openFirstComparator);

            progressBar.setVisibility(View.GONE);
        }
    };

    private String[] permissions = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};
    private String permissionMessage = "";

    /**
     * The message is looked up once and reused by onRequestPermissionsResult. On denial no scan
     * starts, and the list keeps only the other entry.
     */
    private void requestLocationPermission() {
        if (!PermissionHelper.getInstance().hasPermissions(getActivity(), permissions)) {
            if (permissionMessage.isEmpty())
                permissionMessage = getString(R.string.need_permission_location_get_wifi_ap);

            PermissionHelper.getInstance().requestPermissions(this, 5566, permissions, permissionMessage,
                    new PermissionHelper.Callback() {
                        @Override
                        public void onGranted() {
                            startScan();
                        }

                        @Override
                        public void onDenied() {
                            //Do nothing
                        }
                    });
        } else {
            startScan();
        }
    }

    private void startScan() {
        // The views and WifiManager are only set in onActivityCreated, so a call made before the
        // fragment is added does nothing.
        if (isAdded()) {
            progressBar.setVisibility(View.VISIBLE);
            apAdapter.clear();

            apAdapter.add(otherNetwork);
            wifiManager.startScan();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity rootView = getActivity();

        progressBar = (ProgressBar) rootView.findViewById(R.id.ap_list_in_progress);
        apList = (ListView) getActivity().findViewById(R.id.ap_list);
        apAdapter = new ArrayAdapter<WifiNetwork>(rootView, R.layout.ap_list_item, R.id.ap_list_ssid);
        apList.setAdapter(apAdapter);
        apList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (host != null) {
                    WifiNetwork network = apAdapter.getItem(position);

                    if (network.isOther) {
                        host.setRouterSsid("");
                    } else {
                        host.setRouterSsid(network.ssid);
                    }
                    host.setRouterSecured(network.secured);
                    host.moveToNextStep();
                }
            }
        });

        if(setupType == 2) {
            TextView title = (TextView) rootView.findViewById(R.id.select_ap_title);
            title.setText(getString(R.string.connect_sensor_wifi));
        }

        wifiManager = (WifiManager) rootView.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        otherNetwork = new WifiNetwork(true, getString(R.string.wifi_network_other));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().handleResult(this, 5566, permissions, grantResults, permissionMessage, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop, because unregistering a receiver that is
        // not registered throws.
        getActivity().registerReceiver(scanReceiver, scanResultsFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(scanReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("SelectWifiFragment", String.format(Locale.getDefault(), "isVisibleToUser:%b, isAdded:%b", isVisibleToUser, isAdded()));
        // Both checks are needed: the hint can arrive before the fragment is added, when
        // getActivity is still null.
        if (isVisibleToUser && isAdded()) {
            requestLocationPermission();
        }
    }

    private static boolean isSecured(ScanResult r) {
        return getSecurityType(r) != 0;
    }

    /**
     * Classifies a network by substrings of its capabilities string, with WEP checked first. For
     * example, "[WPA2-PSK-CCMP][ESS]" gives 2 and counts as secured, while "[ESS]" gives 0, an
     * open network.
     */
    private static int getSecurityType(ScanResult r) {
        if (r.capabilities.contains("WEP"))
            return 1;
        else if (r.capabilities.contains("PSK"))
            return 2;
        else if (r.capabilities.contains("EAP"))
            return 3;

        return 0;
    }

    private static boolean is24GHz(int freq) {
        return freq > 2400 && freq < 2500;
    }

    @Override
    public void enableNext() {
        // Starts a scan directly, without the permission check. The action button is hidden
        // because tapping a list entry is what advances the wizard.
        startScan();
        if (host != null) {
            host.showActionButton(R.string.next, View.INVISIBLE);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.select_ap;
    }
}
