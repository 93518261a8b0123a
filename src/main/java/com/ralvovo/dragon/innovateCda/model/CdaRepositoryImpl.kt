/*
 * Drives device activation and onboarding (the app's "CDA" flow) for OPUs, IP cameras, sensors and
 * Z-Wave devices through the ActivationManager, WifiApManager and DeviceCommandSender singletons.
 * A caller first looks up a product with activate, then calls sendCdaRequest, which sets the
 * state, arms a timeout timer and starts a worker thread that picks the activation command or WiFi
 * provisioning path for that product. Replies come back asynchronously to the two Observer objects
 * registered at construction, and they finish through the single stored FinishListener;
 * reportResult and clearListeners then drop all listeners and cancel the timer. The companion
 * object keeps the per-user first-CDA flag and a "performing" flag with its timestamp in the
 * default shared preferences. Call release when done, which removes the observers and interrupts
 * any running EspTouch task.
 */
package com.ralvovo.dragon.innovateCda.model

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.preference.PreferenceManager
import app.control.ActivationManager
import app.control.DeviceManager as C4miDeviceManager
import app.control.DeviceCommandSender
import app.control.WifiApCommands
import app.control.WifiApManager
import app.proto.packet.Packet
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.FinishListener
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.ZwaveOperation as KeyAction
import com.ralvovo.dragon.innovateCda.model.CdaTargetLocation.LocationType
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.ModelListListener
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.PackageInfoListener
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.ProductListener
import com.ralvovo.dragon.innovateCda.state.StateMachine
import com.ralvovo.model.ConfigMessage
import com.ralvovo.model.Device
import com.ralvovo.model.WifiDeviceInfo
import com.ralvovo.utils.FileUtils
import com.ralvovo.utils.MathUtils
import com.ralvovo.utils.RelengProperties
import com.ralvovo.utils.WifiSwitcher
import com.ralvovo.wwalarmdragon.R
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchResult
import util.log.Logger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date
import java.util.Observable
import java.util.Observer
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Holds one pending listener per kind of request, so a new request of the same kind replaces the
 * earlier listener. The replies that finish a run clear them all.
 */
class CdaRepositoryImpl(private val application: Application) : CdaProductProvider {

    /**
     * Set by activate and called from the ACTIVATE_DEVICE_ACK branch; for an OPU it is called only
     * after the package info has arrived.
     */
    private var activationListener: ProductListener? = null
    /**
     * Shared by the public getPackageInfo and the OPU branch of ACTIVATE_DEVICE_ACK, so whichever
     * call came last receives the next PACKAGE_INFO reply.
     */
    private var packageInfoListener: PackageInfoListener? = null
    /**
     * Receives every final result code of sendCdaRequest, whether it comes from a server reply,
     * the worker thread or the timeout timer.
     */
    private var deviceStateListener: FinishListener? = null
    private var zwaveListener: ModelListListener? = null
    /**
     * Created fresh by each sendCdaRequest and cancelled by clearListeners, so a run that finishes
     * in time does not also report the timeout code 999.
     */
    private var timeoutTimer: Timer? = null
    /**
     * Non-null only while performEspSetup is blocked in executeForResults, which lets release
     * interrupt a running EspTouch broadcast.
     */
    private var espHelper: EsptouchTask? = null
    private val preferences: SharedPreferences
    /**
     * Changed only through setState, which also keeps the persisted performing flag in step with
     * it.
     */
    private var state: CdaState = CdaState.NONE
    /**
     * Server host and ports that are written into the provisioning data for WiFi devices; chosen
     * once in init.
     */
    private val deviceServerInfo: RelengProperties.DeviceServer
    private val wifiHelper = WifiSwitcher(application)
    /************************* begin of listeners *************************/

