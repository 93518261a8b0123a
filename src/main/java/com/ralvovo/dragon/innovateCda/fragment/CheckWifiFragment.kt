/*
 * Wi-Fi check step. Each time it resumes, it either asks the host once for coarse location
 * permission, or posts viewModel.handleAction() to run after the resume. The next view sends
 * EVENT_1 directly. An OPEN_WIFI_SETTING event opens the system Wi-Fi settings screen. Arguments
 * give a device type by ordinal and a miife flag. When the flag is false, the open-Wi-Fi tip image
 * and text are shown.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.PermissionResultListener
import com.ralvovo.dragon.innovateCda.view.ModelUpdateListener
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.model.PermissionHelper
import com.ralvovo.wwalarmdragon.R

class CheckWifiFragment : CdaBaseFragment(), ModelUpdateListener {


    private var permissionRequested = false


    companion object {

        /**
         * The device type is stored by ordinal. It reads back correctly only if the DeviceType
         * order is the same when onViewCreated decodes it.
         */
        fun newInstance(deviceType: DeviceType, miifeMode: Boolean): CheckWifiFragment {
            val bundle = Bundle()
            bundle.putInt("ARGUMENT_DEVICE_TYPE", deviceType.ordinal)
            bundle.putBoolean("ARGUMENT_MIIFE_MODE", miifeMode)
            val f = CheckWifiFragment()
            f.arguments = bundle
            return f
        }

    }

    override fun onModelChanged(status: ViewEvent) {
        // Other events are ignored. The base class delivers events only while this step is the
        // current state.
        if (status == ViewEvent.OPEN_WIFI_SETTING) {
            val settingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(settingsIntent)
        }
    }

    override val stateId: CdaState.StateId
        get() = CdaState.StateId.STATE_CHECK_WIFI_SETTING

    private var viewCache: HashMap<Any?, Any?>? = null

    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)

    override fun onResume() {
        super.onResume()

        val hasPermission = PermissionHelper.getInstance().hasPermissions(activity, locationPermissions)

        // The permission is requested through the host, which must implement
        // PermissionResultListener or the cast throws. The flag stops a second request within the
        // same resume cycle. onPause clears it only once the permission is held.
        if (!permissionRequested && !hasPermission) {
            permissionRequested = true
            (context as PermissionResultListener)
                    .onPermissionsResult(locationPermissions, context!!.getString(R.string.need_permission_location_get_wifi_ap))
        } else {
            // Reached when the permission is held, or when a request was already made. For
            // example, if the user returns without granting, the first resume requests and the
            // second resume lands here and still calls handleAction. It also resets the flag, so
            // the resume after that asks again.
            permissionRequested = false
            // The no-argument Handler posts to the current (main) looper, so handleAction runs
            // after onResume returns.
            Handler().post { viewModel.handleAction() }
        }
    }

    override fun onPause() {
        super.onPause()
        if (PermissionHelper.getInstance().hasPermissions(activity, locationPermissions)) {
            permissionRequested = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_check_wifi_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Throws if there are no arguments. A missing key gives 0, which is the first DeviceType.
        val cdaModelType = arguments?.getInt("ARGUMENT_DEVICE_TYPE", 0)!!

        // An ordinal outside the enum's range throws.
        val dtype = DeviceType.values()[cdaModelType]

        val bundle = arguments

        // When miife mode is on, the layout's default image and text stay.
        if (bundle != null && !bundle.getBoolean("ARGUMENT_MIIFE_MODE", false)) {
            view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.inno_cda_tip_openwifi)
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.text = getString(R.string.inno_cda_open_wifi)
        }

        // Replaces the listener the base class set on the same view. Here next calls
        // handleAction(EVENT_1) right away, instead of sending the delayed handleArguments
        // message.
        view.findViewById<View>(R.id.layout_common_cda_next).setOnClickListener { viewModel.handleAction(CdaState.Action.EVENT_1) }


    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

}
