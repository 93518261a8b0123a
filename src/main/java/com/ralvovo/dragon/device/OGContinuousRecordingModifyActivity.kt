/*
 * Shows a single-choice list for a camera's recording mode (cloud, intelligent, constant,
 * disabled) and sends the user's pick to the camera. The cloud row is shown only when the build
 * config enables it, which shifts every other row up by one. onStart registers an observer with
 * DeviceManager and calls loadDeviceInfo, which fills the title, the current type and the adapter.
 * A click sends the new type and shows a progress dialog; the dialog closes when a matching
 * RECORD_STATUS packet arrives or after a 3-second timeout. Picking cloud without a subscription
 * opens a dialog that leads to a subscription page in an external viewer.
 */
package com.ralvovo.dragon.device

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import app.control.AppSession
import app.control.DeviceCommandSender
import app.control.DeviceManager
import com.ralvovo.dragon.AppBuildType
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.ServiceItem
import com.ralvovo.dragon.ui.SingleChoiceListFragment
import com.ralvovo.model.IpcamInfo
import app.proto.packet.Packet
import com.ralvovo.utils.UrlUtils
import com.ralvovo.wwalarmdragon.R
import util.log.Logger
import java.util.Locale
import java.util.Observable
import java.util.Observer

class OGContinuousRecordingModifyActivity : SingleChoiceListFragment() {

    companion object {
        /**
         * The Handler message used for the progress-dialog timeout; it is removed once a
         * RECORD_STATUS packet closes the dialog first.
         */
        const val DISMISS_PROGRESS_DIALOG = 1234

        /**
         * Any result carrying this request code closes the screen, whatever its resultCode.
         */
        const val REQUEST_CODE_SUBSCRIBE = 5566
    }

    /**
     * Built once in onCreate; its order is the enum order, minus the cloud entry when
     * constantCloudEnabled is false.
     */
    private lateinit var recordTypeStrings : Array<String>
    /**
     * Stays DISABLED on first load if the camera reports an unknown code.
     */
    private var recordingType = RecordingType.DISABLED

    private lateinit var progressDialog: ProgressDialog

    private lateinit var selectionAdapter: ArrayAdapter<String>

    private lateinit var ipcamInfo: IpcamInfo
    /**
     * Read from the IPCAM_UID extra; if it is null or empty, loadDeviceInfo finishes the screen.
     */
    private var uid : String? = null
    /**
     * Assigned in loadDeviceInfo before the adapter is attached, so the title link and the
     * subscribe dialog always find it set.
     */
    private lateinit var url : String

    /**
     * Set in onCreate before any position mapping runs; positionOf and recordingTypeAt both depend
     * on it.
     */
    private var constantCloudEnabled = true
    /**
     * Copied from ipcamInfo.isRecordingEnabled; while false, the intelligent and constant rows are
     * disabled.
     */
    private var subscribed = false

