/*
 * Lets the user edit a camera's motion detection settings: a sensitivity bar, a motion-area bar, a
 * PIR toggle and a human-detection toggle. onCreate reads the starting values from intent extras.
 * onStart registers the screen as an observer of DeviceManager, and also of EventManager in
 * OPU-based mode. Once logged in, or after a SERVICE_POLICY packet, it loads the cached camera
 * entry and calls refreshUi. User changes go into the cached IpcamInfo and out through
 * DeviceCommandSender, while update() applies incoming packets back to the views between onStart
 * and onStop.
 */
package com.ralvovo.dragon.device

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.actionbar.FinishActivityListener
import com.ralvovo.model.Device
import com.ralvovo.model.IpcamInfo
import com.ralvovo.model.MotionSettings
import com.ralvovo.model.SensorInfo
import com.ralvovo.wwalarmdragon.R

import app.control.ApiClient
import app.control.AppSession
import app.control.DeviceCommandSender
import app.control.DeviceManager
import app.control.EventManager
import app.proto.packet.Packet

import java.util.Observable
import java.util.Observer

/**
 * The activity is its own click, seek bar and Observer listener, so each callback branches on view
 * id, seek bar tag or packet group name.
 */
class OGMotionSensitivityModifyActivity : BaseActivity(), Observer, SeekBar.OnSeekBarChangeListener,
    View.OnClickListener {

    private lateinit var mSensitivityLayout: LinearLayout
    private lateinit var mSensitivitySeekBar: SeekBar
    private lateinit var mSensitivityValue: TextView

    private lateinit var mPirLayout: LinearLayout
    private lateinit var mPirToggleBtn: ToggleButton
    private lateinit var mPirText: TextView

    private lateinit var mHumanDetectionToggleBtn: ToggleButton

    private lateinit var motionAreaLayout: LinearLayout
    private lateinit var motionAreaSeekBar: SeekBar

    /**
     * When false, refreshUi hides the motion-area row and releasing that bar sends nothing.
     */
    private var mHasMotionArea = false
    /**
     * When true, refreshUi shows the PIR row and requests the sensor config.
     */
    private var mHasPir = false

    /**
     * Starts from the intent extra and is replaced by each saved sensitivity level, which
     * onStopTrackingTouch clamps to 0..100.
     */
    private var mSensitivityLevel = 0
    private var mPirValue = false
    /**
     * Connection state string: only "1" counts as connected in updateConnectStatus, so the default
     * "0" starts with the controls disabled.
     */
    private var mLineState = "0"
    private lateinit var mIpcamUid: String
    /**
     * Stays null until onStart or a SERVICE_POLICY packet loads it, so every write through it
     * before then is skipped.
     */
    private var mIpcamInfo: IpcamInfo? = null
    /**
     * When true, the sensitivity bar is forced to 0 and disabled. Human detection then depends on
     * the OPU being active or having an armed sleep profile, instead of on sensitivity.
     */
    private var mHumanDetectBasedOnOpu = false
    /**
     * Set when onStart runs while logged out; the next SERVICE_POLICY packet clears it and
     * performs the deferred load once.
     */
    private var mWaitingServicePolicy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.motion_sensitivity_modify)
        val intent = this.intent
        if (intent != null) {
            mLineState = intent.getStringExtra("LINESTATE") ?: "0"
            // The IPCAM_UID extra is required: the !! throws if it is absent. All lateinit views
            // are bound only inside this branch.
            mIpcamUid = intent.getStringExtra("IPCAM_UID")!!
            mSensitivityLevel = intent.getIntExtra("SensitivityValue", 0)
            mHasPir = intent.getBooleanExtra("HasPir", false)
            mPirValue = intent.getBooleanExtra("PirValue", false)
            mHasMotionArea = intent.getBooleanExtra("EXTRA_KEY_HAS_MOTION_AREA", false)
            mHumanDetectBasedOnOpu = intent.getBooleanExtra("EXTRA_KEY_HUMAN_DETECT_BASE_ON_OPU", false)
            bindViews()
        }
    }

    /**
     * The PIR toggle sends a sensor config right away. The human-detection toggle goes through
     * openPhoneVerifyActivity, which checks the service plan and preconditions before sending.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.pir_toggle -> savePirToggle()
            R.id.human_detection_toggle -> openPhoneVerifyActivity()
        }
    }

    /**
     * SeekBar also calls this for programmatic changes, with fromUser false. Only user changes of
     * the sensitivity bar are written into the cached camera entry.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val deviceInfo = DeviceManager.instance.findIpcamByUid(mIpcamUid)
        // Bars are matched by the tag set in bindViews, not by view id. A bar without
        // that tag is ignored here and in onStopTrackingTouch.
        when (seekBar.tag) {
            R.id.sensitivity_seek_bar -> {
                if (fromUser) deviceInfo?.pirSensitivity = progress
                mSensitivityValue.text = formatPercentage(progress)
            }
            // Unlike the sensitivity branch, this one writes selectedIndex on programmatic changes
            // too, such as those made by refreshUi and setMotionAreaProgress.
            R.id.motion_area_seek_bar -> deviceInfo?.selectedIndex = progress
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration comes before the login check, so a SERVICE_POLICY packet arriving after
        // this point reaches update.
        DeviceManager.instance.addObserver(this)
        if (mHumanDetectBasedOnOpu) {
            EventManager.getInstance().addObserver(this)
        }
        if (AppSession.isLoggedIn()) {
            mIpcamInfo = DeviceManager.instance.findIpcamByUid(mIpcamUid)
            if (mHumanDetectBasedOnOpu) {
                fetchSleepProfileIfOffline()
            }
            refreshUi()
        } else {
            mWaitingServicePolicy = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here pairs with onStart, so packets stop reaching views while the screen
        // is stopped.
        DeviceManager.instance.deleteObserver(this)
        if (mHumanDetectBasedOnOpu) {
            EventManager.getInstance().run {
                deleteObserver(this@OGMotionSensitivityModifyActivity)
                reset()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Progress is clamped before use; for example, 120 would be saved and sent as "100".
        val level = seekBar.progress.coerceIn(0, 100)
        // Each branch sets only its own field on this command.
        val cmd = MotionSettings()
        when (seekBar.tag) {
            R.id.sensitivity_seek_bar -> {
                saveSensitivity(level)
                cmd.motion = level.toString()
                // A sensitivity of 0 also turns human detection off in the command, the cached
                // entry and the toggle. This matches applyHumanDetectionState, which needs a level
                // above 0.
                if (level == 0) {
                    cmd.humanDetection = "0"
                    mIpcamInfo?.humanDetect = "0"
                    mHumanDetectionToggleBtn.isChecked = false
                }
            }
            R.id.motion_area_seek_bar -> {
                // A camera without a motion area sends nothing, and untagged bars return in the
                // else branch.
                if (!mHasMotionArea) {
                    return
                }
                cmd.motionArea = level.toString()
            }
            else -> {
                return
            }
        }
        DeviceCommandSender.instance.setMotionConfig(mIpcamUid, cmd)
    }

    /**
     * The cast throws ClassCastException for any data that is not a Packet. View changes below go
     * through the runOnUiThread helpers.
     */
    override fun update(observable: Observable, data: Any) {
        val packet = data as Packet
        when (packet.groupName) {
            "CONNECT_STATUS" -> {
                val uid = packet.lookupValue("DUID")
                val connectType = packet.lookupValue("TYPE")
                // Only TYPE "2" packets whose DUID is this camera change the connection display.
                if ("2" == connectType) {
                    if (uid == mIpcamUid) {
                        updateConnectStatus(packet.lookupValue("STATUS"))
                    }
                }
            }
            "SERVICE_POLICY" -> {
                if (mWaitingServicePolicy) {
                    mWaitingServicePolicy = false
                    mIpcamInfo = DeviceManager.instance.findIpcamByUid(mIpcamUid)
                    // In the OPU-based mode the UI also refreshes on the arm, ack and
                    // sleep-profile packets handled below.
                    if (mHumanDetectBasedOnOpu) {
                        fetchSleepProfileIfOffline()
                    }
                    refreshUi()
                }
            }
            "DEVICE_CONFIG" -> {
                val uid = packet.lookupValue("AGENT_UID")
                if (uid == mIpcamUid) {
                    // toInt throws NumberFormatException if SENSITIVITY is not numeric text.
                    val motion = packet.lookupValue("SENSITIVITY").toInt()
                    val humanDetection = "1" == packet.lookupValue("HUMAN_DETECT")
                    applyHumanDetectionState(motion, humanDetection)
                    if (mHasMotionArea) {
                        setMotionAreaProgress(packet.lookupValue("MOTION_AREA"))
                    }
                }
            }
            "SENSOR_CONFIG" -> {
                val uid = packet.lookupValue("SENSOR_UID")
                val info = DeviceManager.instance.findSensor(uid)
                // Only a sensor whose powerState equals this camera's uid updates the PIR toggle.
                if (info.powerState == mIpcamUid) {
                    applyPirState(info)
                }
            }
            "ARM_OFF", "SET_ARM_OFF_ACK", "SET_ARM_ON_ACK", "ARM_ON", "SLEEP_PROFILE" -> {
                if (mHumanDetectBasedOnOpu) {
                    refreshUi()
                }
            }
        }
    }
    private fun formatPercentage(value: Int): String {
        return getString(R.string.percentage, value)
    }

    /**
     * Each seek bar gets its own view id as its tag, and onProgressChanged and onStopTrackingTouch
     * switch on that tag.
     */
    private fun bindViews() {
        val actionBar = findViewById<ActionBar>(R.id.action_bar)
        actionBar.setTitle(getString(R.string.motion_detection))
        actionBar.setOnActionBarListener(FinishActivityListener(this))
        mSensitivityLayout = findViewById<LinearLayout>(R.id.sensitivity_layout).apply {
            mSensitivitySeekBar = this@OGMotionSensitivityModifyActivity.findViewById<SeekBar>(R.id.sensitivity_seek_bar).apply {
                setOnSeekBarChangeListener(this@OGMotionSensitivityModifyActivity)
                tag = R.id.sensitivity_seek_bar
            }
            mSensitivityValue = this@OGMotionSensitivityModifyActivity.findViewById<TextView>(R.id.sensitivity_value)
        }
        motionAreaLayout = findViewById<LinearLayout>(R.id.motion_area_layout).apply {
            motionAreaSeekBar = this@OGMotionSensitivityModifyActivity.findViewById<SeekBar>(R.id.motion_area_seek_bar).apply {
                setOnSeekBarChangeListener(this@OGMotionSensitivityModifyActivity)
                tag = R.id.motion_area_seek_bar
            }
        }
        mPirLayout = findViewById<LinearLayout>(R.id.pir_layout).apply {
            mPirToggleBtn = this@OGMotionSensitivityModifyActivity.findViewById<ToggleButton>(R.id.pir_toggle).apply {
                setOnClickListener(this@OGMotionSensitivityModifyActivity)
            }
            mPirText = this@OGMotionSensitivityModifyActivity.findViewById<TextView>(R.id.pir_motion_detector_msg)
        }
        findViewById<LinearLayout>(R.id.human_detection_layout)
        mHumanDetectionToggleBtn = findViewById<ToggleButton>(R.id.human_detection_toggle).apply {
            setOnClickListener(this@OGMotionSensitivityModifyActivity)
        }
    }

    /**
     * Does nothing if the camera has no sensor. The new code is sent with the camera's opuId as
     * target and then stored in the cached sensor, so a later toggle starts from it.
     */
    private fun savePirToggle() {
        DeviceManager.instance.findSensorByDeviceId(mIpcamUid)?.let {
            val uid = mIpcamInfo?.opuId
            var config = it.enableCode.toInt()
            // the PIR flag is the 0x2 bit of the sensor's enable code
            config = if (mPirToggleBtn.isChecked) {
                // For example, enableCode "5" checked gives 5 or 2 = 7; "7" unchecked gives 7 and
                // not 2 = 5.
                config or 2
            } else {
                config and 2.inv()
            }
            DeviceCommandSender.instance.setSensorConfig(uid, it.sensorId, config.toString())
            it.enableCode = config.toString()
        }
    }

    /**
     * Requests the sleep profile only when the camera's OPU is found and offline; otherwise it
     * does nothing.
     */
    private fun fetchSleepProfileIfOffline() {
        val uid = mIpcamInfo?.opuId
        DeviceManager.instance.findOpuByUid(uid)?.let {
            if (it.isOffline) {
                ApiClient.instance.fetchSleepProfile(uid)
            }
        }
    }

    /**
     * The click has already flipped the toggle. A change is sent only when the OPU's settingsData
     * is "1". Otherwise the toggle is reset and a subscription dialog opens, whose button shows
     * the promote dialog with the OPU address, or an empty string when no OPU is found.
     */
    private fun openPhoneVerifyActivity() {
        val opuUid = mIpcamInfo?.opuId
        val device = DeviceManager.instance.findOpuByUid(opuUid)
        val policy = device?.settingsData
        if (policy == "1") {
            val cmd = MotionSettings()
            // When the check refuses, the toggle is unchecked first, so the command below carries
            // "0".
            if (!checkHumanDetectionAllowed()) {
                mHumanDetectionToggleBtn.isChecked = false
            }
            val humanDetection = if (mHumanDetectionToggleBtn.isChecked) "1" else "0"
            mIpcamInfo?.humanDetect = humanDetection
            if (mHasMotionArea) {
                mIpcamInfo?.selectedIndex = motionAreaSeekBar.progress
            }
            cmd.humanDetection = humanDetection
            if (mHasMotionArea) cmd.motionArea = motionAreaSeekBar.progress.toString()
            DeviceCommandSender.instance.setMotionConfig(mIpcamUid, cmd)
        } else {
            mHumanDetectionToggleBtn.isChecked = false
            DragonUiHelper.createConfirmDialog(
                this, R.string.notice, R.string.service_plan_need, R.string.subscribe, R.string.later,
                DialogInterface.OnClickListener { dialog, which ->
                    val msg = device?.address ?: ""
                    DragonUiHelper.showPromoteDialog(this, msg, false)
                }).show()
        }
    }

    /**
     * Shows an alert and returns false on refusal, leaving the caller to uncheck the toggle. In
     * OPU mode it refuses when the OPU is missing or has no armed sleep profile. Otherwise it
     * refuses only an enable while the cached sensitivity is 0 or the entry is null, which counts
     * as 0.
     */
    private fun checkHumanDetectionAllowed(): Boolean {
        if (mHumanDetectBasedOnOpu) {
            val opu = DeviceManager.instance.findOpuByUid(mIpcamInfo?.opuId)
            if (opu == null || !hasArmedSleepProfile(opu)) {
                DragonUiHelper.createAlertDialog(
                    this, R.string.notice, R.string.open_human_detection_arm_or_stay_mode_info,
                    R.string.ok, null
                ).show()
                return false
            }
        } else {
            val sensitivity = mIpcamInfo?.pirSensitivity ?: 0
            if (mHumanDetectionToggleBtn.isChecked && sensitivity <= 0) {
                DragonUiHelper.createAlertDialog(
                    this, R.string.notice, R.string.open_human_detection_limitation_info,
                    R.string.ok, null
                ).show()
                return false
            }
        }

        return true
    }

    /**
     * The field feeds refreshUi, and the cached entry feeds checkHumanDetectionAllowed.
     */
    private fun saveSensitivity(value: Int) {
        mSensitivityLevel = value
        mIpcamInfo?.pirSensitivity = value
    }

    /**
     * Sends getSensorConfig with the given uid and the camera's sensor id; it does nothing if the
     * camera has no sensor.
     */
    private fun queryDeviceConfig(uid: String?) {
        DeviceManager.instance.findSensorByDeviceId(mIpcamUid)?.let {
            DeviceCommandSender.instance.getSensorConfig(uid, it.sensorId)
        }
    }

    /**
     * Rebuilds every view from fields and intent extras on the UI thread. Setting progress here
     * calls onProgressChanged with fromUser false, which updates the percentage label.
     */
    private fun refreshUi() {
        runOnUiThread {
            if (mHumanDetectBasedOnOpu) {
                mSensitivitySeekBar.progress = 0
                mSensitivitySeekBar.isEnabled = false
            } else {
                mSensitivitySeekBar.progress = mSensitivityLevel
                mSensitivityValue.text = formatPercentage(mSensitivityLevel)
            }

            if (mHasPir) {
                queryDeviceConfig(mIpcamUid)
                mPirLayout.visibility = View.VISIBLE
                mPirText.visibility = View.VISIBLE
                mPirToggleBtn.isChecked = mPirValue
            } else {
                mPirLayout.visibility = View.GONE
                mPirText.visibility = View.GONE
            }
            if (!mHasMotionArea) {
                motionAreaLayout.visibility = View.GONE
            } else {
                // The motion-area value always comes from the intent extra, so each refresh puts
                // the bar back to it until a DEVICE_CONFIG packet sets another value.
                val progress = intent.getIntExtra("EXTRA_KEY_MOTION_AREA_VALUE", 0)
                motionAreaSeekBar.progress = progress
            }

            // This runs after the OPU branch, and updateConnectStatus also keeps the bar disabled
            // in OPU mode, whatever the connection state.
            updateConnectStatus(mLineState)
            // The last saved sensitivity level is used here, not the current bar position.
            refreshHumanDetectionState(mSensitivityLevel)
        }
    }

    private fun refreshHumanDetectionState(sensitivityLevel: Int) {
        val humanDetect = mIpcamInfo?.humanDetect ?: "0"
        applyHumanDetectionState(sensitivityLevel, "1" == humanDetect)
    }

    /**
     * Only the exact string "1" is connected. Null, "0" or any other value disables the
     * sensitivity bar and the PIR toggle and shows the disabled background.
     */
    private fun updateConnectStatus(status: String?) {
        val isConnected = status != null && status == "1"
        runOnUiThread {
            mSensitivityLayout.setBackgroundResource(if (isConnected) R.drawable.roundedcorner else R.drawable.roundedcorner_disabled)
            mSensitivitySeekBar.isEnabled = isConnected && !mHumanDetectBasedOnOpu
            mPirToggleBtn.isEnabled = isConnected
        }
    }

    /**
     * A null value leaves the bar unchanged; non-numeric text throws from toInt before anything is
     * posted.
     */
    private fun setMotionAreaProgress(value: String?) {
        value?.let {
            val progress = it.toInt()
            runOnUiThread { motionAreaSeekBar.progress = progress }
        }
    }

    private fun applyPirState(info: SensorInfo) {
        val enabled = info.hasEnableFlag()
        runOnUiThread { mPirToggleBtn.isChecked = enabled }
    }

    /**
     * In OPU mode the toggle follows the flag unless the OPU is found and has no armed sleep
     * profile; if no OPU is found, the flag is kept. Otherwise both a level above 0 and the flag
     * are needed: for example, level 0 with the flag true shows the toggle off.
     */
    private fun applyHumanDetectionState(sensitivityLevel: Int, humanDetectionEnabled: Boolean) {
        runOnUiThread {
            if (mHumanDetectBasedOnOpu) {
                val device = DeviceManager.instance.findOpuByUid(mIpcamInfo?.opuId)
                if (device != null && !hasArmedSleepProfile(device)) {
                    mHumanDetectionToggleBtn.isChecked = false
                } else {
                    mHumanDetectionToggleBtn.isChecked = humanDetectionEnabled
                }
            } else {
                mHumanDetectionToggleBtn.isChecked = sensitivityLevel > 0 && humanDetectionEnabled
            }
        }
    }

    /**
     * An active device always counts. An offline device counts only if some sleep profile's uid
     * equals the camera's sensor id and its status is "1". Any other device returns false.
     */
    private fun hasArmedSleepProfile(device: Device): Boolean {
        if (device.isActive) {
            return true
        } else if (device.isOffline) {
            val profiles = EventManager.getInstance().sleepProfiles
            for (profile in profiles) {
                val sensor = DeviceManager.instance.findSensorByDeviceId(mIpcamUid)
                if (sensor?.sensorId == profile.uid && "1" == profile.status) {
                    return true
                }
            }
        }

        return false
    }
}
