/*
 * A hub screen that looks up a sensor and its OPU device from intent extras and closes at once if
 * either one is missing. Its buttons don't open other screens directly. They call the view model,
 * and observeNavigation maps the navigation events that come back to the measure, history,
 * schedule or first startup dialog screens. sensorInfo and opuInfo are set in onCreate before any
 * event can arrive, and the open methods depend on that.
 */
package com.ralvovo.dragon.health.comgo.main.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.control.DeviceManager
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.startup.StartViewModel as ComgoMainViewModel
import com.ralvovo.dragon.startup.StartNavigator
import com.ralvovo.dragon.health.comgo.history.ComgoHistoryActivity
import com.ralvovo.dragon.health.comgo.measure.view.ComgoMeasureActivity
import com.ralvovo.dragon.health.comgo.schedule.view.ComgoScheduleActivity
import com.ralvovo.model.Device
import com.ralvovo.model.SensorInfo
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

/**
 * Main view of the comgo functions. Used as hub for history, reminder and measure view.
 */
class ComgoMainActivity : BaseActivity(), DialogItemMarker {

    /**
     * Does nothing in this screen.
     */
    fun showTerms() {
    }

    companion object {
        /**
         * These extra keys must match the ones onCreate reads back; a different key would make the
         * lookup fail and close the screen.
         */
        fun start(context: Context, opuId: String, sensorId: String) {
            val intent = Intent(context, ComgoMainActivity::class.java)
            intent.putExtra("OPU_UID", opuId)
            intent.putExtra("SENSOR_UID", sensorId)
            context.startActivity(intent)
        }
    }

    /**
     * Set in onCreate and never null once onCreate gets past its early finish; the open methods
     * rely on that with !!.
     */
    private var sensorInfo: SensorInfo? = null
    private var opuInfo: Device? = null

    /**
     * lateinit: it is set only after both lookups succeed, so reading it before onCreate reaches
     * that point throws.
     */
    private lateinit var viewModel: StartNavigator

    fun observeNavigation() {
        // The observer is tied to this activity's lifecycle, and null events are ignored by the
        // let.
        viewModel.getNavigationEvents().observe(this, Observer {
            it?.let {
                Logger.log("Observed ${it.name}")
                when (it) {
                    StartNavigator.NavTarget.SHOW_FIRST_STARTUP -> showStartupDialog()
                    // showTerms does nothing in this screen, so SHOW_TERMS has no
                    // effect here.
                    StartNavigator.NavTarget.SHOW_TERMS -> showTerms()
                    StartNavigator.NavTarget.START_MEASURE_VIEW -> openMeasure()
                    StartNavigator.NavTarget.START_HISTORY_VIEW -> openHistory()
                    StartNavigator.NavTarget.START_REMINDER_VIEW -> openSchedule()
                    StartNavigator.NavTarget.NONE -> {}
                }
            }
        })
    }

    /**
     * Uses the tag "dialog" in the activity's fragment manager.
     */
    fun showStartupDialog() {
        val f = ComgoStartupDialogFragment.newInstance()
        f.show(supportFragmentManager, "dialog")
    }

    fun openHistory() {
        // Only the sensor id is passed on, because the history screen doesn't need the OPU
        // address.
        val sensorId = sensorInfo!!.sensorId
        ComgoHistoryActivity.start(this, sensorId)
    }

    fun openMeasure() {
        // The device address is used as the OPU id for the measure and schedule screens.
        val opuId = opuInfo!!.address
        val sensorId = sensorInfo!!.sensorId
        ComgoMeasureActivity.start(this, opuId, sensorId)
    }

    fun openSchedule() {
        val opuId = opuInfo!!.address
        val sensorId = sensorInfo!!.sensorId
        ComgoScheduleActivity.start(this, opuId, sensorId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comgo_main)
        DragonUiHelper.setupTabBar(this, R.drawable.comgo_nav_bar_health)
        val opuUid = intent.getStringExtra("OPU_UID")
        val sensorUid = intent.getStringExtra("SENSOR_UID")
        sensorInfo = DeviceManager.getInstance().findSensor(sensorUid)
        opuInfo = DeviceManager.getInstance().findOpuByUid(opuUid)
        // A missing extra or an unknown id gives null here.
        if (sensorInfo == null || opuInfo == null) {
            // finish() does not return early, so onCreate returns here to skip the rest.
            finish()
            return
        }
        viewModel = ViewModelProviders.of(this).get(ComgoMainViewModel::class.java)
        observeNavigation()
        val actionBar = findViewById<ActionBar>(R.id.action_bar)
        actionBar.setTitle(getString(R.string.bio_cardio_sensor))
        // Position -1 closes the screen, and position 0 calls showTerms, which does nothing here.
        actionBar.setOnActionBarListener(object : ActionBar.OnActionBarListener {
            override fun onActionBarItemClick(position: Int) {
                when (position) {
                    -1 -> finish()
                    0 -> showTerms()
                }
            }
        })

        findViewById<ImageButton>(R.id.comgo_start_history_button).setOnClickListener {
            // The buttons do not open screens directly. They go through the view model, whose
            // events are handled in observeNavigation.
            viewModel.openHistoryView()
        }

        findViewById<Button>(R.id.comgo_start_measure_button).setOnClickListener {
            viewModel.openMeasureView()
        }

        findViewById<ImageButton>(R.id.comgo_start_schedule_button).setOnClickListener {
            viewModel.openReminderView()
        }



        // Any navigation event this leads to goes through the observer that observeNavigation
        // registered above.
        viewModel.checkFirstStartup()
    }
}
