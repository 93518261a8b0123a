/*
 * Gathers a Wi-Fi SSID and password for device setup, and sends them with a BSSID and an optional
 * WPA flag to the view model. In one mode the user picks a network from a dialog listing scanned
 * 2.4 GHz access points. In the same-network mode the phone's current network is used instead. The
 * scan receiver is registered only while the dialog is open and is removed on cancel, on dismiss
 * or in onDestroyView. A flag keeps register and unregister paired. onResume checks the location
 * permission, and onModelChanged turns an ERROR event into a message about the SSID or password.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.ModelUpdateListener
import com.ralvovo.dragon.innovateCda.view.PermissionResultListener
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.dragon.innovateCda.view.WifiApListAdapter
import com.ralvovo.model.PermissionHelper
import com.ralvovo.utils.Validator
import com.ralvovo.utils.WifiSwitcher
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class WifiApSetupFragment : CdaBaseFragment(), ModelUpdateListener {

    private val state = CdaState.StateId.STATE_SETUP_WIFI_AP

    /**
     * Decoded from the ARGUMENT_DEVICE_TYPE ordinal in onViewCreated; it only changes the title
     * text.
     */
    private lateinit var deviceType: DeviceType
    private lateinit var ssidTextView: TextView
    private lateinit var passwordEditText: EditText

    private lateinit var wifiHelper: WifiSwitcher

    private val scanFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    /**
     * The same list object is cleared and refilled on each scan broadcast and then handed to the
     * adapter.
     */
    private val scanResults = ArrayList<ScanResult>()

    /**
     * Assigned only in openDiscoverDialog, before the receiver is registered there, so onReceive
     * never runs before it is set.
     */
    private lateinit var apListAdapter: WifiApListAdapter

    private lateinit var wifiManager: WifiManager

    private val wifiScanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            Logger.log("wifiScanReceiver received data")

            // wifiManager is set in onAttach, which runs before any dialog can register this
            // receiver.
            val list = wifiManager.scanResults

            scanResults.clear()
            if (list != null && list.isNotEmpty()) {
                for (item in list) {
                    // Frequency is in MHz and both bounds pass. For example, 2437 (channel 6) is
                    // kept, while 5180 is skipped.
                    if ((2400 > item.frequency) || (2500 < item.frequency)) {
                        // Keep only access points in the 2.4 GHz band.
                        continue
                    }
                    scanResults.add(item)
                }
            }

            apListAdapter.setScanResults(scanResults)

        }
    }

    /**
     * Guards against registering twice and unregistering a receiver that is not registered.
     * Cancelling the dialog runs the cancel listener and then the dismiss listener, so unregister
     * is called twice and the second call returns early.
     */
    private var receiverRegistered = false

    private fun registerScanReceiver() {

        if (receiverRegistered) {
            // Already registered.
            return
        }
        // The flag is set before the call, so a failing registerReceiver still leaves it true.
        receiverRegistered = true

        context!!.registerReceiver(wifiScanReceiver, scanFilter)

    }

    private fun unregisterScanReceiver() {

        if (!receiverRegistered) {
            // Not registered.
            return
        }
        receiverRegistered = false

        // Failures here are printed, not rethrown, and the flag is already false.
        try {
            context!!.unregisterReceiver(wifiScanReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object Factory {
        /**
         * The device type travels as its ordinal and is read back with DeviceType.values(), so the
         * enum order must match on both sides. A missing value reads as 0, the first constant.
         */
        fun newInstance(deviceType: DeviceType, setupOnlySameNetwork: Boolean): WifiApSetupFragment {
            val bundle = Bundle()
            bundle.putInt("ARGUMENT_DEVICE_TYPE", deviceType.ordinal)
            bundle.putBoolean("ARGUMENT_SETUP_ONLY_SAME_NETWORK", setupOnlySameNetwork)
            val fragment = WifiApSetupFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Stops the request from repeating on every resume while permission is still missing. It is
     * cleared once the permission is present.
     */
    private var permissionRequested = false

    override fun onResume() {
        super.onResume()

        if (PermissionHelper.getInstance().hasPermissions(activity, permissions)) {
            permissionRequested = false
            viewModel.handleAction()
        } else {

            if (!permissionRequested) {
                permissionRequested = true

                // The host context must implement PermissionResultListener, or this cast throws
                // ClassCastException.
                val permissionResultListener = context as PermissionResultListener
                val description = context!!.getString(R.string.need_permission_location_get_wifi_ap)
                permissionResultListener.onPermissionsResult(permissions, description)
            }

        }

    }

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onDestroyView() {
        // Unregistered before super, so the receiver cannot update the adapter after the view is
        // gone.
        unregisterScanReceiver()
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // onAttach runs before onViewCreated, so both the manager and the switcher are ready when
        // the view is built.
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiHelper = WifiSwitcher(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_setup_wifi_ap_fragment, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // Title
        val titleTextView = v.findViewById<TextView>(R.id.title)

        val deviceTypeArg = arguments!!.getInt("ARGUMENT_DEVICE_TYPE", 0)
        val setupOnlySameNetwork = arguments!!.getBoolean("ARGUMENT_SETUP_ONLY_SAME_NETWORK", false)

        deviceType = DeviceType.values()[deviceTypeArg]
        if (deviceType == DeviceType.WIFI_IPCAM) {
            titleTextView.text = getString(R.string.connect_ipcam_wifi)
        }

        // Wi-Fi SSID
        ssidTextView = v.findViewById(R.id.choose_network_text_view)
        // Only the picker mode makes the SSID tappable. Same-network mode shows the current SSID,
        // or shows a toast and sends BACK when Wi-Fi is off or the SSID is null or empty.
        if (!setupOnlySameNetwork) {
            ssidTextView.setOnClickListener {
                openDiscoverDialog()
            }
        } else {
            val currentSsid = wifiHelper.currentSsid
            if (wifiManager.isWifiEnabled && !(currentSsid == null || currentSsid.isEmpty())) {
                ssidTextView.text = currentSsid
            } else {
                Toast.makeText(context, R.string.use_wifi_connection, Toast.LENGTH_LONG).show()
                viewModel.handleAction(CdaState.Action.BACK)
            }

        }

        // Password
        passwordEditText = v.findViewById(R.id.password_edit_text)

        // Next Button
        val nextButton = v.findViewById<View>(R.id.layout_common_cda_next)
        nextButton.setOnClickListener {
            DragonUiHelper.hideKeyboard(activity)

            val arguments = Bundle()

            val ssid = ssidTextView.text.toString()
            arguments.putString("ARGUMENT_SSID", ssid)
            arguments.putString("ARGUMENT_PASSWORD", passwordEditText.text.toString())

            // The tag is a ScanResult only after a pick in the dialog. Its capabilities text, for
            // example "[WPA2-PSK-CCMP][ESS]", contains "WPA", so the flag is set. When the flag
            // does not apply, ARGUMENT_WPA is left out rather than set false.
            val tag = ssidTextView.tag
            if (tag is ScanResult) {

                arguments.putString("ARGUMENT_BSSID", tag.BSSID)

                val capabilities = tag.capabilities
                if (capabilities.contains("WPA")) {
                    arguments.putBoolean("ARGUMENT_WPA", true)
                }

            } else if (setupOnlySameNetwork) {

                arguments.putString("ARGUMENT_BSSID", wifiHelper.currentBssid)

                val configuredNetwork = wifiHelper.findConfiguredNetwork(ssid)

                if (configuredNetwork != null) {
                    val allowedKeyManagement = configuredNetwork.allowedKeyManagement
                    // The WPA key is added only when a saved configuration exists and its key
                    // management set allows WPA-PSK.
                    if (allowedKeyManagement != null && allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                        arguments.putBoolean("ARGUMENT_WPA", true)
                    }
                }

            }

            // Nothing is validated here, so an empty SSID or short password is still sent.
            // onModelChanged shows the messages when the model reports ERROR.
            viewModel.handleArguments(arguments)
        }
    }

    private fun openDiscoverDialog() {

        // The sizes are minimums taken from the screen. For example, on a 1080×1920 display the
        // dialog is at least 864 px wide and 1344 px tall.
        val dialog = Dialog(context!!, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)

        @SuppressLint("InflateParams") val v = View.inflate(context!!, R.layout.inno_cda_wifi_ap_discover, null)

        val dialogWidth = (context!!.resources.displayMetrics.widthPixels * 0.8).toInt()
        v.minimumHeight = (context!!.resources.displayMetrics.heightPixels * 0.7).toInt()
        v.minimumWidth = dialogWidth

        // Scanned AP list.
        val recyclerView = v.findViewById<RecyclerView>(R.id.discovered_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // A new adapter is made on each open. Picking an item stores the whole ScanResult in the
        // tag so the next button can read its BSSID and capabilities.
        apListAdapter = WifiApListAdapter(object : WifiApListAdapter.OnApSelectedListener {
            override fun onItemSelected(wifiAp: ScanResult) {
                ssidTextView.setText(wifiAp.SSID, TextView.BufferType.NORMAL)
                ssidTextView.tag = wifiAp
                dialog.dismiss()
            }
        })

        recyclerView.adapter = apListAdapter

        dialog.setContentView(v)
        dialog.setCancelable(true)

        dialog.setOnCancelListener { dialogInterface ->
            unregisterScanReceiver()
            dialogInterface.dismiss()
        }
        dialog.setOnDismissListener { unregisterScanReceiver() }

        // The receiver is registered before startScan so the results broadcast is not missed.
        registerScanReceiver()
        wifiManager.startScan()

        dialog.show()

        // The progress bar is hidden after 2000 ms whether or not any results have arrived.
        v.postDelayed(ProgressHideTask(v), 2000)
    }

    /**
     * Only ERROR is handled, and the first failing rule wins. An empty SSID shows no_empty_field
     * and stops. A password such as "abc123" has 6 characters, under 8, and shows
     * less_than_8_charters. Otherwise the password goes to Validator.isValidPassword, and if that
     * returns false, pwd_unsupport_symbols is shown.
     */
    override fun onModelChanged(status: ViewEvent) {
        if (status == ViewEvent.ERROR) {
            val ssid = ssidTextView.text
            if (ssid.isEmpty()) {
                Toast.makeText(context!!, R.string.no_empty_field, Toast.LENGTH_SHORT).show()
                return
            }
            if (passwordEditText.text.length < 8) {
                Toast.makeText(context!!, R.string.less_than_8_charters, Toast.LENGTH_SHORT).show()
            } else if (!Validator.isValidPassword(passwordEditText.text)) {
                Toast.makeText(context!!, R.string.pwd_unsupport_symbols, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
