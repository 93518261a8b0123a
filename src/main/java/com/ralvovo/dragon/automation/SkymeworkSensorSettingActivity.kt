/*
 * Lets the user pick, from a single-choice list, the action taken on foreign-matter detection for
 * one sensor, and keeps that choice in sync with a sensor setting service. onStart starts the
 * service and, when logged in, fetches the current setting; onStop stops it. Tapping a row sends
 * that row's position as the new setting. Both kinds of reply pass through a main-looper handler
 * into applyResult, which either records the confirmed row or, on failure, re-checks the previous
 * one. The sensor is found from the SENSOR_UID extra, and the screen finishes if it can't be
 * found.
 */
package com.ralvovo.dragon.automation

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.FinishActivityListener
import com.ralvovo.dragon.device.sensorsetting.SensorSettingService
import com.ralvovo.dragon.device.sensorsetting.SensorSettingServiceImpl
import com.ralvovo.dragon.device.sensorsetting.SensorSetting
import com.ralvovo.dragon.ui.SingleChoiceListFragment
import com.ralvovo.model.SensorInfo
import com.ralvovo.utils.FileUtils
import com.ralvovo.wwalarmdragon.R

import app.control.AppSession
import app.control.DeviceManager

import util.log.Logger

class SkymeworkSensorSettingActivity : SingleChoiceListFragment() {
    /**
     * Stays null when the lookup fails, and requests then use an empty sensor id.
     */
    private var sensor: SensorInfo? = null
    private var sensorService: SensorSettingService = SensorSettingServiceImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setup title bar
        getActionBarView().setTitle(getString(R.string.garage_door_operation_setting))
        titleLayout.visibility = View.VISIBLE
        titleView.text = getString(R.string.action_for_foreign_matter_detection)
        titleView.gravity = Gravity.START
        getListView().adapter = ArrayAdapter<String>(
            this, R.layout.simple_list_item_single_choice,
            android.R.id.text1, resources.getStringArray(R.array.skymework_sensor_setting_list)
        )

        // set action bar
        getActionBarView().setOnActionBarListener(FinishActivityListener(this))

        // get the sensor
        val sensorId = intent.getStringExtra(SENSOR_UID)
        // An empty id short-circuits, so findSensor runs only for a non-empty id; its result is
        // stored in sensor either way.
        val hasSensor = !FileUtils.isNullOrEmpty(sensorId) && DeviceManager.getInstance().findSensor(sensorId).also {
            sensor = it
        } != null
        if (!hasSensor) {
            Logger.log("Failed to obtain sensor info")
            finish()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        super.onItemClick(parent, view, position, id)

        // send request to update sensor setting
        DragonUiHelper.showLockDialog(API_TIMEOUT)
        // The row position is the setting value, so tapping the third row sends "2".
        sensorService.updateSetting(
            SensorSetting(sensor?.sensorId ?: "", position.toString()),
            object : SensorSettingService.ResponseCallback<SensorSetting> {
                override fun onResult(result: SensorSetting) {
                    // Results go through the main-looper handler, so the list and Toast are only
                    // touched on the main thread.
                    handler.sendMessage(handler.obtainMessage(9527, result))
                }
            })
    }

    override fun onStart() {
        super.onStart()

        // init request data
        sensorService.start()

        // send request to fetch sensor setting
        if (AppSession.isLoggedIn()) {
            DragonUiHelper.showLockDialog(API_TIMEOUT)
            sensorService.fetchSetting(
                sensor?.sensorId ?: "",
                object : SensorSettingService.ResponseCallback<SensorSetting> {
                    override fun onResult(result: SensorSetting) {
                        // Fetch replies use a different message code than updates so the handler
                        // also checks the confirmed row.
                        handler.sendMessage(handler.obtainMessage(1234, result))
                    }
                })
        }
    }

    override fun onStop() {
        super.onStop()

        // clean request data
        sensorService.stop()
    }

    /**
     * The last row the service confirmed. It starts at 0 and is re-checked whenever an update
     * fails.
     */
    private var confirmedIndex = 0

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            when {
                msg?.what == 1234 -> {
                    applyResult(msg.obj as SensorSetting)
                    // After a fetch, the list shows the server's value, or the previous row if the
                    // fetch failed.
                    getListView().setItemChecked(confirmedIndex, true)
                }
                // Unlike fetch replies, update replies don't re-check the row on success.
                msg?.what == 9527 -> applyResult(msg.obj as SensorSetting)
            }
        }
    }

    private fun applyResult(result: SensorSetting) {
        DragonUiHelper.releaseLockDialog()
        if (result.status == "200") {
            // A non-numeric setting falls back to row 0, so "abc" gives 0 and "1" gives 1.
            confirmedIndex = result.setting.toIntOrNull() ?: 0
        } else {
            getListView().setItemChecked(confirmedIndex, true)
            // The toast shows the raw status string.
            Toast.makeText(this, result.status, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackRequested() {
        finish()
    }

    companion object {
        const val SENSOR_UID = "SENSOR_UID"
        private const val API_TIMEOUT = 3000
    }
}
