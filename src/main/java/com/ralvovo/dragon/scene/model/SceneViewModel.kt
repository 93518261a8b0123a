/*
 * Drives the scene screen: it holds the scene list, the current step of the scene flow and the
 * detail form as LiveData, and converts between stored scene settings and editable rows.
 * loadScenes fetches scenes through SceneRequestHandler and posts them. selectScene stores the
 * chosen scene, or null for a new one, posts DETAIL or DETAIL_NEW, and builds the detail rows from
 * the devices DeviceManager knows, marking those the scene already holds. createScene turns the
 * selected DATA rows back into SceneDevice entries and saves them, and the save result returns the
 * flow to LIST. refresh repeats whichever of these matches the current step.
 */
package com.ralvovo.dragon.scene.model

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.control.DeviceManager
import util.log.Logger
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.rules.model.RuleItem.ActionType
import com.ralvovo.dragon.rules.model.RuleItem.DeviceType
import com.ralvovo.dragon.scene.gateway.SceneGateway
import com.ralvovo.dragon.scene.gateway.SceneRequestHandler
import com.ralvovo.dragon.scene.model.SceneFlow.SceneFlowStep
import com.ralvovo.model.Device
import com.ralvovo.model.IpcamInfo
import com.ralvovo.model.SensorInfo
import com.ralvovo.utils.DeviceResourceMaps
import com.ralvovo.wwalarmdragon.R

class SceneViewModel(application: Application) : AndroidViewModel(application), SceneFlow {

    /**
     * Makes every fetch, save, remove and trigger call in this class; it is unregistered in
     * onCleared.
     */
    private val repository: SceneRequestHandler
    /**
     * The scene shown in DETAIL, which refresh rebuilds the rows from; null while the list or a
     * new scene is shown.
     */
    private var selectedScene: Scene? = null

    /**
     * Written with postValue from the fetch callback, so observers receive it on the main thread.
     */
    private val sceneList = MutableLiveData<ArrayList<Scene>>()
    private val viewState = MutableLiveData<SceneFlowStep>()
    private val detailData: MutableLiveData<SceneViewData>

    init {
        repository = SceneRequestHandler()
        // Set synchronously so observers see LIST as soon as they attach; every later change uses
        // postValue.
        viewState.setValue(SceneFlowStep.LIST)
        detailData = MutableLiveData()
    }

    override fun onCleared() {
        super.onCleared()

        // onCleared runs once, when the owner is finished with this ViewModel, so this is the one
        // place the handler is unregistered.
        repository.unregister()
    }

    override fun cancelEdit() {
        // Leaves without saving: clears the selection and posts LIST, but does not reload the
        // list.
        resetToList()
    }

    override fun loadScenes() {
        Logger.debug("getScene")
        // Only a result is handled; each result replaces the previous list as a whole.
        repository.fetchSceneList(object : SceneGateway.ResultCallback<ArrayList<Scene>>{
            override fun onResult(result: ArrayList<Scene>) {
                Logger.debug("onResult result size = ${result.size}")
                sceneList.postValue(result)
            }
        })
    }

    /**
     * Exposed as LiveData rather than MutableLiveData so observers can read but not post.
     */
    fun getDetailData(): LiveData<SceneViewData> {
        return detailData
    }

    fun getViewState(): LiveData<SceneFlowStep> {
        return viewState
    }

    fun getSceneList(): LiveData<ArrayList<Scene>> {
        return sceneList
    }

    override fun refresh() {
        // Rebuilds what the current step shows; DETAIL_NEW passes null so every row comes out
        // unselected, and any other step does nothing.
        val step = viewState.getValue()
        when (step) {
            SceneFlowStep.LIST -> loadScenes()
            SceneFlowStep.DETAIL -> updateDetailView(selectedScene)
            SceneFlowStep.DETAIL_NEW -> updateDetailView(null)
            else -> Logger.debug("update nothing")
        }
    }

    override fun createScene(sceneId: String, sceneName: String, list: List<SceneDeviceViewData>) {
        Logger.debug("save sceneId = $sceneId, sceneName = $sceneName")
        // The scene is built fresh from the rows, so a device of an earlier version of the scene
        // that is not selected now is not kept.
        val scene = Scene(sceneId, sceneName)
        scene.sceneDeviceList.addAll(toRuleItems(list))
        saveScene(scene)
    }

