package com.ralvovo.dragon.health.comgo.schedule.view

import android.app.Activity
import android.content.Intent
import app.control.AppSession
import app.control.ComgoDataManager
import app.control.DeviceManager
import app.proto.packet.Packet
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.health.comgo.common.model.ComgoSensorId
import com.ralvovo.dragon.ui.ScheduleDetailActivity
import com.ralvovo.model.ProductTourManager
import com.ralvovo.model.ScheduleElement
import com.ralvovo.model.ScheduleProvider
import util.log.Logger
import java.util.Observable
import java.util.Observer

/**
 * Holds the edited schedule together with a snapshot taken from the last CTRL_SCHEDULE packet. It
 * listens to both ComgoDataManager and DeviceManager between register and unregister.
 */
class ComgoScheduleViewModel(
    private val activity: ComgoScheduleActivity,
    private val opuId: String,
    private val sensorId: String
) : Observer, ScheduleProvider {
    
    private val options: ArrayList<String> = ScheduleElement.getOptionLabels(activity, ScheduleElement.TYPE_COMGO)
    
    private var scheduleData = ArrayList<ScheduleElement>(1)
    private var cloudOriginalData = ArrayList<ScheduleElement>(1)
    
    private var patternRaw = ""
    private var enabledFlag = "0"
    
    /**
     * These start as "", so before any packet arrives a flag of "0" already counts as a change.
     */
    private var originalEnabledFlag = ""
    private var originalRepeatPattern = ""
    private var hasChanges = false // Track if any change is performed
    
    private var awaitingPolicy = false // request from server once the service policy has arrived
    
    override fun getItems(): ArrayList<ScheduleElement> {
        return scheduleData
    }
    
    // Take a snapshot of the current list, for knowing if there were any changes made later
    private fun takeSnapshot() {
        // ArrayList.clone is shallow, so the snapshot shares its elements with scheduleData. The
        // comparison therefore only sees changes made by replacing the list through
        // setScheduleData.
        cloudOriginalData = scheduleData.clone() as ArrayList<ScheduleElement>
        originalEnabledFlag = enabledFlag
        originalRepeatPattern = patternRaw
    }
    
    private fun requestSchedules() {
        if (AppSession.isLoggedIn()) {
            ComgoDataManager.getInstance().requestCtrlSchedule(opuId, sensorId)
        } else {
            // While logged out, the request waits for the next SERVICE_POLICY packet.
            awaitingPolicy = true
        }
    }
    
    fun register(firstStart: Boolean) {
        activity.showProgress(true)
        ComgoDataManager.getInstance().addObserver(this)
        DeviceManager.getInstance().addObserver(this)
        if (firstStart) {
            requestSchedules()
        } else {
            activity.showProgress(false)
        }
    }
    
    fun setEnabled(enabled: Boolean) {
        enabledFlag = if (enabled) "1" else "0"
    }
    
    // Returns the title of the schedule, according to its option
    override fun getTitle(index: Int): String {
        val schedule = scheduleData[index]
        // schedule.type indexes the option labels, so a value outside that range throws.
        return options[schedule.type]
    }
    
    override fun getValue(index: Int): String {
        val schedule = scheduleData[index]
        return schedule.timeDisplay
    }
    
    // No switch label is shown
    override fun getSwitchLabel(index: Int): String {
        return ""
    }
    
    override fun isSwitchVisible(): Boolean {
        return false
    }
    
    // Handle clicking on a schedule item
    override fun onItemClick(activity: Activity) {
        val intent = Intent(activity, ScheduleDetailActivity::class.java)
        intent.putExtra("EXTRA_SCHEDULE_TYPE", ScheduleElement.TYPE_COMGO)
        intent.putExtra("EXTRA_SCHEDULE_DATA_KEY", scheduleData)
        activity.startActivityForResult(intent, 1234)
    }
    
    fun handleBack() {
        if (hasChanges) {
            activity.showLeaveConfirm()
        } else {
            activity.finish()
        }
    }
    
    fun unregister() {
        ComgoDataManager.getInstance().deleteObserver(this)
        DeviceManager.getInstance().deleteObserver(this)
    }
    
    override fun update(observable: Observable, data: Any) {
        // Every notification from either manager must be a Packet, or this cast throws.
        val header: Packet = data as Packet
        Logger.debug(header.toString())
        
        val category = header.groupName
        if (category == "SERVICE_POLICY" && awaitingPolicy) {
            // when we received policy, and we were once asked when needed: we can now request actual schedule data.
            awaitingPolicy = false
            requestSchedules()
        } else if (category == "CTRL_SCHEDULE") {
            activity.showProgress(false)
            
            // These are the defaults when the packet omits keys: every day repeats and the
            // schedule is off. The list is rebuilt with one row per non-empty TIME, in packet
            // order.
            patternRaw = "1111111"
            enabledFlag = "0"
            scheduleData.clear()
            
            for (item in header.keyValues.pairs) {
                // Pairs with a null key are skipped.
                when (item.key ?: continue) {
                    "REPEAT_PATTERN" -> {
                        val pattern: String = item.value
                        if (pattern.isNotEmpty()) {
                            patternRaw = pattern
                        }
                    }
                    "ENABLE" -> {
                        enabledFlag = item.value
                        if (enabledFlag.isEmpty()) {
                            enabledFlag = "0"
                        }
                    }
                    "TIME" -> if (item.value.isNotEmpty()) {
                        val element = ScheduleElement()
                        scheduleData.add(element)
                        element.setTime(item.value)
                    }
                }
            }
            
            // Server data becomes the new baseline, and any unsaved local edits are dropped.
            hasChanges = false
            takeSnapshot()
            activity.showRepeatPattern(getDailyPatternText())
            
            activity.setToggleState(enabledFlag)
            activity.refreshList()
        }
    }
    
    fun openRepeatPicker(activity: Activity) {
        // go to repeat pattern activity
        val intent = Intent(activity, ComgoScheduleRepeatPatternActivity::class.java)
        intent.putExtra("REPEAT_PATTERN", patternRaw)
        activity.startActivityForResult(intent, 5678)
    }
    
    fun setRepeatPattern(pattern: String) {
        patternRaw = pattern
    }
    
    fun getDailyPatternText(): String {
        return DragonUiHelper.getDailyPatternText(activity, patternRaw)
    }
    
    // Sets the data contained in the schedule
    fun setScheduleData(scheduleArrayList: ArrayList<ScheduleElement>) {
        this.scheduleData = scheduleArrayList
    }
    
    // Save schedules to cloud
    fun save() {
        // Without changes, or without an opuId, the screen closes and nothing is sent.
        if (!hasChanges || opuId.isEmpty()) {
            activity.finish()
        } else {
            // When guardScheduleSettings returns true, nothing is sent and the screen stays open.
            if (!ProductTourManager.guardScheduleSettings(activity)) {
                val data = ComgoSensorId(opuId, sensorId)
                // Anything other than "1" is sent as "0".
                data.setEnabledFlag(if (enabledFlag == "1") "1" else "0")
                data.setRepeatPattern(patternRaw)
                data.setSchedules(scheduleData)
                
                ComgoDataManager.getInstance().sendCtrlSchedule(data)
                activity.finish()
            }
        }
    }
    
    // Update the state of hasChanges, by comparing with the original values
    fun updateChangedFlag() {
        // Example: changing the pattern from "1111111" to "1111100" sets the flag. When the sizes
        // match, rows are compared pairwise by type and time.
        if (patternRaw != originalRepeatPattern || enabledFlag != originalEnabledFlag || scheduleData.size != cloudOriginalData.size) {
            hasChanges = true
        } else {
            val size = scheduleData.size
            for (i in 0 until size) {
                val a = scheduleData[i]
                val b = cloudOriginalData[i]
                if (a.type != b.type || a.timeDisplay != b.timeDisplay) {
                    hasChanges = true
                    return
                }
            }
            // Reverting every edit clears the flag again, so back closes without asking.
            hasChanges = false
        }
    }
    
}
