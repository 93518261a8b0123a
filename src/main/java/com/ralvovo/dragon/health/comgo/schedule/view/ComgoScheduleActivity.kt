/*
 * Runs the reminder schedule screen for one OPU and sensor pair, with ComgoScheduleViewModel
 * holding the schedule state while the activity only shows it. onCreate reads the two IDs, finds
 * the views and creates the view model, and the view model later calls back into the public
 * methods here to show progress, redraw the list, set the toggle and repeat text, or ask before
 * leaving. onStart registers the view model for updates and onStop unregisters it, and only the
 * first start asks for schedule data. The detail and repeat screens return their edits through
 * onActivityResult, which stores them and recomputes the changed flag.
 */
package com.ralvovo.dragon.health.comgo.schedule.view

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.actionbar.ActionItem
import com.ralvovo.model.ScheduleElement
import com.ralvovo.utils.MyLinearLayoutManager
import com.ralvovo.wwalarmdragon.R

class ComgoScheduleActivity : BaseActivity() {
    
    private lateinit var opuId: String
    private lateinit var sensorId: String
    private lateinit var progressDialog: ProgressDialog
    /**
     * Stays true until the first onStart, so schedules are requested once and later starts only
     * hide the progress dialog.
     */
    private var firstStart = true
    private lateinit var viewModel: ComgoScheduleViewModel
    private lateinit var reminderSimpleAdapter: ReminderAdapter
    
    private lateinit var repeatText: TextView
    private lateinit var repeatView: View
    private lateinit var enableToggle: ToggleButton
    
    private fun setupViews() {
        // The dialog cannot be cancelled, so it closes only through showProgress(false) or the
        // timeout in dismissHandler.
        progressDialog = ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT)
        progressDialog.setMessage(getString(R.string.please_wait))
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        
        // Clicking the title opens the schedule detail screen
        findViewById<View>(R.id.schedule_function_title).setOnClickListener { viewModel.onItemClick(this) }
        
        // Clicking the "Repeat" setting opens the repeat pattern screen
        repeatView.setOnClickListener { viewModel.openRepeatPicker(this) }
        
