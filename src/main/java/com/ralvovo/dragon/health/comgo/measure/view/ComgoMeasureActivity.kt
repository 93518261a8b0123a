/*
 * Hosts one Comgo sensor measurement. It resolves the sensor and OPU from intent extras, starts
 * the shared view model with the activity lifecycle, and then lets the model drive the screen.
 * Changes from getState swap in the fragment for each step or show a dialog over the current one,
 * while commands from getEvents show error dialogs, keep the final HRS info or finish. Connecting
 * starts from onStart once BLE permissions are ready. The intro and analysis dialogs share one
 * dialog slot, and a timer finishes the activity if the analysis dialog stays up for 40 seconds.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.health.comgo.common.model.ComgoHrsInfo
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.MeasureViewState
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommand
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureCallbacks.UiCommandId
import com.ralvovo.dragon.health.comgo.measure.model.ComgoMeasureViewModel
import com.ralvovo.model.Device
import com.ralvovo.model.SensorInfo
import com.ralvovo.platform.ble_io.view.BleActivity
import com.ralvovo.platform.ble_io.view.ScanView.BleCallback
import com.ralvovo.wwalarmdragon.R
import app.control.DeviceManager
import util.log.Logger

internal class ComgoMeasureActivity: BleActivity(), MeasureViewMarker {

    /**
     * Both observers are bound to this activity's lifecycle, so they get values only while it is
     * at least started; onCreate registers them once per instance.
     */
    fun observeViewModel() {
        viewModel.getState().observe(this, Observer<MeasureViewState> {
            // The state is stored so the connection-failed dialog can check whether a retry still
            // applies.
            viewState = it
            it?.let {
                Logger.log("ViewState is changed to ${it.name}")
                when (it){
                    // The second argument slides the new fragment in, and the third shows the
                    // action bar home item; for example, CONNECTED swaps without animation but
                    // keeps the header.
                    MeasureViewState.CONNECTING -> replaceFragment(ConnectFragment.newInstance(false), true, true)
                    MeasureViewState.CONNECTED -> replaceFragment(ConnectFragment.newInstance(true), false, true)
                    MeasureViewState.DETECTING_FINGER_1 -> replaceFragment(DetectFragment.newInstance(false), true, true)
                    // From DETECTED_FINGER_1 onward, every fragment is shown with the header
                    // hidden.
                    MeasureViewState.DETECTED_FINGER_1 -> replaceFragment(DetectFragment.newInstance(true), false, false)
                    MeasureViewState.MEASURING_HRS -> {
                        // The screen stays on from the start of HRS measurement until FINAL_RESULT
                        // clears the flag.
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        replaceFragment(HrsFragment.newInstance(), true, false)
                    }
                    // hrsInfo stays null here unless a final REFRESH_HRS event has arrived first.
                    MeasureViewState.MEASURED_HRS -> replaceFragment(HrsFragment.newInstance(hrsInfo), false, false)
                    // These states swap no fragment: they toggle a dialog over the current one and
                    // at once ask the model to act on the new state.
                    MeasureViewState.DETECTING_FINGER_2 -> { setIntroDialogVisible(true); viewModel.handleCurrentState() }
                    MeasureViewState.DETECTED_FINGER_2 -> { setIntroDialogVisible(false); viewModel.handleCurrentState() }
                    MeasureViewState.MEASURING_RAW -> { replaceFragment(RawMeasureFragment.create(), true, false) }
                    MeasureViewState.WAITING_ANALYSIS -> { setAnalysisDialogVisible(true); viewModel.handleCurrentState() }
                    MeasureViewState.FINAL_RESULT -> { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setAnalysisDialogVisible(false); replaceFragment(ResultFragment.create(), true, false) }
                    MeasureViewState.FINISH -> finish()
                    else ->  {}
                }
            }
        })

        viewModel.getEvents().observe(this, Observer<UiCommand> {
            it?.let {
                when (it.id) {
                    UiCommandId.SHOW_REQUEST_ENABLE_BT -> showEnableBluetoothDialog()
                    UiCommandId.SHOW_CONNECTION_TIMEOUT -> showConnectionFailedDialog()
                    UiCommandId.SHOW_LOW_BATTERY -> showLowBatteryDialog()
                    UiCommandId.SHOW_FINGER_DETECT_TIMEOUT -> showFingerDetectTimeoutDialog()
                    // Only a ComgoHrsInfo marked isFinal is kept; interim readings are dropped.
                    UiCommandId.REFRESH_HRS -> it.data.let {
                        if (it is ComgoHrsInfo && it.isFinal)  hrsInfo = it
                    }
                    UiCommandId.FINISH -> finish()
                    else -> {}
                }
            }
        })
    }

    fun showConnectionFailedDialog() {
        DragonUiHelper.createTwoButtonDialog(this, R.string.connection_failed_title, R.string.cant_detect_the_device_please_try_again, R.string.inno_cda_button_text_try_again, android.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Retry re-runs the state handler only while the state is still CONNECTING;
                    // otherwise it just dismisses. Cancel ends the activity.
                    if (viewState == MeasureViewState.CONNECTING) viewModel.handleCurrentState()
                }, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            finish()
        }).show()
    }

    fun showFingerDetectTimeoutDialog() {
        DragonUiHelper.createTwoButtonDialog(this, R.string.fail_to_detect, R.string.cant_detect_your_fingers_please_make_sure_, R.string.inno_cda_button_text_try_again, R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Retry here always re-runs the handler for whatever state is current.
                    viewModel.handleCurrentState()
                }, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            finish()
        }).show()
    }

    /**
     * Latches after the first warning, so repeated SHOW_LOW_BATTERY events show one dialog per
     * activity instance.
     */
    private var lowBatteryShown = false
    fun showLowBatteryDialog() {
        if (!lowBatteryShown) {
            lowBatteryShown = true
            DragonUiHelper.createAlertDialog(this, R.string.low_battery, R.string.the_battery_level_is_low_please_charge_, android.R.string.ok, DismissClickListener).show()
        }
    }

    override fun showEnableBluetoothDialog() {
        DragonUiHelper.createTwoButtonDialog(this, R.string.turn_on_bluetooth, R.string.turn_on_your_phones_bluetooth_to_allow_connection, R.string.smart_plug_turn_on, android.R.string.cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Turn-on is passed to the model; cancel closes the measurement.
                    viewModel.enableBluetooth()
                }, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            finish()
        }).show()
    }

    /**
     * One slot shared by the intro and analysis dialogs; showing either first dismisses whatever
     * the slot holds.
     */
    private var currentDialog: DetectDialogFragment? = null
    /**
     * Bound to the main looper, so the toast and finish run on the UI thread. Only message code
     * 1000, posted by setAnalysisDialogVisible, is acted on.
     */
    private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            msg?.let { if (msg.what == 1000) {
                Toast.makeText(this@ComgoMeasureActivity, "Idle too long, finished.", Toast.LENGTH_SHORT).show()
                finish()
            } }
        }
    }

    fun setAnalysisDialogVisible(visible: Boolean) {
        if (visible) {
            // Any earlier pending timeout is removed, so the 40000 ms delay below restarts instead
            // of stacking a second message.
            timeoutHandler.removeMessages(1000)
            currentDialog?.dismiss()
            currentDialog = DetectDialogFragment.newInstance(R.drawable.comgo_test_analys_img, R.string.data_analysing_)
            currentDialog!!.show(supportFragmentManager, "dialog")
            // If the dialog is not hidden within 40000 ms (40 s), the handler shows a toast and
            // finishes the activity.
            timeoutHandler.sendEmptyMessageDelayed(1000, 40000)
        } else {
            // Hiding cancels the timer; the FINAL_RESULT state does this before showing the
            // result.
            timeoutHandler.removeMessages(1000)
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Same slot handling as setAnalysisDialogVisible, but it neither starts nor cancels the
     * timeout.
     */
    fun setIntroDialogVisible(visible: Boolean) {
        if (visible) {
            currentDialog?.dismiss()
            currentDialog = DetectDialogFragment.newInstance(R.drawable.comgo_intro_2_img, R.string.remain_in_the_same_position_to_continue)
            currentDialog!!.show(supportFragmentManager, "dialog")
        } else {
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    companion object {
        /**
         * Both ids are looked up again in onCreate, which throws if either is unknown.
         */
        fun start(context: Context, opuId: String, sensorId: String) {
            val intent = Intent(context, ComgoMeasureActivity::class.java)
            intent.putExtra("OPU_UID", opuId)
            intent.putExtra("SENSOR_UID", sensorId)
            context.startActivity(intent)
        }
    }

    // UI elements.
    private lateinit var actionBar: ActionBar

    private lateinit var viewModel : ComgoMeasureViewModel
    private var viewState : MeasureViewState? = null
    private var opuInfo : Device? = null
    private var sensorInfo : SensorInfo? =null
    private var hrsInfo : ComgoHrsInfo? =null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comgo_measure)

        // setup UI header area.
        DragonUiHelper.setupTabBar(this, R.drawable.comgo_nav_bar_health)

        // obtain intent UID and check device info is existing
        val opuUid = intent.getStringExtra("OPU_UID")
        val sensorUid = intent.getStringExtra("SENSOR_UID")
        sensorInfo = DeviceManager.getInstance().findSensor(sensorUid)
        opuInfo = DeviceManager.getInstance().findOpuByUid(opuUid)
        // If either id is missing from DeviceManager, creation aborts, so later code can use
        // sensorInfo!! safely within this instance.
        if (sensorInfo == null || opuInfo == null) throw IllegalArgumentException()

        // setup Action Bar.
        actionBar = findViewById(R.id.action_bar)
        actionBar.setTitle(getString(R.string.bio_cardio_sensor))
        actionBar.setOnActionBarListener(object : ActionBar.OnActionBarListener {
            override fun onActionBarItemClick(index: Int) {
                // Index -1 closes the activity, 0 calls onHomeClicked, and any other index is
                // ignored.
                when (index) {
                    -1 -> finish()
                    0 ->  onHomeClicked()
                }
            }
        })

        // Scoped to this activity, so fragments calling ViewModelProviders.of(activity) get this
        // same instance.
        viewModel = ViewModelProviders.of(this).get(ComgoMeasureViewModel::class.java)
        viewModel.start(this.lifecycle, sensorInfo!!.sensorId, sensorInfo!!.serialNumber)
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Connecting starts only after checkPermissions reports onReady, and it is asked for on
        // each onStart, including when the activity returns to the foreground.
        checkPermissions(object : BleCallback{
            override fun onReady() {
                viewModel.startConnecting()
            }
        })
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Drops any pending timeout so the handler cannot toast or call finish after destruction.
        timeoutHandler.removeMessages(1000)
        super.onDestroy()
    }

    /**
     * Commits a replace into fragment_container. slideLeft sets only an enter animation (exit is
     * 0), and headerVisible sets the home item before the swap.
     */
    private fun replaceFragment(fragment: Fragment, slideLeft: Boolean, headerVisible: Boolean) {
        Logger.log("replaceFragment to $fragment")
        actionBar.setHomeVisible(headerVisible)
        val transaction = supportFragmentManager.beginTransaction()
        if (slideLeft)  transaction.setCustomAnimations(R.anim.slide_left_in, 0)
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }

    override fun showDevice(device: BluetoothDevice) {
        // nothing to do.
    }

    fun onHomeClicked() {
    }

    /**
     * A shared, stateless listener that only dismisses; the one-button low-battery alert uses it.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