    private val activationObserver = object : Observer {
        // Packets are dispatched by groupName. Most branches return early; only ACTIVATION_ACK and
        // ACTIVATION_STATUS fall out of the when to the confirm-and-report code below it.
        override fun update(o: Observable?, arg: Any?) {
            if (arg is Packet) {
                Logger.log(arg.toString())
                when (arg.groupName) {
                    "ACTIVATION_ACK", "ACTIVATION_STATUS" -> {
                    }

                    "PACKAGE_INFO" -> {
                        val info = parsePackageInfo(arg)
                        packageInfoListener?.onPackageInfo(info)
                        return
                    }

                    "REQUEST_ACTIVATION_ACK" -> {
                        // The reply code decides the outcome: 6200 means the device is still
                        // working, so nothing is done. Any code other than 200 ends the run with
                        // that code and REPORT. A plain 200 also returns without action and waits
                        // for a later packet.
                        val code = arg.lookupValue("CODE").toInt()
                        val report = arg.lookupValue("REPORT")
                        if (code == 6200) {
                            Logger.log("Code 6200, Still waiting progress")
                            return
                        } else if (code != 200) {
                            deviceStateListener?.onFinished(code, report)
                            clearListeners()
                            return
                        }
                        return
                    }

                    "ACTIVATE_DEVICE_ACK" -> {
                        // An OPU needs a second round trip for its package info before the product
                        // is handed on; every other type is marked as updated and delivered at
                        // once. Note that this call replaces any packageInfoListener set by an
                        // earlier caller.
                        val product = parseActivationProduct(arg)
                        if (product.deviceType == DeviceType.OPU) {
                            getPackageInfo(product.deviceId, object : PackageInfoListener {
                                override fun onPackageInfo(info: ActivationPackageInfo) {
                                    product.packageInfo = info
                                    product.isPackageInfoUpdated = true
                                    activationListener?.onProduct(product)
                                }
                            })
                        } else {
                            product.isPackageInfoUpdated = true
                            activationListener?.onProduct(product)
                        }
                        return
                    }

                    "INCLUDE_ZWAVE_ACK" -> {
                        // A STATUS that is not numeric is reported as 500; the OPU UID is passed
                        // along as the message of the result.
                        val opuId = arg.lookupValue("OPU_UID")
                        val status = arg.lookupValue("STATUS")
                        deviceStateListener?.onFinished(status.toIntOrNull() ?: 500, opuId)
                        return
                    }

                    "EXCLUDE_ZWAVE_ACK" -> {
                        val status = arg.lookupValue("STATUS")
                        deviceStateListener?.onFinished(status.toIntOrNull() ?: 500)
                        return
                    }

                    "ZWAVE_PRODUCTS" -> {
                        // Model names that DeviceModel does not know are logged and skipped.
                        // UNDEFINED is always appended last, so even a packet with no models gives
                        // a list of one entry.
                        val list = ArrayList<DeviceModel>(13)
                        for (param in arg.keyValueCollection.pairs) {
                            if (param.key == "PRODUCT_MODEL") {
                                try {
                                    list.add(DeviceModel.valueOf(param.value!!))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        list.add(DeviceModel.UNDEFINED)
                        zwaveListener?.onModelList(list)
                        return
                    }
                    else -> return
                }
                // Reached only by the ACTIVATION_ACK and ACTIVATION_STATUS cases. Their CODE,
                // REPORT and SERVICE_PLAN_CODE end the run through reportResult.
                DeviceCommandSender.getInstance().confirmActivationAck()

                val code = arg.lookupValue("CODE").toInt()
                val report = arg.lookupValue("REPORT")
                val servicePlanCode = arg.lookupValue("SERVICE_PLAN_CODE")

                reportResult(code, report, servicePlanCode)
            }
        }
    }

    /**
     * Handles the reply to sendWifiConfig. Its STATUS becomes the result code, with an empty
     * report and service plan code.
     */
    private val wifiConfigObserver = object : Observer {

        override fun update(o: Observable?, arg: Any?) {
            if (arg is Packet) {
                Logger.log(arg.toString())
                when (arg.groupName) {
                    "WIFI_CONFIG_ADD_ACK" -> {
                        val status = arg.lookupValue("STATUS")
                        reportResult(status.toInt())
                    }
                }
            }
        }
    }

    /************************* end of listeners *************************/

    init {
        // Observers are registered here, at construction, and stay registered until release; an
        // instance that is never released keeps receiving packets.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(application)
        Logger.log("init cda repository")
        ActivationManager.getInstance().addObserver(activationObserver)
        WifiApManager.getInstance().addObserver(wifiConfigObserver)
        // Production builds always use the webstore host. Other builds let the "c4mi_device"
        // preference override it, falling back to the same host.
        deviceServerInfo = if (RelengProperties.getInstance().isProduction) {
            RelengProperties.DeviceServer.parse(RelengProperties.getInstance().webstoreHostName)
        } else {
            RelengProperties.DeviceServer.parse(
                preferences.getString(
                    "c4mi_device",
                    RelengProperties.getInstance().webstoreHostName
                )
            )
        }
    }

    /**
     * Without a hint every online OPU is returned. With a hint: a Z-Wave product accepts only
     * hidden devices; a PSC model accepts GENERAL or VIRTUAL categories; any other product accepts
     * non-VIRTUAL devices, and a WiFi device model accepts VIRTUAL ones too. For example, a
     * VIRTUAL OPU is listed for a WiFi camera but not for a 433 sensor.
     */
    override fun getOpuList(productHint: ActivationProduct?): List<Device> {
        if (productHint != null) {
            val list = C4miDeviceManager.getInstance().onlineOpus ?: return emptyList()
            val devices = ArrayList<Device>()
            for (device in list) {
                var found = false
                if (productHint.deviceType == DeviceType.ZWAVE_DEVICE) {
                    found = device.isHidden
                } else if (DeviceCapabilities.isPscModel(productHint.deviceModel)) {
                    if (device.category == Device.Category.GENERAL || device.category == Device.Category.VIRTUAL) {
                        found = true
                    }
                } else if (Device.Category.VIRTUAL != device.category
                    || DeviceCapabilities.isWifiDevice(productHint.deviceModel)
                ) {
                    found = true
                }
                if (found) {
                    devices.add(device)
                }
            }
            return devices
        } else {
            return C4miDeviceManager.getInstance().onlineOpus ?: return emptyList()
        }
    }

    /**
     * An empty id is only logged, so the listener is never called in that case.
     */
    fun getPackageInfo(deviceId: String, listener: PackageInfoListener) {
        if (deviceId.isNotEmpty()) {
            Logger.log("Get Package Info $deviceId")
            this.packageInfoListener = listener
            ActivationManager.getInstance().requestPackageInfo(deviceId)
        } else {
            Logger.log("DeviceId is empty, ignored.")
        }
    }

    /**
     * Clearing the state to NONE also clears the persisted performing flag; the interrupt stops a
     * blocking EspTouch run in the worker thread.
     */
    fun release() {
        setState(CdaState.NONE)
        this.clearListeners()
        ActivationManager.getInstance().deleteObserver(this.activationObserver)
        WifiApManager.getInstance().deleteObserver(this.wifiConfigObserver)
        if (this.espHelper != null) {
            this.espHelper!!.interrupt()
        }
    }

    /**
     * An empty SN is answered at once with an empty ActivationProduct instead of a server request,
     * so the caller always gets a reply.
     */
    fun activate(sn: String, listener: ProductListener) {
        if (sn.isNotEmpty()) {
            Logger.log("Activate SN $sn")
            this.activationListener = listener
            ActivationManager.getInstance().activateDevice(sn)
            return
        } else {
            Logger.log("SN is empty, ignored.")
            listener.onProduct(ActivationProduct())
        }
    }

    fun checkOpuName(opuName: String): Boolean {
        return DragonUiHelper.validateDisplayName(application, application.getString(R.string.opu_name), opuName)
    }

    /**
     * An id that finds no OPU also counts as virtual.
     */
    fun isVirtualOpu(opuId: String): Boolean {
        val opu = C4miDeviceManager.getInstance().findOpuByUid(opuId)
        return opu == null || opu.category == Device.Category.VIRTUAL
    }

    /**
     * The key is "CDA_" followed by the session user id. When that id part is empty the method
     * returns true, and any exception (for example from the cast in buildCdaKey) also leaves the
     * result at true.
     */
    fun isCdaEnabled(): Boolean {
        var enable = true
        try {
            val key = CdaPreferences.buildCdaKey(application)
            if (key != "CDA_") {
                enable = preferences.getBoolean(key, true)
            } else {
                return true
            }
        } catch (e: Exception) {

        }
        return enable
    }

    fun getWifiHelper(): WifiSwitcher {
        return wifiHelper
    }

    fun getWifiConnector(): WifiConnector = WifiConnector()

    /**
     * Joins the device's own access point. The current network is remembered first, so that
     * switchToOriginalNetwork can return to it after the setup; then the first saved network whose
     * SSID starts with "miife_" is enabled. Returns false when no such network is saved.
     */
    inner class WifiConnector {
        // Saved SSIDs may be stored wrapped in double quotes, hence the trim before the prefix
        // test. Both enableNetwork, which disables the other networks, and reconnect must succeed
        // for a true result.
        @Suppress("DEPRECATION")
        fun connect(): Boolean {
            wifiHelper.rememberCurrentSsid()
            val wifiManager = application.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val network = wifiManager.configuredNetworks?.firstOrNull { it.SSID?.trim('"')?.startsWith("miife_") == true }
                ?: return false
            return wifiManager.enableNetwork(network.networkId, true) && wifiManager.reconnect()
        }
    }


    fun getState(): CdaState {
        return this.state
    }

    /**
     * Any state other than NONE marks a run as performing and stamps the current time, which
     * isPerforming later uses to expire a run left over after 10 minutes.
     */
    private fun setState(state: CdaState) {
        CdaPreferences.setPerforming(application, CdaState.NONE !== state)
        this.state = state
    }

    /**
     * Resets every pending listener and stops the timeout timer; purge drops the cancelled task
     * from the timer's queue.
     */
    private fun clearListeners() {
        this.activationListener = null
        this.packageInfoListener = null
        this.deviceStateListener = null
        this.zwaveListener = null
        this.timeoutTimer?.cancel()
        this.timeoutTimer?.purge()
        this.timeoutTimer = null
    }

    /**
     * Only WiFi cameras ("2") and WiFi or smart sensors ("3") get a type code. An empty name or
     * any other device type is logged and nothing is sent.
     */
    fun setVirtualOpuName(opuName: String, device: ActivationProduct) {
        if (opuName.isEmpty()) {
            Logger.log("Incorrect argument(s)")
            return
        }
        var type = ""
        when (device.deviceType) {
            DeviceType.WIFI_IPCAM -> {
                type = "2"
            }
            DeviceType.WIFI_SENSOR_MIV, DeviceType.SMART_SENSOR -> {
                type = "3"
            }
            else -> {}
        }
        if (type.isNotEmpty()) {
            DeviceCommandSender.getInstance()
                .setVirtualOpuName(type, device.deviceId, opuName)
        } else {
            Logger.log("Incorrect argument(s)")
            return
        }
    }

    /**
     * Returns the timeout in milliseconds that the caller should wait, or 1000 when the state
     * machine has no product; in that case no state, listener or timer is set. The device type
     * picks the CdaState, and the state and location type pick the timeout.
     */
    fun sendCdaRequest(cdaStateContext: StateMachine, listener: FinishListener): Long {
        val product = cdaStateContext.getProduct() ?: return 1000L

        setState(
            when (product.deviceType) {
                DeviceType.WIFI_IPCAM -> CdaState.IPCAM

                DeviceType.OPU -> CdaState.OPU

                DeviceType.ZWAVE_DEVICE -> if ("1" == product.additionalInfo["EXCLUDE_ZWAVE"]) {
                    CdaState.ZWAVE_INCLUDE
                } else {
                    CdaState.ZWAVE_EXCLUDE
                }

                DeviceType.SENSOR_433, DeviceType.WIFI_SENSOR_MIV,
                DeviceType.WIFI_SENSOR_3RD, DeviceType.SMART_SENSOR, DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> CdaState.SENSOR

                else -> CdaState.NONE
            }
        )

        Logger.log("sendCdaRequest ${product.deviceModel}: ${product.deviceId}")
        // Worked values: a camera gets 130000 ms at a SOLID location, 140000 at VIRTUAL, and
        // 150000 otherwise. Sensors keep 150000 because their inner branches change nothing. OPU,
        // Z-Wave and NONE get 180000.
        var timeout = 150000L
        when (state) {
            CdaState.IPCAM -> when (cdaStateContext.getSettings().type) {
                LocationType.SOLID -> timeout = 130000
                LocationType.VIRTUAL -> timeout = 140000
                else -> {
                }
            }
            CdaState.SENSOR -> when (product.deviceType) {
                DeviceType.SENSOR_433 -> {
                }
                else -> when (cdaStateContext.getSettings().type) {
                    LocationType.SOLID, LocationType.VIRTUAL -> {
                    }
                    else -> {
                    }
                }
            }
            else -> timeout = 180000
        }
        this.deviceStateListener = listener
        // If no final reply arrives before the deadline, the listener gets 999. The timer does not
        // clear the listeners itself.
        this.timeoutTimer = Timer()
        this.timeoutTimer!!.schedule(object : TimerTask() {
            override fun run() {
                deviceStateListener?.onFinished(999)
            }
        }, Date(System.currentTimeMillis() + timeout))

        // The dispatch runs on a new thread because the WiFi paths block (network switches, socket
        // waits and sleeps). A camera or sensor at a location type other than SOLID or VIRTUAL
        // matches no branch, so nothing is sent and only the timer ends the run.
        val thread = Thread(Runnable {
            when (product.deviceType) {
                DeviceType.OPU -> sendActivationNoOpu(product)
                DeviceType.WIFI_IPCAM -> when (cdaStateContext.getSettings().type) {
                    LocationType.SOLID -> sendActivationWithOpu(product)
                    LocationType.VIRTUAL -> {
                        // VIRTUAL-location cameras: PSC or camera models activate through an OPU,
                        // the IPC1200 family gets a WiFi config command, and the rest use the
                        // miife access point setup.
                        if (DeviceCapabilities.isPscOrCamera(product.deviceModel)) {
                            sendActivationWithOpu(product)
                        } else if (DeviceCapabilities.isIpc1200Family(product.deviceModel)) {
                            sendWifiConfig(product)
                        } else {
                            startMiifeWifiSetup(product)
                        }
                    }
                }
                DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> {
                    if (product.deviceModel != DeviceModel.WIFI_REPEATER) {
                        sendActivationWithOpu(product)
                    } else {
                        Logger.log("Not supported type " + product.deviceType.name)
                        deviceStateListener?.onFinished(999)
                        clearListeners()
                    }
                }
                DeviceType.SENSOR_433, DeviceType.WIFI_SENSOR_MIV, DeviceType.WIFI_SENSOR_3RD,
                DeviceType.SMART_SENSOR -> when (cdaStateContext.getSettings().type) {
                    LocationType.SOLID -> sendOpuActivation(product)
                    LocationType.VIRTUAL -> {
                        // VIRTUAL-location sensors: PSC or camera models activate directly,
                        // eligible products go through the miife access point, and the rest are
                        // provisioned from the current network by startWifiSetup.
                        if (DeviceCapabilities.isPscOrCamera(product.deviceModel)) {
                            sendOpuActivation(product)
                        } else if (DeviceCapabilities.isEligibleProduct(product)) {
                            startMiifeWifiSetup(product)
                        } else {
                            startWifiSetup(product)
                        }
                    }
                }
                DeviceType.ZWAVE_DEVICE -> {
                    // A pending DSK key takes priority over include or exclude. Otherwise the
                    // state set above chooses the operation.
                    if (product.additionalInfo["SET_DSK_KEY"] != null) {
                        sendZwaveOperation(KeyAction.SET_DSK_KEY, cdaStateContext.getProduct()!!)
                    } else if (getState() === CdaState.ZWAVE_EXCLUDE) {
                        sendZwaveOperation(KeyAction.EXCLUDE, product)
                    } else {
                        sendZwaveOperation(KeyAction.INCLUDE, product)
                    }
                }
                else -> {
                    Logger.log("Not supported type " + product.deviceType.name)
                    deviceStateListener?.onFinished(999)
                    clearListeners()
                }
            }
        })
        thread.start()
        return timeout
    }

    fun getZwaveProducts(brandType: LockBrand, listener: ModelListListener) {
        zwaveListener = listener
        ActivationManager.getInstance().requestZwaveProducts(brandType)
    }

    /**
     * A missing OPU_UID is sent as an empty id; it is only logged, not rejected. Lock models send
     * the flag "1" to includeZwave and others send "0".
     */
    fun sendZwaveOperation(operation: KeyAction, device: ActivationProduct) {
        val opuId = device.additionalInfo["OPU_UID"] ?: ""
        val msg = "Send " + operation.name + " to ZWave device " + device.deviceModel
        if (opuId.isEmpty()) {
            Logger.log("%s, but OPU ID is not exist, ignored.", msg)
        } else {
            Logger.log("%s with OPU $opuId.", msg)
        }
        val isLock = if (DeviceCapabilities.isZwaveLock(device.deviceModel)) "1" else "0"
        when (operation) {
            KeyAction.INCLUDE -> DeviceCommandSender.getInstance().includeZwave(opuId, isLock)
            KeyAction.EXCLUDE -> DeviceCommandSender.getInstance().excludeZwave(opuId)
            KeyAction.SET_DSK_KEY -> ActivationManager.getInstance()
                .setDskKey(opuId, device.additionalInfo["SET_DSK_KEY"] ?: "")
            else -> {
            }
        }
    }

    /**
     * Runs only for an eligible product while the phone is already joined to a "miife_" access
     * point; otherwise it only logs, and the run is ended by the timeout timer. The DHCP gateway
     * is taken as the device address, with a fixed fallback if it cannot be read.
     */
    private fun startMiifeWifiSetup(productHint: ActivationProduct) {
        if (DeviceCapabilities.isEligibleProduct(productHint)) {
            val currentSsid = wifiHelper.currentSsid
            if (currentSsid.startsWith("miife_")) {
                var gateway: String
                try {
                    gateway = MathUtils.intToIp(wifiHelper.dhcpInfo.gateway)
                } catch (e: Exception) {
                    e.printStackTrace()
                    gateway = "192.168.1.1"
                }

                productHint.additionalInfo["IP"] = gateway
                productHint.additionalInfo["HOST"] = deviceServerInfo.deviceName
                // Keys "0" and "1" carry the server TCP and UDP ports; ActivationThread reads them
                // back under the same keys.
                productHint.additionalInfo["0"] = deviceServerInfo.tcpPort
                productHint.additionalInfo["1"] = deviceServerInfo.udpPort

                ActivationThread(application, productHint,
                    object : CdaPreferences.ResultCallback {
                        override fun onResult(result: Boolean) {
                            // Whatever the result, the phone is moved back to the network
                            // remembered by WifiConnector.connect, with 10000 ms allowed. Success
                            // only sends the SSID as a message; failure also reports 6411; failing
                            // to switch back reports 399.
                            wifiHelper.switchToOriginalNetwork(object : WifiSwitcher.SwitchCallback {

                                override fun onConnected(ssid: String) {
                                    Logger.log("[$ssid] connected.")
                                    TimeUnit.SECONDS.sleep(3)
                                    deviceStateListener?.onMessage(ssid)
                                    if (!result) {
                                        deviceStateListener?.onFinished(6411)
                                    }
                                }

                                override fun onTimeout() {
                                    Logger.log("Switch back timeout.")
                                    deviceStateListener?.onFinished(399)
                                }
                            }, 10000L)
                        }
                    }).start()
                return
            }
        }
        Logger.log("This function cannot perform the environment currently.")
    }


    /**
     * Same provisioning as startMiifeWifiSetup, but from the network the phone is on now, with no
     * switch back afterwards. Only a failed result is reported (6411).
     */
    private fun startWifiSetup(productHint: ActivationProduct) {
        var gateway: String
        try {
            gateway = MathUtils.intToIp(wifiHelper.dhcpInfo.gateway)
        } catch (e: Exception) {
            e.printStackTrace()
            gateway = "192.168.1.1"
        }

        productHint.additionalInfo["IP"] = gateway
        productHint.additionalInfo["HOST"] = deviceServerInfo.deviceName
        productHint.additionalInfo["0"] = deviceServerInfo.tcpPort
        productHint.additionalInfo["1"] = deviceServerInfo.udpPort

        ActivationThread(application, productHint,
            object : CdaPreferences.ResultCallback {
                override fun onResult(result: Boolean) {
                    Logger.log("Cast setting result: $result")
                    if (!result) {
                        deviceStateListener?.onFinished(6411)
                    }
                }
            }).start()
    }

    /**
     * Sends the router credentials and OPU to the device through the access point command channel;
     * a missing OPU_UID becomes "0". The answer arrives as WIFI_CONFIG_ADD_ACK in
     * wifiConfigObserver.
     */
    private fun sendWifiConfig(product: ActivationProduct) {
        val sn = product.deviceId
        val name = product.additionalInfo["OPU_NAME"]
        var opuId = product.additionalInfo["OPU_UID"]
        if (opuId == null) {
            opuId = "0"
        }
        val ssid = product.additionalInfo["SSID"]
        val password = product.additionalInfo["PASSWORD"]
        WifiApCommands.getInstance().addWifiConfigWithOpu(
            sn,
            ssid,
            password,
            null,
            opuId,
            name,
            TimeZone.getDefault().id
        )
    }

    /**
     * The three activation senders differ only in the first argument (1, 0, or
     * DeviceCapabilities.getStepCount) and in the OPU id. This one uses OPU_UID, or "0" when it is
     * missing.
     */
    private fun sendActivationWithOpu(product: ActivationProduct) {
        val sn = product.additionalInfo["SN"]
        var opuId = product.additionalInfo["OPU_UID"]
        val opuName = product.additionalInfo["OPU_NAME"]
        if (opuId == null) {
            opuId = "0"
        }
        ActivationManager.getInstance().sendActivationRequest(
            1,
            sn,
            product.deviceId,
            opuId,
            opuName
        )
    }

    /**
     * An OPU activates as its own OPU, so its device id is passed as the OPU id as well.
     */
    private fun sendActivationNoOpu(product: ActivationProduct) {
        val sn = product.additionalInfo["SN"]
        val opuName = product.additionalInfo["OPU_NAME"]
        ActivationManager.getInstance().sendActivationRequest(
            0,
            sn,
            product.deviceId,
            product.deviceId,
            opuName
        )
    }

    /**
     * The first argument comes from DeviceCapabilities.getStepCount for this product, unlike the
     * fixed 1 and 0 of the other two senders.
     */
    private fun sendOpuActivation(product: ActivationProduct) {
        val sn = product.additionalInfo["SN"]
        var opuId = product.additionalInfo["OPU_UID"]
        if (opuId == null) {
            opuId = "0"
        }
        val opuName = product.additionalInfo["OPU_NAME"]
        ActivationManager.getInstance().sendActivationRequest(
            DeviceCapabilities.getStepCount(product),
            sn,
            product.deviceId,
            opuId,
            opuName
        )
    }

    /**
     * Pairs are read in order. Each *_MODEL key starts a new PackageDevice, and a following *_UID
     * key sets the uid of that latest device. For example, IPCAM_MODEL, IPCAM_UID, SENSOR_MODEL,
     * SENSOR_UID yields one camera and one sensor, each with its own uid.
     */
    private fun parsePackageInfo(packet: Packet): ActivationPackageInfo {
        var device = PackageDevice()
        val result = ActivationPackageInfo()
        // An unknown model name makes valueOf throw, which ends the whole loop. The devices parsed
        // up to then are kept and the rest of the packet is dropped.
        try {
            for (param in packet.keyValueCollection.pairs) {
                if (param.key != null) {
                    when (param.key!!) {
                        "IPCAM_MODEL" -> {
                            device = PackageDevice(
                                DeviceModel.valueOf(param.value!!)
                            )
                            result.ipcamList.add(device)
                        }
                        "IPCAM_UID" -> device.uid = param.value

                        "OPU_MODEL" -> {
                            device = PackageDevice(
                                DeviceModel.valueOf(param.value!!)
                            )
                            result.opu = device
                        }
                        "OPU_UID" -> device.uid = param.value

                        "SENSOR_MODEL" -> {
                            device = PackageDevice(
                                DeviceModel.valueOf(param.value!!)
                            )
                            result.sensorList.add(device)
                        }
                        "SENSOR_UID" -> device.uid = param.value
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Every sensor whose model DeviceModel.contains accepts is removed from the list before it
        // is returned.
        result.sensorList.removeAll { DeviceModel.contains(it.model) }

        Logger.log("Parsed packageInfo: $result")
        return result
    }

    /**
     * An unknown model becomes UNDEFINED instead of aborting. DEVICE_TYPE is matched against each
     * DeviceType id, so a value that matches no id leaves the product's default type in place.
     */
    private fun parseActivationProduct(packet: Packet): ActivationProduct {
        val product = ActivationProduct()
        try {
            for (param in packet.keyValueCollection.pairs) {
                if (param.key != null) {
                    when (param.key!!) {
                        "STATUS" -> product.status = param.value

                        "DEVICE_MODEL" -> {
                            var model: DeviceModel
                            try {
                                model = DeviceModel.valueOf(param.value!!)
                            } catch (e: Exception) {
                                model = DeviceModel.UNDEFINED
                            }

                            product.deviceModel = model
                        }

                        "DEVICE_TYPE" -> for (type in DeviceType.values()) {
                            if (param.value == type.id) {
                                product.deviceType = type
                            }
                        }
                        "DEVICE_UID" -> product.deviceId = param.value
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return product
    }

    /**
     * The task is kept in espHelper while it runs so release can interrupt it.
     * executeForResults(1) waits for one device, and the first result is returned; null is
     * returned if the call throws.
     */
    private fun performEspSetup(context: Context, info: WifiDeviceInfo): IEsptouchResult? {
        var espResult: IEsptouchResult? = null
        try {
            espHelper = EsptouchTask(
                info.routerSsid,
                info.routerBssid,
                info.routerKey,
                false,
                context
            )
            val espResults = espHelper?.executeForResults(1)
            espHelper = null
            if (espResults != null) {
                espResult = espResults[0]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return espResult
    }

    /**
     * Sends the ConfigMessage to port 6167 on the given host from local port 6166 and waits for
     * any reply. It tries up to three times, so the worst case waits 3 × 3000 ms in TI SmartConfig
     * mode or 3 × 8000 ms otherwise. Any reply at all counts as success.
     */
    private fun broadcastSetup(info: WifiDeviceInfo, rawHost: String): Boolean {
        Logger.log("Start to broadcast c4mi setup.")
        var result = false
        var socket: DatagramSocket? = null

        try {
            val data = ConfigMessage(info).toBytes()
            if (!RelengProperties.getInstance().isProduction) {
                Logger.log("Prepared data:")
                FileUtils.hexDumpAll(data)
            }

            // InetAddress.getByName may do a lookup, which is why this runs on the worker thread
            // and inside the try.
            val toSend = DatagramPacket(data, data.size, InetAddress.getByName(rawHost), 6167)

            socket = DatagramSocket(6166)
            if (info.isTISmartConfigMode) socket.setSoTimeout(3000) else socket.setSoTimeout(8000)
            val echo = ByteArray(1024)
            val response = DatagramPacket(echo, echo.size)

            var received = false
            for (i in 0..2) {
                socket.send(toSend)
                try {
                    socket.receive(response)
                    received = true
                    break
                } catch (e: Exception) {
                    Logger.log("Timeout, data transmits again")
                }

            }
            if (received) {
                result = true
                if (!RelengProperties.getInstance().isProduction) {
                    Logger.log("Received: ")
                    FileUtils.hexDump(response.data, response.length)
                }
            }

            // Closed here on the normal path and in the catch otherwise, so port 6166 is freed for
            // the next attempt.
            socket.close()
        } catch (e: Exception) {
            e.printStackTrace()
            socket?.close()

        }

        Logger.log("cast c4mi info onFinish: %s", result)
        return result
    }

    /**
     * Every final server reply ends here: confirm the ACK, pass the result to the listener, then
     * drop all listeners and the timer. The defaults let the WiFi config path report only a
     * status.
     */
    private fun reportResult(code: Int = 200, report: String = "", servicePlanCode: String = "") {
        DeviceCommandSender.getInstance().confirmActivationAck()
        deviceStateListener?.onFinished(code, report, servicePlanCode)
        clearListeners()
    }

    /**
     * State kept here lives in the default SharedPreferences, so it can be read without a
     * repository instance and survives process restarts.
     */
    companion object CdaPreferences {

        /** Java callers reach these preference helpers as CdaRepositoryImpl.prefsHelper. */
        @JvmField
        val prefsHelper = CdaPreferences

        /**
         * Lets ActivationThread hand back a single success flag to whichever setup path started
         * it.
         */
        interface ResultCallback {
            fun onResult(result: Boolean)
        }

        /** Whether this user's first-CDA flag is still set (see setFirstCda); an unknown user counts as enabled. */
        fun isCdaEnabled(context: Context): Boolean = try {
            val key = buildCdaKey(context)
            key == "CDA_" || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true)
        } catch (e: Exception) {
            true
        }

        /**
         * Once the flag is false it is never changed again, because a write happens only when the
         * key is missing or currently true. For example: absent → false is stored; true → false is
         * stored; false → true is ignored.
         */
        fun setFirstCda(appContext: Context, firstCDA: Boolean) {
            val key = buildCdaKey(appContext)
            if (key != "CDA_") {
                val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
                if (!preferences.contains(key) || preferences.getBoolean(key, false)) {
                    preferences.edit().putBoolean(key, firstCDA).apply()
                    Logger.log("[FirstCda] Set $key to $firstCDA.")
                }
            }
        }

        /**
         * A performing flag older than 10 minutes (600000 ms), or one without a timestamp, is
         * treated as stale, removed and reported as false. This way a run that never cleared its
         * flag does not block later runs.
         */
        fun isPerforming(context: Context): Boolean {
            var isPerforming: Boolean = false
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                isPerforming = preferences.getBoolean("CDA_PERFORMING", false)
                if (isPerforming) {
                    val performingTime = preferences.getLong("CDA_PERFORMING_TIME", 0)
                    if (performingTime == 0L || System.currentTimeMillis() > performingTime + 10 * 60 * 1000) {
                        preferences.edit().remove("CDA_PERFORMING").remove("CDA_PERFORMING_TIME")
                            .apply()
                        isPerforming = false
                    }
                }
            } catch (e: Exception) {

            }

            return isPerforming
        }

        /**
         * Setting the flag stamps the current time, and clearing it removes the stamp, so
         * isPerforming measures from the latest start.
         */
        fun setPerforming(context: Context, isPerforming: Boolean) {
            try {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()
                editor.putBoolean("CDA_PERFORMING", isPerforming)

                if (isPerforming) {
                    editor.putLong("CDA_PERFORMING_TIME", System.currentTimeMillis())
                } else {
                    editor.remove("CDA_PERFORMING_TIME")
                }
                editor.apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * The cast needs the application object itself; any other Context throws
         * ClassCastException, which the callers above catch.
         */
        private fun buildCdaKey(context: Context): String {
            return "CDA_" + (context as OGApplication).sessionManager.m_uid
        }
    }

    /**
     * Tracks which kind of run is in progress. NONE means idle and clears the persisted performing
     * flag.
     */
    enum class CdaState {
        NONE,
        OPU,
        IPCAM,
        SENSOR,
        ZWAVE_EXCLUDE,
        ZWAVE_INCLUDE
    }

    /**
     * Blocking provisioning worker. It builds a WifiDeviceInfo from the product's additionalInfo,
     * sends it by EspTouch and/or UDP broadcast, and reports success or failure once through the
     * callback.
     */
    private inner class ActivationThread(
        private val context: Context, private val device: ActivationProduct,
        private val listener: CdaPreferences.ResultCallback
    ) : Thread() {

        override fun run() {
            super.run()
            // Defaults for missing entries: OPU id 0, empty SSID, BSSID and password, security on
            // (authType "1"), TCP port 443 and UDP port 6166.
            val opuId = (device.additionalInfo["OPU_UID"] ?: "0").toLong()
            var ssid = device.additionalInfo["SSID"]
            if (ssid == null) {
                ssid = ""
            }

            var bssid = device.additionalInfo["BSSID"]
            if (bssid == null) {
                bssid = ""
            }

            var key = device.additionalInfo["PASSWORD"]
            if (key == null) {
                key = ""
            }

            var authType = device.additionalInfo["SUPPORT_WPA_PSK"]
            if (authType == null) {
                authType = "1"
            }

            // Both startWifiSetup and startMiifeWifiSetup always put IP and HOST before starting
            // this thread, so these reads do not see null from those callers.
            val rawHost = device.additionalInfo["IP"]!!
            val host = device.additionalInfo["HOST"]!!

            var tcpPort = device.additionalInfo["0"]
            if (tcpPort == null) {
                tcpPort = "443"
            }

            var udpPort = device.additionalInfo["1"]
            if (udpPort == null) {
                udpPort = "6166"
            }

            // Model capabilities choose the transport: CC3200 models shorten the UDP receive
            // timeout, ESP models go through EspTouch first, and the IPC1200 family sets the cable
            // camera flag.
            val useTI = DeviceCapabilities.isCc3200(device.deviceModel)
            val useESP = DeviceCapabilities.isEsp(device.deviceModel)
            val isVOpu = DeviceCapabilities.isIpc1200Family(device.deviceModel)

            // The WiFi password is masked so it does not end up in the log
            Logger.log(
                "Sending add device command to %s with server %s:%s by WiFi [%s:%s/%s]",
                rawHost, host, tcpPort, ssid, bssid, "******"
            )
            try {
                val info = WifiDeviceInfo()
                info.routerSsid = ssid
                info.routerBssid = bssid
                info.routerKey = key
                info.routerIsSecurity = "1" == authType
                // The uid needs a numeric session user id; a value that does not parse throws into
                // the catch below and reports failure.
                info.uid = (context.getApplicationContext() as OGApplication).sessionManager.m_uid.toLong()
                info.timeZone = TimeZone.getDefault().id
                info.serverHost = host
                info.serverTcpPort = Integer.parseInt(tcpPort)
                info.serverUdpPort = Integer.parseInt(udpPort)
                info.opuId = opuId
                info.isTISmartConfigMode = useTI
                info.isEspTouch = useESP
                info.isVOpuSupportCableCamera = isVOpu

                var success: Boolean
                // For ESP models, EspTouch first passes the credentials; after a 6 second pause
                // the config is sent to the address the device reported, instead of the gateway. A
                // missing EspTouch result means failure without any broadcast.
                if (useESP) {
                    val result = performEspSetup(context, info)
                    if (result == null) {
                        success = false
                    } else {
                        Logger.log("ESP successful, waiting 6 seconds.")
                        TimeUnit.SECONDS.sleep(6)
                        val address = result.inetAddress
                        success = broadcastSetup(info, address.hostAddress)
                    }
                } else {
                    success = broadcastSetup(info, rawHost)
                }
                // Exactly one onResult call is made per run: either the outcome here or false from
                // the catch.
                listener.onResult(success)
            } catch (e: Exception) {
                e.printStackTrace()
                listener.onResult(false)
            }

        }
    }
}