    private val recordStatusObserver = object : Observer {
        override fun update(observable: Observable?, o: Any?) {
            try {
                // A null or non-Packet argument throws here, and the catch below only prints the
                // exception.
                val packet = o as Packet

                val groupName = packet.groupName
                val agentUID: String? = packet.lookupValue("AGENT_UID")

                when (groupName) {
                    "RECORD_STATUS" -> {
                        // Packets for other cameras are ignored; removing the message cancels the
                        // pending 3-second timeout.
                        if (uid == agentUID && progressDialog.isShowing) {
                            progressDialog.dismiss()
                            dismissHandler.removeMessages(DISMISS_PROGRESS_DIALOG)
                        }
                    }

                    "SERVICE_POLICY" -> {
                        // Acts only after onStart skipped loading because the user was logged out;
                        // clearing the flag keeps later policy packets from repeating the request.
                        if (!isResumed) {
                            return
                        }

                        isResumed = false
                        // The reply arrives as CLOUD_RECORD_STATUS, which reloads the screen.
                        DeviceCommandSender.getInstance().getCloudRecordStatus(uid!!)
                    }

                    "CLOUD_RECORD_STATUS" -> runOnUiThread {
                        // Only this branch is posted to the UI thread, because loadDeviceInfo
                        // rebuilds views.
                        loadDeviceInfo()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Fallback that closes the progress dialog when no RECORD_STATUS reply comes within the delay
     * given in onItemClick; it does nothing once the activity is finishing.
     */
    private val dismissHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (DISMISS_PROGRESS_DIALOG == msg.what && !this@OGContinuousRecordingModifyActivity.isFinishing) {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Example: with cloud enabled it returns 4 labels whose indexes equal the enum ordinals;
     * without cloud it returns 3, starting at intelligent.
     */
    private fun getRecordTypeStrings() : Array<String> {
        val list = ArrayList<String>()
        if (constantCloudEnabled) {
            list.add (getString(R.string.constant_cloud_recording))
        }

        list.addAll(arrayOf(
            getString(R.string.continuous_recording_intelligent_long),
            getString(R.string.continuous_recording_constant_long),
            getString(R.string.continuous_recording_disabled_long)))

        return list.toTypedArray()
    }

    /**
     * Get the corresponding position id of record setting
     * @param recordType - CLOUD_RECORDING, INTELLIGENT, CONSTANT, DISABLED
     *
     *@return List view position id
     */
    private fun positionOf(recordType : RecordingType) : Int {
        // Example: without the cloud row, CONSTANT (ordinal 2) maps to row 1, and CLOUD_RECORDING
        // maps to -1, which matches no row index.
        return if (constantCloudEnabled) {
            recordType.ordinal
        } else {
            recordType.ordinal - 1
        }
    }

    private fun initSelectionAdapter() {
        selectionAdapter = object : ArrayAdapter<String>(
                this, R.layout.simple_list_item_single_choice,
                android.R.id.text1, recordTypeStrings) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val detailLabel : TextView = view.findViewById(android.R.id.text2)

                // A null mode is not "0", so it also takes this branch and shows "?" as the day
                // count.
                if (position == positionOf(RecordingType.CLOUD_RECORDING) &&
                    ipcamInfo.detectionConfig.mode != "0") {
                    view.isEnabled = true
                    detailLabel.visibility = View.VISIBLE
                    detailLabel.text = String.format(
                        Locale.getDefault(),
                        getString(R.string.continuous_recording_x_day),
                        ipcamInfo.detectionConfig.mode ?: "?"
                    )
                } else if ((!subscribed) && (position == positionOf(RecordingType.CONSTANT) || position == positionOf(
                        RecordingType.INTELLIGENT
                    ))) {
                    view.isEnabled = false
                    detailLabel.visibility = View.VISIBLE
                    detailLabel.text = getString(R.string.please_insert_sd_card_)
                } else {
                    view.isEnabled = true
                    detailLabel.visibility = View.GONE
                    detailLabel.text = ""
                }
                return view
            }

            // Matches getView, so the list also refuses clicks on the intelligent and constant
            // rows while subscribed is false.
            override fun isEnabled(position: Int): Boolean {
                return if ((position == positionOf(RecordingType.INTELLIGENT) ||
                            position == positionOf(RecordingType.CONSTANT))) {
                    subscribed
                } else {
                    true
                }
            }
        }
    }

    private fun loadRecordingType() {

        // The camera's mode code is read from ipAddress; these codes are the reverse of the ones
        // sendRecordStatus sends.
        recordingType = when (ipcamInfo.ipAddress) {
            "0" -> RecordingType.INTELLIGENT
            "1" -> RecordingType.CONSTANT
            "2" -> RecordingType.DISABLED
            "3" -> RecordingType.CLOUD_RECORDING
            else -> recordingType
        }

        // Forces DISABLED when an unsubscribed camera reports intelligent or constant, so a
        // disabled row is never the checked one.
        if (RecordingType.CLOUD_RECORDING != recordingType &&
                RecordingType.DISABLED != recordingType) {
            if (!subscribed) {
                recordingType = RecordingType.DISABLED
            }
        }
    }

    /**
     * Reverse of positionOf. Example: without the cloud row, position 1 becomes index 2, which is
     * CONSTANT; any index above 2 gives DISABLED.
     */
    private fun recordingTypeAt(position : Int) : RecordingType {
        var index = position
        // Without the cloud entry the list starts at INTELLIGENT
        if (!constantCloudEnabled) {
            index++
        }
        return when(index) {
            0 -> RecordingType.CLOUD_RECORDING
            1 -> RecordingType.INTELLIGENT
            2 -> RecordingType.CONSTANT
            else -> RecordingType.DISABLED
        }
    }

    private fun updateCloudTitle() {
        if (ipcamInfo.detectionConfig.enabled) { // true == subscribed to cloud recording
            titleLayout.visibility = View.VISIBLE

            titleView.isClickable = true
            // Makes the anchor in the text open url when tapped.
            titleView.movementMethod = LinkMovementMethod.getInstance()

            // An empty region means a monthly subscription
            val cloudSubscription = ipcamInfo.detectionConfig.region
            val monthlySubscription = cloudSubscription.isEmpty()
            val clickString = getString(R.string.manage_cloud_recording_subscription)
            // The result is the status text, a line break, then a link to url labelled with the
            // manage-subscription string.
            val htmlString = String.format(Locale.getDefault(), "%s<br><a href='%s'>%s</a>",
                    if (monthlySubscription)
                        getString(R.string.cloud_recording_subscription_monthly)
                    else getString(R.string.cloud_recording_will_be_ended_on) + " " + ipcamInfo.detectionConfig.region,
                    url, clickString)

            // The two-argument fromHtml exists only from API 24 (N); older devices use the
            // one-argument form.
            titleView.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(htmlString, 0)
                else Html.fromHtml(htmlString)

        } else {
            // Not subscribed: hide the title.
            titleLayout.visibility = View.GONE
        }
    }

    override fun onBackRequested() {
        finish()
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_SUBSCRIBE) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before getRecordTypeStrings, because the label list and every row mapping
        // depend on it.
        constantCloudEnabled = AppBuildType.SignUpConfig.isCloudRecordingOn(ServiceItem.IPCAM_DETAIL_PAGE_CONSTANT_CLOUD_RECORDING)

        // The dialog cannot be cancelled by the user; only a RECORD_STATUS reply, the timeout or
        // onDestroy closes it.
        progressDialog = ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        progressDialog.isIndeterminate = true
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.please_wait))

        uid = intent.getStringExtra("IPCAM_UID")

        getActionBarView().setTitle(getString(R.string.ipcam_continuerecord))

        var description = getString(R.string.continuous_recording_description)
        // The description's placeholder gets the cloud sentence only when the cloud row is shown.
        description = String.format(description, if (constantCloudEnabled) getString(R.string.continuous_recording_description_cloud) else "")
        getExplanationText().text = description

        recordTypeStrings = getRecordTypeStrings()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog that is still showing and drops the pending timeout so the handler does
        // not touch it later.
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
            dismissHandler.removeMessages(DISMISS_PROGRESS_DIALOG)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        super.onItemClick(parent, view, position, id)

        // Tapping cloud when detectionConfig is present but not enabled opens the subscribe dialog
        // instead of sending a command. The previous row is passed along for Later, and cloud is
        // then stored as the current type.
        if (position == positionOf(RecordingType.CLOUD_RECORDING)) {
            // Cloud Recording
            val value = ipcamInfo.detectionConfig
            if (value != null && !value.enabled) { //Subscribe cloud recording
                showSubscribeDialog(positionOf(recordingType))
                recordingType = recordingTypeAt(position)
                return
            }
        }

        // Sends a command only for a changed, in-range row. Example: cloud shown, current
        // INTELLIGENT (row 1), tap row 2 sends CONSTANT; tapping row 1 again sends nothing.
        if (position >= 0 && position < RecordingType.values().size &&
                position != positionOf(recordingType)) {
            sendRecordStatus(recordingTypeAt(position))
            progressDialog.show()
            dismissHandler.sendEmptyMessageDelayed(DISMISS_PROGRESS_DIALOG, 3000)
        }

        // Updated even when nothing was sent, so the next click compares against this row.
        recordingType = recordingTypeAt(position)
    }

    override fun onStart() {
        super.onStart()
        val manager = DeviceManager.getInstance()
        // Registered in onStart and removed in onStop, so packets are handled only while the
        // screen is started.
        manager.addObserver(recordStatusObserver)
        if (AppSession.isLoggedIn()) {
            loadDeviceInfo()
        } else {
            // When logged out, loading waits for a SERVICE_POLICY packet, which then asks for
            // cloud status.
            isResumed = true
        }
    }

    override fun onStop() {
        super.onStop()
        val manager = DeviceManager.getInstance()
        manager.deleteObserver(recordStatusObserver)
    }

    private fun showSubscribeDialog(selectedPosition : Int) {
        // selectedPosition is the row that was active before the cloud tap.
        val dialog = DragonUiHelper.createTwoButtonDialog(this,
                R.string.subscribe_now,
                R.string.for_full_24_7_constant_cloud_recording_feature_subscribe_,
                R.string.subscribe,
                R.string.later,
            { dialogInterface, _ ->
                dialogInterface.dismiss()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIBE)
            },
            { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Cancel clicked, select the original record type.
                val listView = getListView()
                // Because recordingType is now cloud, this re-runs onItemClick for the old row,
                // which differs from cloud and so sends that type again with the progress dialog.
                listView.performItemClick(selectionAdapter.getView(selectedPosition, null, listView),
                    selectedPosition, selectionAdapter.getItemId(selectedPosition))})
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Sends the selected recording type to the camera.
     *
     * @param setting 1.CLOUD_RECORDING, 2.INTELLIGENT 3. CONSTANT 4. DISABLED
     */
    private fun sendRecordStatus(setting: RecordingType) {

        val recordingEnabled = (setting != RecordingType.DISABLED)
        val online = ipcamInfo.isOnline
        // Example: CONSTANT sends enabled "1" and style "1"; DISABLED sends "0" and "2". The
        // online flag is sent as "1" or "0".
        val recordingStyle = when (setting) {
            RecordingType.CLOUD_RECORDING -> "3"
            RecordingType.INTELLIGENT -> "0"
            RecordingType.CONSTANT -> "1"
            RecordingType.DISABLED -> "2"
        }

        Logger.log("sendSetRecordStatus: recordingType = " + setting.name)
        DeviceCommandSender.getInstance().setRecordStatus(uid,
                if (recordingEnabled) "1" else "0",
                if (!online) "0" else "1",
                recordingStyle)
    }

    private fun loadDeviceInfo() {

        val ipcam = DeviceManager.getInstance().findIpcamByUid(uid)
        // A missing uid or an unknown camera finishes the screen. A camera without detectionConfig
        // only triggers a status request; its CLOUD_RECORD_STATUS reply calls this method again.
        if (!TextUtils.isEmpty(uid) && null != ipcam) {
            if (ipcam.detectionConfig == null) {
                DeviceCommandSender.getInstance().getCloudRecordStatus(uid!!)
                return
            }
        } else {
            Logger.log("Invalid argument.")
            finish()
            return
        }

        // Captured on the first full load only; later reloads keep using this same object and do
        // not look it up again.
        if (!::ipcamInfo.isInitialized) {
            ipcamInfo = ipcam!!
        }

        // Rebuilt on every load so it carries the current session token.
        url = UrlUtils.buildRequestUrl(this, this.uid,
                OGApplication.getInstance().sessionManager.sessionToken,
                20)

        // Must run before loadRecordingType and the adapter, which both read subscribed; the
        // adapter is recreated on each load.
        subscribed = ipcamInfo.isRecordingEnabled
        updateCloudTitle()
        loadRecordingType()
        initSelectionAdapter()
        getListView().adapter = selectionAdapter
        getListView().setItemChecked(positionOf(recordingType), true)
    }

    /**
     * positionOf uses ordinal, so this order must match the label order in getRecordTypeStrings.
     */
    private enum class RecordingType {
        CLOUD_RECORDING,
        INTELLIGENT,
        CONSTANT,
        DISABLED
    }
}
