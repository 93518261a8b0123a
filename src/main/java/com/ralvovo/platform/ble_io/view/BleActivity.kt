/*
 * Base activity for Bluetooth scan screens. It creates the presenter on API 18 and later and
 * implements the permission check and the enable dialog from ScanView, while subclasses supply
 * showDevice. checkPermissions calls onReady at once if coarse location is granted. Otherwise it
 * asks through PermissionHelper with a rationale, calls onReady when the permission is granted and
 * finishes the activity when it is denied.
 */
package com.ralvovo.platform.ble_io.view

import android.Manifest
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.model.PermissionHelper
import com.ralvovo.platform.ble_io.state.BluetoothPresenter
import com.ralvovo.wwalarmdragon.R

abstract class BleActivity : BaseActivity(), ScanView {

    private val locationPermissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION)

    private var rationaleMessage: String? = null

    private var presenter: BluetoothPresenter? = null

    /**
     * The dialog cannot be cancelled, so the user must either turn Bluetooth on through the
     * presenter or close the activity.
     */
    override fun showEnableBluetoothDialog() {
        val dialog = DragonUiHelper.createTwoButtonDialog(this, R.string.turn_on_bluetooth, R.string.turn_on_your_phones_bluetooth_to_allow_connection,
                R.string.smart_plug_turn_on, android.R.string.cancel, DialogInterface.OnClickListener { di, _ ->
                    di?.dismiss()
                    presenter?.enableBluetooth() },
                DialogInterface.OnClickListener { di, _ ->
                    di?.dismiss()
                    finish()
                })
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            presenter = BluetoothPresenter(this, this)
        }
    }

    /**
     * Every result is passed to PermissionHelper under this activity's fixed request code,
     * whatever requestCode arrived.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        PermissionHelper.getInstance().handleResult(this, REQUEST_CODE_BLE_ACTIVITY_PERMISSION,
                permissions, grantResults, rationaleMessage, false)
    }

    override fun checkPermissions(callback: ScanView.BleCallback) {
        if (PermissionHelper.getInstance().hasPermissions(this, locationPermissions)) {
            callback.onReady()
        } else {

            // The rationale is loaded once and then reused on later requests.
            if (rationaleMessage == null) {
                // Init the default string.
                rationaleMessage = getString(R.string.need_permission_location_scan_bt)
            }

            PermissionHelper.getInstance().requestPermissions(this, REQUEST_CODE_BLE_ACTIVITY_PERMISSION,
                    locationPermissions, rationaleMessage, object : PermissionHelper.Callback {
                override fun onGranted() {
                    callback.onReady()
                }

                override fun onDenied() {
                    finish()
                }
            })
        }
    }

    companion object {

        private const val REQUEST_CODE_BLE_ACTIVITY_PERMISSION = 5566
    }
}