    override fun removeScene(sceneId: String) {
        Logger.debug("removeScene $sceneId")
        // The callback only logs the returned status; the list is not reloaded and the step is not
        // changed here.
        repository.removeScene(sceneId, RemoveSceneCallback())
    }

    override fun actionScene(sceneId: String) {
        Logger.debug("actionScene")
        // As with removeScene, the result is only logged.
        repository.triggerScene(sceneId, ActionSceneCallback())
    }

    /**
     * Null stands for a new scene: the selection is cleared, DETAIL_NEW is posted and the rows are
     * built with nothing preselected.
     */
    override fun selectScene(scene: Scene?) {
        if (scene == null) {
            selectedScene = null
            viewState.postValue(SceneFlowStep.DETAIL_NEW)
        } else {
            selectedScene = scene
            viewState.postValue(SceneFlowStep.DETAIL)
        }

        updateDetailView(scene)
    }



    private fun resetToList() {
        selectedScene = null
        viewState.postValue(SceneFlowStep.LIST)
    }

    private fun updateDetailView(scene: Scene?) {
        Logger.debug("updateDetailView scene = $scene")

        // With a null scene the id and name fall back to empty strings, and the rows come from
        // buildDeviceItems(null).
        val sceneName: String = scene?.sceneName ?: ""
        val id: String = scene?.sceneId ?: ""

        val list = buildDeviceItems(scene)

        val data = SceneViewData(id, sceneName, list)
        detailData.postValue(data)
    }

    private fun saveScene(scene: Scene) {
        Logger.debug("save $scene")
        repository.saveScene(scene, object : SceneGateway.ResultCallback<String>{
            override fun onResult(result: String) {
                Logger.debug("onResult $result")
                // Runs only when the save reports a result: clears the selection and posts LIST,
                // without reloading the list.
                resetToList()
            }
        })

    }

    /**
     ***************************** Converter ********************************
     */

    private fun toRuleDeviceType(type: SceneDeviceType): DeviceType {
        // Only OPU_SHUTTLE and CAMERA get their own rule type; switches, garage doors, locks,
        // rollers, hue lamps and UNKNOWN are all stored as SENSOR, which is why buildDeviceItems
        // matches SENSOR settings against the sensor rows.
        when (type) {
            SceneDeviceType.OPU_SHUTTLE -> return DeviceType.OPU
            SceneDeviceType.CAMERA -> return DeviceType.IPCAM
            else -> return DeviceType.SENSOR
        }
    }

    /**
     * Maps a stored action back to a row option. Several actions share one option (ARM_STAY and
     * TURN_OFF_SWITCH both give OPTION_2), so an option only has meaning together with the row
     * type in toRuleAction. For example, CLOSE_DOOR gives OPTION_3, and
     * toRuleAction(GARAGE_DOOR_FAMILY, OPTION_3) gives CLOSE_DOOR again. A null action, as for a
     * device not in the scene, falls to else and gives OPTION_1.
     */
    private fun toActionOption(action: ActionType?): SceneOption {
        when (action) {
            ActionType.DISARM -> return SceneOption.OPTION_3
            ActionType.ARM_STAY -> return SceneOption.OPTION_2
            ActionType.TURN_ON_SWITCH -> return SceneOption.OPTION_1
            ActionType.TURN_OFF_SWITCH -> return SceneOption.OPTION_2
            ActionType.TURN_ON_CAMERA -> return SceneOption.OPTION_1
            ActionType.TURN_OFF_CAMERA -> return SceneOption.OPTION_2
            ActionType.PRESS_OPENER -> return SceneOption.OPTION_1
            ActionType.LOCK -> return SceneOption.OPTION_1
            ActionType.UNLOCK -> return SceneOption.OPTION_2
            ActionType.OPEN -> return SceneOption.OPTION_1
            ActionType.CLOSE -> return SceneOption.OPTION_2
            ActionType.TURN_ON_HUE -> return SceneOption.OPTION_1
            ActionType.TURN_OFF_HUE -> return SceneOption.OPTION_2
            ActionType.OPEN_DOOR -> return SceneOption.OPTION_1
            ActionType.CLOSE_DOOR -> return SceneOption.OPTION_3
            ActionType.STOP_DOOR -> return SceneOption.OPTION_2
            ActionType.ARM -> return SceneOption.OPTION_1
            else -> return SceneOption.OPTION_1
        }
    }