        // When toggling the enable switch
        enableToggle.setOnClickListener {
            // The new enabled value must be stored first, because updateChangedFlag compares it
            // with the value from the last server snapshot.
            viewModel.setEnabled(enableToggle.isChecked)
            viewModel.updateChangedFlag()
        }
    }
    
    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.schedule_simple_list_parent)
        val mLayoutManager = MyLinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        
        reminderSimpleAdapter = ReminderAdapter(this, viewModel)
        recyclerView.adapter = reminderSimpleAdapter
    }
    
    // Closes the screen if the progress dialog is still showing when the timeout message arrives
    private val dismissHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    // If the server reply has not arrived before the timeout, the screen is closed
                    // rather than left blocked behind the dialog.
                    if (!isFinishing) {
                        if (progressDialog.isShowing) {
                            progressDialog.dismiss()
                            finish()
                        }
                    }
                }
                else -> {}
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comgo_schedule)
        
        // A missing extra becomes an empty string, which the check below rejects.
        opuId = intent.getStringExtra("OPU_UID") ?: ""
        sensorId = intent.getStringExtra("SENSOR_UID") ?: ""
        
        if (opuId.isEmpty() || sensorId.isEmpty()) {
            logDebug("Need argument(s), exiting.")
            // Returning here skips all setup, so viewModel and the views are never initialised.
            finish()
            return
        }
        
        val actionBar = findViewById<ActionBar>(R.id.action_bar)
        actionBar.setTitle(getString(R.string.reminder))
        actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check)
        actionBar.setOnActionBarListener(object : ActionBar.OnActionBarListener {
            override fun onActionBarItemClick(position: Int) {
                // Position -1 is the back item and 0 is the Check item added above; any other
                // position is ignored.
                if (position == -1) {
                    viewModel.handleBack()
                } else if (position == 0) {
                    viewModel.save()
                }
            }
        })
        
        repeatView = findViewById(R.id.repeatView)
        repeatText = findViewById(R.id.repeatText)
        enableToggle = findViewById(R.id.enable_schedule_toggle)
        
        // The view model is created after the views are found and before the two setup calls,
        // because both use it.
        viewModel = ComgoScheduleViewModel(this, opuId, sensorId)
        setupViews()
        setupRecyclerView()
    }
    
    override fun onStart() {
        super.onStart()
        // register shows the progress dialog and adds observers, and it sends a request only when
        // firstStart is true.
        viewModel.register(firstStart)
        firstStart = false
    }
    
    override fun onStop() {
        super.onStop()
        // Pairs with register so the view model gets no updates while the screen is stopped.
        viewModel.unregister()
    }
    
    /**
     * Does not call super, so the screen closes only through handleBack, either directly or after
     * the leave confirmation.
     */
    override fun onBackPressed() {
        viewModel.handleBack()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Result of the detail screen opened by onItemClick; its list replaces the model's
            // list before the flag is recomputed and the rows redrawn.
            1234 -> {
                if (resultCode == RESULT_OK) {
                    viewModel.setScheduleData(data!!.getSerializableExtra("EXTRA_SCHEDULE_DATA_KEY") as ArrayList<ScheduleElement>)
                    viewModel.updateChangedFlag()
                    refreshList()
                }
            }
            // Result of the repeat screen opened by openRepeatPicker; the new pattern is stored,
            // then shown as text.
            5678 -> {
                if (resultCode == RESULT_OK) {
                    viewModel.setRepeatPattern(data!!.getStringExtra("REPEAT_PATTERN")!!)
                    viewModel.updateChangedFlag()
                    showRepeatPattern(viewModel.getDailyPatternText())
                }
            }
        }
        
    }
    
    fun showLeaveConfirm() {
        // show a confirm dialog before leave.
        DragonUiHelper.showLeaveAppConfirm(this, DialogInterface.OnClickListener { dialog, _ ->
            viewModel.save()
            // save either sends the changes and finishes, or keeps the screen open when the
            // product tour guard blocks it.
            dialog.dismiss()
        })
    }
    
    fun refreshList() {
        // Wrapped in runOnUiThread so the view model can call it from any thread.
        runOnUiThread {
            reminderSimpleAdapter.notifyDataSetChanged()
        }
    }
    
    fun showProgress(show: Boolean) {
        runOnUiThread {
            if (show) {
                // The timer starts only when the dialog appears, so repeated show calls do not
                // extend the timeout.
                if (!progressDialog.isShowing) {
                    progressDialog.show()
                    dismissHandler.removeMessages(0)
                    // The delay is 10000 ms, so the screen closes after 10 seconds without a
                    // reply.
                    dismissHandler.sendEmptyMessageDelayed(0, (0x2710).toLong())
                }
            } else {
                progressDialog.dismiss()
                // Cancels the pending timeout so a later message cannot close the screen after the
                // data has arrived.
                dismissHandler.removeMessages(0)
            }
        }
    }
    
    fun setToggleState(enabled: String?) {
        // A null or empty value leaves the toggle unchanged, and any value other than "1" unchecks
        // it.
        if (enabled != null && enabled.isNotEmpty()) {
            runOnUiThread { enableToggle.isChecked = enabled == "1" }
        }
    }
    
    fun showRepeatPattern(pattern: String) {
        runOnUiThread {
            repeatText.text = pattern
        }
    }
    
    companion object Launcher {
        
        /**
         * The extra keys must match the ones onCreate reads, or the new screen finishes at once.
         */
        fun start(context: Context, opuId: String, sensorId: String) {
            val intent = Intent(context, ComgoScheduleActivity::class.java)
            intent.putExtra("OPU_UID", opuId)
            intent.putExtra("SENSOR_UID", sensorId)
            context.startActivity(intent)
        }
    }
}
