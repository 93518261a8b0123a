/*
 * Tracks the filtered device list and a load state for the event screen, and hands out paged event
 * lists for one device. It listens to both the EventManager and the DeviceManager observables. On
 * resume, a logged-in session loads right away; otherwise it waits for the first SERVICE_POLICY
 * message. OPU_EVENT_LIST messages record totals per device and move the state to DATA_LOADED.
 * openReplay marks an event as read and passes a replay intent to the parent tab activity.
 */
package com.ralvovo.dragon.event.event_list.viewmodel

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import androidx.paging.PagedList
import com.ralvovo.dragon.StorageTabActivity
import com.ralvovo.dragon.event.OGReplayActivity
import com.ralvovo.model.Device
import com.ralvovo.model.OpuDevice
import app.control.ApiClient
import app.control.AppSession as C4miApp
import app.control.DeviceManager as C4miDeviceManager
import app.control.EventManager as C4miEventManager
import app.proto.packet.Packet as CxAgentHeader
import java.util.Observable
import java.util.Observer
import java.util.concurrent.Executor

class EventListViewModel : ViewModel(), LifecycleObserver, Observer {

    // state to notify data ready status
    enum class LoadState {
        /**
         * INIT is not set in the shown code. READY and EMPTY come from loadEvents, and DATA_LOADED
         * comes from event list messages.
         */
        INIT, READY, DATA_LOADED, EMPTY
    }

    // the view model exposes a LiveData that views can observe
    private val mutableState = MutableLiveData<LoadState>()
    val state: LiveData<LoadState>
        get() = mutableState

    var opuList: ArrayList<Device>
        private set
    // event totals per OPU uid, updated by incoming OPU_EVENT_LIST messages
    val totalCounts: HashMap<String, Int>

    private var policyApplied: Boolean = false

    init {
        val manager = C4miDeviceManager.getInstance()
        val filteredOpu = manager.filteredOpus
        opuList = filteredOpu ?: ArrayList(1)
        totalCounts = HashMap<String, Int>(C4miApp.selectedPage)
    }

    private fun loadEvents() {
        policyApplied = true
        val manger = C4miDeviceManager.getInstance()
        val filteredOpu = manger.filteredOpus
        opuList = filteredOpu ?: ArrayList(1)

        // Observers get READY first, then EMPTY right after it when there are no devices.
        mutableState.value = LoadState.READY

        if (opuList.isEmpty()) {
            mutableState.value = LoadState.EMPTY
        }
    }

    /**
     * Pages hold 20 items with no placeholders. One executor runs both fetching and result
     * delivery.
     */
    fun createEventList(opuId: String, executor: Executor, firstDataLoadedListener: EventDataSource.EmptyListListener): PagedList<OpuDevice> {
        val config = PagedList.Config.Builder()
            .setPageSize(20)
            .setEnablePlaceholders(false)
            .build()
        val dataSource = EventDataSource(opuId, firstDataLoadedListener)
        return PagedList.Builder(dataSource, config)
            .setFetchExecutor(executor)
            .setNotifyExecutor(executor)
            .build()
    }

    /**
     * Unregisters from both managers so they do not keep notifying a cleared view model.
     */
    override fun onCleared() {
        super.onCleared()
        C4miEventManager.getInstance().deleteObserver(this)
        C4miDeviceManager.getInstance().deleteObserver(this)
    }

    /**
     * Picks the device at the selected page. A missing list or an out-of-range index is caught and
     * gives an empty Device.
     */
    fun currentOpu(): Device {
        return try {
            C4miDeviceManager.getInstance().filteredOpus[C4miApp.selectedPage]
        } catch (e: Exception) {
            e.printStackTrace()
            Device()
        }
    }


    /**
     * Runs on every resume. java.util.Observable ignores an observer that is already registered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onStart() {
        C4miEventManager.getInstance().addObserver(this)
        if (C4miApp.isLoggedIn()) {
            loadEvents()
        } else {
            // wait for the service policy before loading
            C4miDeviceManager.getInstance().addObserver(this)
            policyApplied = false
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        val data = arg as CxAgentHeader
        when(data.groupName){
            "OPU_EVENT_LIST" -> {
                // A TOTAL that is not a number leaves totalCounts unchanged, but the state still
                // moves to DATA_LOADED.
                val value = data.lookupValue("TOTAL").toIntOrNull()
                if (value != null) {
                    val uid = data.lookupValue("OPU_UID")
                    totalCounts[uid] = value
                }

                if (mutableState.value != LoadState.DATA_LOADED) {
                    // postValue can be called from any thread, so this is safe if the managers
                    // notify off the main thread.
                    mutableState.postValue(LoadState.DATA_LOADED)
                }
            }
            "SERVICE_POLICY" -> {
                // Only the first SERVICE_POLICY after a logged-out resume triggers a load, and it
                // also stops listening to the DeviceManager.
                if (!policyApplied) {
                    C4miDeviceManager.getInstance().deleteObserver(this)
                    policyApplied = true
                    loadEvents()
                }
            }
        }
    }

    /**
     * Marks the event as read and opens its replay
     */
    fun openReplay(activity: Activity, event: OpuDevice) {
        // Only an unread event ("0") is reported to the server, and its location is set to "1" so
        // its row hides the unread icon.
        if ("0" == event.location) {
            event.location = "1"
            ApiClient.getInstance().reportEvent(event.model, event.eventId)
        }
        try {
            val i = Intent()
            i.putExtra("event", event)
            i.putExtra("from", "event item")
            i.setClass(activity, OGReplayActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The cast requires this activity to be hosted in a StorageTabActivity. Otherwise the
            // exception is caught and no replay opens.
            val parent = activity.parent as StorageTabActivity
            parent.showReplayIntent(i)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