    /**
     * Reverses toActionOption for one row type. An option the type does not offer falls back to
     * that type's OPTION_1 action; for example, ROLLER with OPTION_3 gives OPEN.
     */
    private fun toRuleAction(type: SceneDeviceType, option: SceneOption): ActionType {
        when (type) {
            SceneDeviceType.OPU_SHUTTLE -> {
                when (option) {
                    SceneOption.OPTION_3 -> return ActionType.DISARM
                    SceneOption.OPTION_2 -> return ActionType.ARM_STAY
                    SceneOption.OPTION_1 -> return ActionType.ARM
                    else -> return ActionType.ARM
                }
            }
            SceneDeviceType.CAMERA -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.TURN_ON_CAMERA
                    SceneOption.OPTION_2 -> return ActionType.TURN_OFF_CAMERA
                    else -> return ActionType.TURN_ON_CAMERA
                }
            }
            SceneDeviceType.SWITCH_SINGLE -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.TURN_ON_SWITCH
                    SceneOption.OPTION_2 -> return ActionType.TURN_OFF_SWITCH
                    else -> return ActionType.TURN_ON_SWITCH
                }
            }
            SceneDeviceType.SWITCH_DUAL -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.TURN_ON_SWITCH
                    SceneOption.OPTION_2 -> return ActionType.TURN_OFF_SWITCH
                    else -> return ActionType.TURN_ON_SWITCH
                }
            }
            // GARAGE_DOOR has a single action, so its option is ignored.
            SceneDeviceType.GARAGE_DOOR -> return ActionType.PRESS_OPENER
            SceneDeviceType.GARAGE_DOOR_FAMILY -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.OPEN_DOOR
                    SceneOption.OPTION_2 -> return ActionType.STOP_DOOR
                    SceneOption.OPTION_3 -> return ActionType.CLOSE_DOOR
                    else -> return ActionType.OPEN_DOOR
                }
            }
            SceneDeviceType.DOOR_LOCK -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.LOCK
                    SceneOption.OPTION_2 -> return ActionType.UNLOCK
                    else -> return ActionType.LOCK
                }
            }
            SceneDeviceType.ROLLER -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.OPEN
                    SceneOption.OPTION_2 -> return ActionType.CLOSE
                    else -> return ActionType.OPEN
                }
            }
            SceneDeviceType.HUE_LAMP -> {
                when (option) {
                    SceneOption.OPTION_1 -> return ActionType.TURN_ON_HUE
                    SceneOption.OPTION_2 -> return ActionType.TURN_OFF_HUE
                    else -> return ActionType.TURN_ON_HUE
                }
            }
            // groupSensorItems leaves UNKNOWN rows out of the detail list; one passed here anyway
            // is saved as TURN_ON_SWITCH.
            SceneDeviceType.UNKNOWN -> {
                return ActionType.TURN_ON_SWITCH
            }
            else -> {
                return ActionType.TURN_ON_SWITCH
            }
        }
    }

    private fun toRuleItem(data: SceneDeviceViewData): SceneDevice {
        val sceneDevice = SceneDevice()
        sceneDevice.deviceType = toRuleDeviceType(data.sceneGroupType)
        sceneDevice.action = toRuleAction(data.sceneGroupType, data.option)
        // Index is copied unchanged; for sensor rows it was set earlier by resolveSensorValue.
        sceneDevice.index = data.index
        sceneDevice.deviceUid = data.deviceUid
        return sceneDevice
    }

    /**
     * Header rows and unselected rows are dropped, and the rest keep their list order, so an empty
     * or all-unselected list saves a scene with no devices.
     */
    private fun toRuleItems(list: List<SceneDeviceViewData>): List<SceneDevice> {
        val result = ArrayList<SceneDevice>()
        val data = ArrayList<SceneDeviceViewData>()
        for (item in list) {
            // check if scene device is selected
            if (item.isSelected && (item.sceneItemViewType == SceneItemViewType.DATA)) {
                data.add(item)
            }
        }

        for (item in data) {
            result.add(toRuleItem(item))
        }

        return result
    }

    /**
     ***************************** Converter ********************************
     */

    /**
     ***************************** Convert SceneDeviceViewData ********************************
     */
    // SensorInfo to type
    private fun classifySensor(sensor: SensorInfo): SceneDeviceType {
        // Checks run top to bottom and the first match wins, so a sensor flagged both as switch
        // and door lock becomes a switch row. A sensor matching none is UNKNOWN and later gets no
        // row.
        return when {
            sensor.isSwitch -> if ("5212" == sensor.typeId) SceneDeviceType.SWITCH_DUAL else SceneDeviceType.SWITCH_SINGLE
            sensor.isWifiGarageOpener -> if ("10802" == sensor.typeId) SceneDeviceType.GARAGE_DOOR_FAMILY else SceneDeviceType.GARAGE_DOOR
            sensor.isSpecialSensor || sensor.isDoorLock -> SceneDeviceType.DOOR_LOCK
            sensor.isCurtain -> SceneDeviceType.ROLLER
            sensor.isUnknownType -> SceneDeviceType.HUE_LAMP
            else -> SceneDeviceType.UNKNOWN
        }
    }

    private fun getSensorIcon(sensor: SensorInfo): Int {
        val uidType = sensor.typeId
        val uidName = sensor.typeName

        val knownTypeId = !TextUtils.isEmpty(uidType) && DeviceResourceMaps.codeOnlineIcons.containsKey(uidType)
        if (knownTypeId)
            return DeviceResourceMaps.codeOfflineIcons[uidType]!!
        val knownTypeName = !TextUtils.isEmpty(uidName) && DeviceResourceMaps.typeOffIcons.containsKey(uidName)
        return if (knownTypeName) DeviceResourceMaps.typeOfflineIcons[uidName]!! else R.drawable.device_general_sensor_offline

    }

    /**
     * Picks the row index. Unknown-type sensors always take their own current value and ignore the
     * saved index. Other sensors keep the saved index only when there is one and typeId is "5212";
     * otherwise they get INDEX_DEFAULT. For example, a saved index "2" on a sensor with any other
     * typeId becomes "1".
     */
    private fun resolveSensorValue(sensor: SensorInfo, value: String?): String? {
        var value = value
        if (sensor.isUnknownType) {
            value = sensor.value
        } else if (value == null || "5212" != sensor.typeId) {
            value = INDEX_DEFAULT
        }
        return value
    }
    /**
     ***************************** Convert SceneDeviceViewData ********************************
     */

    /**
     ***************************** Build list item begin  ********************************
     */

    // OPU
    private fun buildOpuItems(devices: ArrayList<Device>, opuList: List<SceneDevice>?): ArrayList<SceneDeviceViewData> {
        // A header is added only when there is at least one OPU, so an empty input gives an empty
        // list. Each device takes the first setting whose deviceUid equals its address. With a
        // null setting list (new scene), nothing matches and every row is unselected with
        // OPTION_1.
        val opuItems = ArrayList<SceneDeviceViewData>()
        if (devices.isNotEmpty()) {
            opuItems.add(createHeaderItem(SceneDeviceType.OPU_SHUTTLE))
            for (item in devices) {
                var setting: SceneDevice? = null
                if (opuList != null) {
                    for (deviceSetting in opuList) {
                        if (item.address == deviceSetting.deviceUid) {
                            setting = deviceSetting
                            break
                        }
                    }
                }

                val opu = createOpuItem(item, setting)
                opuItems.add(opu)
            }
        }
        return opuItems
    }

    private fun getOpuIcon(device: Device): Int {
        val model = device.typeCode
        // Any type code not listed, null included, falls to the virtual OPU drawable.
        return when (model) {
            "1" -> R.drawable.inno_cda_product_opu1
            "2" -> R.drawable.inno_cda_product_opu2
            "9" -> R.drawable.inno_cda_product_opu3
            "16" -> R.drawable.inno_cda_product_opu4
            "17" -> R.drawable.inno_cda_product_opu5
            "98" -> R.drawable.device_iotlink_offline
            else -> R.drawable.device_virtualopu_offline
        }
    }

    private fun createOpuItem(device: Device, setting: SceneDevice?): SceneDeviceViewData {
        // A row is selected exactly when a saved setting was found for its device.
        val item = SceneDeviceViewData(
                SceneDeviceType.OPU_SHUTTLE,
                title = device.displayName,
                isSelected = setting != null,
                deviceUid = device.address,
                imageRes = getOpuIcon(device),
                option = toActionOption(setting?.action))
        return item
    }

    // Camera
    private fun buildCameraItems(cameras: ArrayList<IpcamInfo>, cameraList: List<SceneDevice>?): ArrayList<SceneDeviceViewData> {
        // Same matching as buildOpuItems, keyed by ipcamId; every camera row uses one fixed icon.
        val cameraItems = ArrayList<SceneDeviceViewData>()
        if (cameras.isNotEmpty()) {
            cameraItems.add(createHeaderItem(SceneDeviceType.CAMERA))
            for (item in cameras) {
                var setting: SceneDevice? = null
                if (cameraList != null) {
                    for (deviceSetting in cameraList) {
                        if (item.ipcamId == deviceSetting.deviceUid) {
                            setting = deviceSetting
                            break
                        }
                    }
                }

                val camera = createCameraItem(item, setting)
                cameraItems.add(camera)
            }
        }
        return cameraItems
    }

    private fun createCameraItem(camera: IpcamInfo, setting: SceneDevice?): SceneDeviceViewData {
        val item = SceneDeviceViewData(
                SceneDeviceType.CAMERA,
                title = camera.displayName,
                isSelected = setting != null,
                deviceUid = camera.ipcamId,
                imageRes = R.drawable.device_camera_offline,
                option = toActionOption(setting?.action))
        return item
    }


    // Sensor
    private fun buildSensorItems(sensors: ArrayList<SensorInfo>, sensorList: List<SceneDevice>?): ArrayList<SceneDeviceViewData> {
        // Unlike OPUs and cameras, no header is added here; groupSensorItems adds one header per
        // group and reorders the rows.
        val sensorItems = ArrayList<SceneDeviceViewData>()
        for (item in sensors) {
            var setting: SceneDevice? = null
            if (sensorList != null) {
                for (deviceSetting in sensorList) {
                    if (item.sensorId == deviceSetting.deviceUid) {
                        setting = deviceSetting
                        break
                    }
                }
            }

            val sensor = createSensorItem(item, setting)
            sensorItems.add(sensor)
        }
        return groupSensorItems(sensorItems)
    }

    private fun createSensorItem(sensor: SensorInfo, setting: SceneDevice?): SceneDeviceViewData {

        // The trailing ?: only matters for an unknown-type sensor whose own value is null, so the
        // index is never null. A non-unknown sensor without a setting gets INDEX_DEFAULT from
        // resolveSensorValue.
        val item = SceneDeviceViewData(
                classifySensor(sensor),
                title = sensor.displayName,
                isSelected = setting != null,
                deviceUid = sensor.sensorId,
                imageRes = getSensorIcon(sensor),
                index = resolveSensorValue(sensor, setting?.index) ?: INDEX_DEFAULT,
                option = toActionOption(setting?.action))
        return item
    }

    /**
     * Splits rows into five groups and emits them in the fixed order switches, garage doors, door
     * locks, rollers, hue lamps, keeping input order inside each group. Each group's header takes
     * the type of the group's first row, so switches [SWITCH_DUAL, SWITCH_SINGLE] get a
     * SWITCH_DUAL header. UNKNOWN rows fall to else and are dropped, and an empty input gives an
     * empty list.
     */
    private fun groupSensorItems(sensorItems: ArrayList<SceneDeviceViewData>): ArrayList<SceneDeviceViewData> {
        val items = ArrayList<SceneDeviceViewData>()

        if (sensorItems.isNotEmpty()) {

            val aclist = ArrayList<SceneDeviceViewData>()
            val garageList = ArrayList<SceneDeviceViewData>()
            val doorList = ArrayList<SceneDeviceViewData>()
            val curtainList = ArrayList<SceneDeviceViewData>()
            val unknownList = ArrayList<SceneDeviceViewData>()

            for (item in sensorItems) {
                when (item.sceneGroupType) {
                    SceneDeviceType.SWITCH_SINGLE, SceneDeviceType.SWITCH_DUAL -> {
                        val type: SceneDeviceType = item.sceneGroupType

                        if (aclist.isEmpty()) {
                            aclist.add(createHeaderItem(type))
                        }
                        aclist.add(item)
                    }
                    SceneDeviceType.GARAGE_DOOR, SceneDeviceType.GARAGE_DOOR_FAMILY -> {
                        val type: SceneDeviceType = item.sceneGroupType

                        if (garageList.isEmpty()) {
                            garageList.add(createHeaderItem(type))
                        }
                        garageList.add(item)
                    }
                    SceneDeviceType.DOOR_LOCK -> {
                        val type: SceneDeviceType = item.sceneGroupType

                        if (doorList.isEmpty()) {
                            doorList.add(createHeaderItem(type))
                        }
                        doorList.add(item)
                    }
                    SceneDeviceType.ROLLER -> {
                        val type: SceneDeviceType = item.sceneGroupType

                        if (curtainList.isEmpty()) {
                            curtainList.add(createHeaderItem(type))
                        }
                        curtainList.add(item)
                    }
                    SceneDeviceType.HUE_LAMP -> {
                        val type: SceneDeviceType = item.sceneGroupType

                        if (unknownList.isEmpty()) {
                            unknownList.add(createHeaderItem(type))
                        }
                        unknownList.add(item)
                    }
                    else -> Logger.debug("Not sensor group")
                }
            }

            items.addAll(aclist)
            items.addAll(garageList)
            items.addAll(doorList)
            items.addAll(curtainList)
            items.addAll(unknownList)
        }

        return items
    }

    private fun buildDeviceItems(scene : Scene?): ArrayList<SceneDeviceViewData> {
        // Build device and options list
        val manager = DeviceManager.getInstance()
        // Without a filtered device list the detail gets no rows at all, even for a saved scene.
        val filtedDevices = manager.filteredOpus ?: return ArrayList()

        val opus = ArrayList<Device>()
        val ipcams = ArrayList<IpcamInfo>()
        val sensors = ArrayList<SensorInfo>()
        // Each non-null device gives one OPU row. Its entries become cameras only if the session
        // supports cameras for its model, and only channels that are SensorInfo become sensors.
        for (device in filtedDevices) {
            if (device != null) {
                opus.add(device)
                if ((OGApplication.getInstance()).sessionManager.isCameraSupported(device.model)) {
                    val entries = device.entries
                    if (entries != null) {
                        for (entry in entries) {
                            if (entry != null) {
                                ipcams.add(entry)
                            }
                        }
                    }
                }

                val channels = device.channels
                if (channels != null) {
                    for (channel in channels) {
                        if (channel is SensorInfo) {
                            sensors.add(channel)
                        }
                    }
                }
            }
        }

        val items = ArrayList<SceneDeviceViewData>()

        // Null for a new scene; each setting list below then stays null instead of empty, which
        // the builders treat as no match.
        val list = scene?.sceneDeviceList

        // Build Opu list
        var opuSettingList: ArrayList<SceneDevice>? = null
        if (list != null) {
            opuSettingList = ArrayList()
            for (item in list) {
                // Settings are routed by deviceType, the same three types toRuleDeviceType
                // produces when saving.
                if (item.deviceType == DeviceType.OPU) {
                    opuSettingList.add(item)
                }
            }
        }
        // The final list is always the OPU section, then the camera section, then the sensor
        // groups.
        items.addAll(buildOpuItems(opus, opuSettingList))

        // Build camera list
        var cameraSettingList: ArrayList<SceneDevice>? = null
        if (list != null) {
            cameraSettingList = ArrayList()
            for (item in list) {
                if (item.deviceType == DeviceType.IPCAM) {
                    cameraSettingList.add(item)
                }
            }
        }
        items.addAll(buildCameraItems(ipcams, cameraSettingList))

        // Build Sensor list
        var sensorSettingList: ArrayList<SceneDevice>? = null
        if (list != null) {
            sensorSettingList = ArrayList<SceneDevice>()
            for (item in list) {
                if (item.deviceType == DeviceType.SENSOR) {
                    sensorSettingList.add(item)
                }
            }
        }

        items.addAll(buildSensorItems(sensors, sensorSettingList))

        return items
    }

    /**
     ***************************** Misc ********************************
     */

    private fun createHeaderItem(type: SceneDeviceType): SceneDeviceViewData {
        // Header rows carry only the type and the HEADER view type; toRuleItems drops them when
        // saving.
        return SceneDeviceViewData(type,
                sceneItemViewType = SceneItemViewType.HEADER
        )
    }

    /**
     * Both result callbacks only log the returned status.
     */
    class RemoveSceneCallback : SceneGateway.ResultCallback<String> {
        override fun onResult(result: String) {
            Logger.debug("STATUS = $result")
        }

    }

    class ActionSceneCallback : SceneGateway.ResultCallback<String> {
        override fun onResult(result: String) {
            Logger.debug("STATUS = $result")
        }

    }

    companion object {
        /**
         * Index given to a sensor row that has no usable saved index.
         */
        private const val INDEX_DEFAULT = "1"
    }
}
