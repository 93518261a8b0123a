/*
 * Drives a step-by-step device activation wizard on top of the shared StateMachine object. It
 * turns UI actions and fragment arguments into state changes, and each forward step is posted to
 * the main-thread handler as advanceRunnable. moveToNextState then appends that state's fragment
 * to the pager adapter. Once the activation request is sent, a self-rescheduling POLLING message
 * raises progress by one percent per tick until the repository's FinishListener answers or
 * progress reaches 100. The run is saved through CdaRecords, so a recreated screen reopens at
 * ProgressState and resumes the percentage from the elapsed time. initialize must run before any
 * other member, because it creates the handler and binds cdaStateContext.
 */
package com.ralvovo.dragon.innovateCda.model

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import app.control.AppSession as C4miApp
import app.control.DeviceManager as C4miDeviceManager
import util.log.Logger
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.FinishListener
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.ModelListListener
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.ProductListener
import com.ralvovo.dragon.innovateCda.model.CdaTargetLocation.LocationDataType
import com.ralvovo.dragon.innovateCda.model.CdaTargetLocation.LocationType
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.state.CdaState.Action
import com.ralvovo.dragon.innovateCda.state.CdaState.InputMode
import com.ralvovo.dragon.innovateCda.state.CdaState.StateId
import com.ralvovo.dragon.innovateCda.state.CdaState.ZwaveNameKey
import com.ralvovo.dragon.innovateCda.state.ProgressState
import com.ralvovo.dragon.innovateCda.state.StateMachine
import com.ralvovo.dragon.innovateCda.view.FragmentListPagerAdapter
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.model.Device
import com.ralvovo.dragon.innovateCda.model.CdaProductProvider.PackageInfoListener
import com.ralvovo.utils.DeviceResourceMaps
import com.ralvovo.utils.Validator
import com.ralvovo.wwalarmdragon.R

class CdaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Percentage shown while the request runs, expected within 0..100; each POLLING tick adds 1.
     */
    private val progress = MutableLiveData<Int>()
    private val viewState = MutableLiveData<ViewEvent>()
    /**
     * Counts pages added after the first one: initialize adds the first fragment but sets this to
     * 0, and each later fragment adds 1.
     */
    private val pageCount = MutableLiveData<Int>()
    private val stateLiveData = MutableLiveData<CdaState>()
    /**
     * Bound to the StateMachine singleton in initialize; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var cdaStateContext: StateMachine
    private val deviceListLiveData = MutableLiveData<List<DeviceModel>>()
    /**
     * Main-looper handler created in initialize; calls made before then use handler?.post and so
     * are silently dropped.
     */
    private var handler: Handler? = null
    private val repository: CdaRepositoryImpl = CdaRepositoryImpl(application)
    private var pagerAdapter: FragmentListPagerAdapter? = null
    /**
     * Replaced in startPolling by a per-device budget; one percent of progress is timeoutMillis /
     * 100 ms, so 180000 gives one tick every 1800 ms.
     */
    private var timeoutMillis = 180000L//3min
    /**
     * True from startPolling until a non-session-expired finish or onCleared; it both blocks a
     * second request and lets POLLING reschedule itself.
     */
    private var polling = false
    /**
     * Progress kept across the Z-Wave DSK detour, so the next startPolling resumes from it instead
     * of from 0.
     */
    private var pendingProgress = 0
    /**
     * A single shared Runnable, so every posted advance goes through moveToNextState and can be
     * dropped in one removeCallbacksAndMessages call.
     */
    private val advanceRunnable = Runnable { moveToNextState() }

    /**
     * Takes the fragment of whatever state is current, so call it only after the state machine has
     * moved; a state with no fragment leaves the pager and pageCount unchanged.
     */
    private fun addCurrentFragment() {
        val fragment = cdaStateContext.currentFragment()
        if (fragment != null) {
            Logger.log("Add fragment $fragment")
            pagerAdapter!!.addFragment(fragment)
            pageCount.value = pageCount.value?.plus(1)
        }
    }

    /**
     * onNext may keep the same state; comparing it with the earlier state stops a duplicate page
     * from being added in that case.
     */
    private fun moveToNextState() {
        val lastState = cdaStateContext.currentState()
        cdaStateContext.onNext()
        // FINISH gets no fragment; the view is told to close instead.
        if (cdaStateContext.currentState().getStateId() === StateId.FINISH) {
            viewState.postValue(ViewEvent.FINISH)
            return
        }
        if (cdaStateContext.currentState() == lastState) {
            return
        }

        addCurrentFragment()
    }

    /**
     * Set by goBack and cleared by the page listener once scrolling stops, so the popped page is
     * removed only after the pager has animated away from it.
     */
    private var navigatingBack = false
    /**
     * Only the state and pageCount step back here; the fragment stays in the adapter until
     * mPageListener sees SCROLL_STATE_IDLE.
     */
    private fun goBack() {
        cdaStateContext.onPrevious()
        navigatingBack = true
        pageCount.value = pageCount.value?.minus(1)
    }

    val progressLiveData: LiveData<Int>
        get() = progress

    /**
     * Fills codeMessage lazily when it is still 0, trying three lookups in order: the
     * device-specific cdaMessages (Wi-Fi IP cams, and repeater-type products other than the
     * repeater itself), then errorMessages, then cdaMessages again but only for codes listed in
     * cdaAlertCodes. The first non-zero id wins and is stored back on the result object, so later
     * reads return early.
     */
    val cdaResult: CdaResult
        get() {
            val result = cdaStateContext.getCdaResult()
            if (result.codeMessage != 0) {
                return result
            }
            var messageId = 0
            val product = cdaStateContext.getProduct()
            if (product != null) {
                when (product.deviceType) {
                    DeviceType.WIFI_IPCAM -> messageId = DeviceResourceMaps.cdaMessages[result.code] ?: 0
                    DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> if (product.deviceModel !== DeviceModel.WIFI_REPEATER) {
                        messageId = DeviceResourceMaps.cdaMessages[result.code] ?: 0
                    }
                    else -> {
                    }
                }
            }
            if (messageId == 0) {
                messageId = DeviceResourceMaps.errorMessages[result.code]
            }
            if (messageId == 0) {
                messageId = if (result.code in DeviceResourceMaps.cdaAlertCodes) DeviceResourceMaps.cdaMessages[result.code] ?: 0 else 0
            }
            result.codeMessage = messageId
            return result
        }

    /**
     * Also pushes the current state into the LiveData on every call, so observers get a fresh
     * value even if no transition happened.
     */
    fun getStateLiveData(): LiveData<CdaState> {
        stateLiveData.value = cdaStateContext.currentState()
        return stateLiveData
    }

    fun getPageCount(): LiveData<Int> {
        return pageCount
    }

    /**
     * Returns the setting fragments for the product only after its package info has arrived and
     * its model is neither null nor ERROR; every other case logs and returns an empty list.
     */
    fun getFragments(): ArrayList<Fragment> {
        val fragments = ArrayList<Fragment>()
        var fragmentList: List<Fragment>
        if (cdaStateContext.getProduct() != null && cdaStateContext.getProduct()!!.isPackageInfoUpdated) {
            val product = cdaStateContext.getProduct()
            var deviceModel = product?.deviceModel


            val type = cdaStateContext.getSettings().type
            Logger.log("product: " + (if (deviceModel != null) deviceModel.name else "null value"))

            // ID mode means the target location was chosen by an existing OPU id rather than by a
            // new name; DeviceSetupSettings picks the fragments from this flag and the location
            // type.
            val isIdMode = cdaStateContext.getSettings().dataType == LocationDataType.ID
            when (deviceModel) {
                null, DeviceModel.ERROR -> {
                }
                else -> {
                    fragmentList =
                        DeviceSetupSettings.getSettingFragments(
                            isIdMode,
                            type,
                            product!!
                        )
                    fragments.addAll(fragmentList)
                    return fragments
                }
            }

            Logger.error("Error ActivationDeviceModel")
        } else {
            Logger.log("ActivationPackageInfo has not been updated")
        }
        return fragments
    }

    /**
     * Stops the polling loop and drops every pending message and runnable; resetting the singleton
     * StateMachine keeps the next ViewModel from inheriting this wizard's stack.
     */
    override fun onCleared() {
        polling = false
        handler?.removeCallbacksAndMessages(null)
        handler = null
        repository.release()
        StateMachine.reset()
    }

    /**
     * Runs the entry work of a state when the view sends Action.START; most branches advance by
     * posting advanceRunnable, while others wait for user input.
     */
    private fun handleState(state: CdaState) {
        when (state.getStateId()) {
            StateId.STATE_CDA_PROGRESS -> {
                val activateInfo = CdaRecords.parseActivationInfo(getApplication())
                // No saved activation info means a fresh run; otherwise the saved product is
                // restored and its package info fetched before polling resumes with elapsed-time
                // progress.
                if (activateInfo == null) {
                    startPolling(false)
                } else {
                    if (cdaStateContext.getProduct() == null) {
                        cdaStateContext.setProduct(activateInfo.product)
                    }
                    repository.getPackageInfo(
                        activateInfo.product.deviceId,
                        object : PackageInfoListener {
                            override fun onPackageInfo(result: ActivationPackageInfo) {
                                cdaStateContext.getProduct()!!.apply { packageInfo = result; isPackageInfoUpdated = true }
                                // The listener may be called off the main thread; posting keeps
                                // startPolling and its handler messages on the main looper.
                                handler!!.post {
                                    startPolling(true)
                                }
                            }
                        })
                }
            }
            StateId.STATE_SET_LOCATION -> {
                val opuList = repository.getOpuList()
                val opuDevices = devices
                val product = activationProduct
                // Only products that need exactly one step require OPUs to exist; if either the
                // repository list or the product's list is empty, a failure result is stored and
                // the wizard advances to show it.
                val requiredSteps = DeviceCapabilities.getRequiredSteps(product)
                if (requiredSteps == 1) {
                    if (opuList.isEmpty()) {
                        cdaStateContext.setCdaResult(CdaResult(7447, codeMessage = R.string.cda_code_7447))
                        handler?.post(advanceRunnable)
                        return
                    }
                    if (opuDevices.isEmpty()) {
                        cdaStateContext.setCdaResult(CdaResult(7428, codeMessage = R.string.cda_code_7428))
                        handler?.post(advanceRunnable)
                        return
                    }
                }
                // Success here does not advance; the wizard waits for the user's location choice,
                // which arrives through handleArguments.
                cdaStateContext.setCdaResult(CdaResult(200))
            }
            StateId.STATE_CHECK_WIFI_SETTING -> {
                viewState.value = ViewEvent.LOGOUT_DISABLE
                val activationProduct = cdaStateContext.getProduct()
                val isEligibleForSsidConfig =
                    DeviceCapabilities.isEligibleProduct(activationProduct!!)

                // If Wi-Fi is off or the service is missing, nothing happens; the view can send
                // EVENT_1 so handleStateChange opens the Wi-Fi settings.
                val wifiManager =
                    getApplication<Application>().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                if (wifiManager != null && wifiManager.isWifiEnabled) {
                    try {
                        // Eligible products must be reached through their own access point: an
                        // SSID containing "miife_" advances, and any other SSID starts the
                        // repository's Wi-Fi connector.
                        if (isEligibleForSsidConfig) {
                            val info = wifiManager.connectionInfo
                            val ssid = info.ssid
                            Logger.log("Need miife and current is $ssid")
                            if (ssid.contains("miife_")) {
                                handler?.post(advanceRunnable)
                            } else {
                                repository.getWifiConnector().connect()
                            }
                        } else {
                            val model = activationProduct.deviceModel
                            if (DeviceCapabilities.isWifiDevice(model)) {
                                var allow2G = true
                                // Frequency is in MHz, so 2437 falls in 2400..2500 and the step
                                // advances, while 5180 shows the toast and returns. Below LOLLIPOP
                                // the flag stays true and the toast path is taken.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    val info = wifiManager.connectionInfo
                                    val frequency = info.frequency
                                    allow2G = !(frequency in 2400..2500)
                                }
                                if (allow2G) {
                                    Toast.makeText(
                                        getApplication(),
                                        "Please connect 2.4GHz Wi-Fi AP only to perform the activation.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return
                                }
                            }
                            handler?.post(advanceRunnable)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
            StateId.STATE_CDA_RESULT -> viewState.setValue(ViewEvent.LOGOUT_ENABLE)
            else -> {
                Logger.log("DO NOTHING")
            }
        }
    }

    /**
     * Must run before any other call: it creates the handler, resets pageCount, binds the state
     * machine and pushes the start state. A saved record forces ProgressState, so an interrupted
     * activation resumes instead of restarting.
     */
    fun initialize(fragmentManager: FragmentManager, viewPager: ViewPager) {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                handlePollMessage(msg)
            }
        }
        pagerAdapter = FragmentListPagerAdapter(fragmentManager)
        pageCount.value = 0
        cdaStateContext = StateMachine
        if (CdaRecords.hasRecord(getApplication())) {
            cdaStateContext.push(ProgressState())
        } else {
            cdaStateContext.push(cdaStateContext.selectStartState(repository.isCdaEnabled()))
        }
        val state = cdaStateContext.currentState()
        val fragment = state.createFragment(cdaStateContext)
        if (fragment != null) {
            pagerAdapter!!.addFragment(fragment)
        }
        viewPager.adapter = pagerAdapter
    }

    /**
     * Each POLLING message adds one percent; at 100, or if progress was never set, it finishes
     * through the same callback with 500 for Z-Wave and 999 otherwise. It reschedules itself only
     * while polling and still in STATE_CDA_PROGRESS, e.g. a 90000 ms Z-Wave budget ticks every 900
     * ms.
     */
    private fun handlePollMessage(msg: Message?) {
        if (msg == null) {
            return
        }
        if (msg.what == POLLING) {
            if (progress.value != null && progress.value!! < 100) {
                progress.value = progress.value!! + 1
            } else {
                if (cdaStateContext.isZwaveFlow()) {
                    cdaCallback.onFinished(500)
                } else {
                    cdaCallback.onFinished(999)
                }
            }
            if (polling && cdaStateContext.currentState().getStateId() === StateId.STATE_CDA_PROGRESS) {
                handler?.sendEmptyMessageDelayed(POLLING, timeoutMillis / 100)
            }
        }
    }

    /**
     * Takes the values a fragment returns for the current state; resetting the view state to OK
     * first means the ERROR check in the location branch reflects only this call.
     */
    fun handleArguments(arguments: Bundle? = null) {
        viewState.value = ViewEvent.OK
        val value = cdaStateContext.currentState().getStateId()
        when (value) {
            StateId.NONE -> {
            }
            StateId.STATE_FIND_QR_CODE -> {
                cdaStateContext.setZwaveFlow(false)
                handler?.post(advanceRunnable)
            }
            StateId.STATE_START_SCAN_QR_CODE, StateId.STATE_MANUAL_ENTER_SN -> {
                // Missing arguments become an empty serial, which handleScannedCode ignores, and a
                // missing mode defaults to SCAN.
                val sn = arguments?.getString("ARGUMENT_1") ?: ""
                val mode = arguments?.getSerializable("ARGUMENT_2") as InputMode?
                handleScannedCode(sn, mode ?: InputMode.SCAN)
            }
            StateId.STATE_SET_LOCATION -> {
                val name = arguments?.getString("ARGUMENT_1") ?: ""
                val id = arguments?.getString("ARGUMENT_2") ?: ""
                // An id takes priority over a name. An id is classified as virtual or solid by the
                // repository, while a name is validated and then registered as a new virtual OPU
                // for the product.
                if (name.isEmpty() && id.isEmpty()) {
                    viewState.setValue(ViewEvent.ERROR)
                } else if (id.isNotEmpty()) {
                    val isVirtualOpu = repository.isVirtualOpu(id)
                    if (isVirtualOpu) {
                        cdaStateContext.setSettings(CdaTargetLocation(LocationType.VIRTUAL, LocationDataType.ID, id))
                    } else {
                        cdaStateContext.setSettings(CdaTargetLocation(LocationType.SOLID, LocationDataType.ID, id))
                    }
                } else {
                    val validation = repository.checkOpuName(name)
                    if (validation) {
                        cdaStateContext.setSettings(CdaTargetLocation(LocationType.VIRTUAL, LocationDataType.NAME, name))
                        val product = cdaStateContext.getProduct()
                        repository.setVirtualOpuName(name, product!!)
                    } else {
                        viewState.setValue(ViewEvent.ERROR)
                    }
                }
                // On success the serial and either OPU_UID or OPU_NAME are copied into the
                // product's additionalInfo before advancing; the key depends on how the location
                // was chosen.
                if (viewState.value !== ViewEvent.ERROR) {
                    val product = cdaStateContext.getProduct()
                    val map = product!!.additionalInfo
                    map["SN"] = cdaStateContext.getSerialNumber()
                    if (cdaStateContext.getSettings().dataType === LocationDataType.ID) {
                        map["OPU_UID"] = cdaStateContext.getSettings().data
                    } else {
                        map["OPU_NAME"] = cdaStateContext.getSettings().data
                    }
                    handler?.post(advanceRunnable)
                }
            }
            StateId.STATE_SETUP_WIFI_AP -> {
                val ssid = arguments?.getString("ARGUMENT_SSID") ?: ""
                val bssid = arguments?.getString("ARGUMENT_BSSID") ?: ""
                val password = arguments?.getString("ARGUMENT_PASSWORD") ?: ""
                val isSecurityWPA = arguments?.getBoolean("ARGUMENT_WPA", false) ?: false
                // SSID and password must be non-empty and the password must pass Validator; BSSID
                // may be empty. The WPA flag is stored as "1" or "0".
                if (ssid.isEmpty() || password.isEmpty() || !Validator.isValidPassword(password)) {
                    viewState.setValue(ViewEvent.ERROR)
                } else {
                    cdaStateContext.getProduct()!!.additionalInfo["SSID"] = ssid
                    cdaStateContext.getProduct()!!.additionalInfo["BSSID"] = bssid
                    cdaStateContext.getProduct()!!.additionalInfo["PASSWORD"] = password
                    cdaStateContext.getProduct()!!.additionalInfo["SUPPORT_WPA_PSK"] =
                        if (isSecurityWPA) "1" else "0"
                    handler?.post(advanceRunnable)
                }
            }
            StateId.STATE_ZWAVE_SET_DSK -> {
                val setDSK = arguments?.getString("SET_DSK_KEY")
                // A missing DSK is stored as an empty string so the key is always present.
                activationProduct.additionalInfo["SET_DSK_KEY"] = setDSK ?: ""
                handler?.post(advanceRunnable)
            }
            else -> handler?.post(advanceRunnable)
        }
    }

    /**
     * Does nothing if a request is already in flight. The order matters: record, flag, request,
     * then budget. The budget depends on the repository state read after the request is sent: IP
     * cams 130000 ms for solid locations and 140000 ms otherwise, sensors 150000 ms, Z-Wave
     * include or exclude 90000 ms, anything else 180000 ms.
     */
    private fun startPolling(continuing: Boolean) {
        if (polling) {
            // already started
            return;
        }
        // The stored start time is what getElapsedMillis reads on resume. While a record exists,
        // initialize reopens at ProgressState. Recorded and flagged before the request goes out, so
        // an answer that comes at once clears them both.
        CdaRecords.writeRecord(getApplication(), cdaStateContext, System.currentTimeMillis())
        polling = true
        repository.sendCdaRequest(cdaStateContext, cdaCallback)
        timeoutMillis = when (repository.getState()) {
            CdaRepositoryImpl.CdaState.IPCAM -> if (cdaStateContext.getSettings().type === LocationType.SOLID) 130000L else 140000L
            CdaRepositoryImpl.CdaState.SENSOR -> if (cdaStateContext.getSettings().type === LocationType.SOLID) 150000L else 150000L
            CdaRepositoryImpl.CdaState.ZWAVE_INCLUDE, CdaRepositoryImpl.CdaState.ZWAVE_EXCLUDE -> 90000L
            else -> 180000L
        }

        // pendingProgress restores the value kept across the DSK detour and is then zeroed; when
        // resuming, the elapsed share overrides it, e.g. 65000 ms of 130000 posts 50.
        viewState.postValue(ViewEvent.PROGRESSING)
        progress.postValue(pendingProgress)
        pendingProgress = 0
        if (continuing) {
            val elapsedMillis = CdaRecords.getElapsedMillis(getApplication())
            val percentage = elapsedMillis.toFloat() / timeoutMillis
            val resumedProgress = (percentage * 100).toInt()
            progress.postValue(resumedProgress)
        }
        // Starts the POLLING loop at once; later ticks are scheduled by handlePollMessage itself.
        handler?.sendEmptyMessage(POLLING)
    }

    /**
     * Central entry for view actions; defaults to START, which runs the current state's entry
     * work.
     */
    fun handleAction(action: Action = Action.START, arguments: Bundle? = null) {
        Logger.log("action: $action with state " + cdaStateContext.currentState().getStateId().name)
        val state = cdaStateContext.currentState()
        when (action) {
            // Back is allowed only with more than one page and while the state's enum order is
            // before STATE_SETUP_WIFI_AP, so steps after the Wi-Fi setup cannot be undone;
            // GO_PREVIOUS skips this check.
            Action.BACK -> if (pagerAdapter!!.count > 1 && StateMachine.currentState().getStateId().compareTo(StateId.STATE_SETUP_WIFI_AP) < 0) {
                goBack()
            } else {
                Logger.log("Back action is skipped by current state.")
            }
            Action.GO_PREVIOUS -> goBack()
            Action.START -> handleState(state)
            Action.EVENT_SCAN_QR_CODE, Action.EVENT_ENTER_SN -> applyActionState(action)
            Action.EVENT_SUBSCRIBE -> viewState.setValue(ViewEvent.OPEN_WEB_STORE)
            Action.EVENT_1 -> handleStateChange(state)
            Action.FINISH -> {
                // Clears the saved record so the next initialize starts a new wizard instead of
                // resuming progress.
                CdaRecords.clearRecords(getApplication())
                viewState.setValue(ViewEvent.FINISH)
            }
            Action.ZWAVE_CDA -> {
                cdaStateContext.setZwaveFlow(true)
                handler?.post(advanceRunnable)
            }
            Action.ZWAVE_BRAND_SELECTED -> {
                // A missing brand falls back to OTHER; valueOf throws on an unknown name, and this
                // branch does not catch it.
                val name = arguments?.getString(ZwaveNameKey.ZWAVE_BRAND_NAME.name, LockBrand.OTHER.name) ?: LockBrand.OTHER.name
                val brand = LockBrand.valueOf(name)
                cdaStateContext.setDeviceType(brand)
                handler?.post(advanceRunnable)
            }
            Action.ZWAVE_DEVICE_SELECTED -> {
                val name = arguments?.getString(ZwaveNameKey.ZWAVE_DEVICE_NAME.name, DeviceModel.UNDEFINED.name) ?: DeviceModel.UNDEFINED.name
                try {
                    val deviceModel = DeviceModel.valueOf(name)
                    cdaStateContext.setDeviceCategory(deviceModel)
                    // Builds a product locally because Z-Wave devices are not looked up by serial;
                    // package info is marked updated and both Z-Wave flags start at "0" so
                    // onFinished runs exclude first and include second.
                    val product = ActivationProduct(
                        deviceId = DeviceCapabilities.toCategory(cdaStateContext.getDeviceCategory()).name,
                        deviceType = DeviceType.ZWAVE_DEVICE,
                        deviceModel = cdaStateContext.getDeviceCategory(),
                        isPackageInfoUpdated = true,
                        status = "200"
                    )
                    product.additionalInfo["INCLUDE_ZWAVE"] = "0"
                    product.additionalInfo["EXCLUDE_ZWAVE"] = "0"
                    cdaStateContext.setProduct(product)
                    handler?.post(advanceRunnable)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            Action.ZWAVE_SET_DSK -> {
                // Posted so the state switch happens after the current callback returns, not
                // inside onFinished.
                handler?.post { applyActionState(action) }
            }
            else -> {
            }
        }
    }

    /**
     * Handles EVENT_1; only the Wi-Fi check state reacts, by opening the system Wi-Fi settings,
     * returning the view state to OK, and telling the user which network to join.
     */
    private fun handleStateChange(state: CdaState) {
        when (state.getStateId()) {
            StateId.STATE_CHECK_WIFI_SETTING -> {
                viewState.value = ViewEvent.OPEN_WIFI_SETTING
                viewState.postValue(ViewEvent.OK)
                val activationProduct = cdaStateContext.getProduct()
                val isEligibleForSsidConfig =
                    DeviceCapabilities.isEligibleProduct(activationProduct!!)
                val ssidText = if (isEligibleForSsidConfig) ("Please connect to the device then back to " + getApplication<Application>().getString(R.string.app_name)) else "Please enable Wi-Fi then back to " + getApplication<Application>().getString(R.string.app_name)
                Toast.makeText(
                    getApplication(),
                    ssidText,
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> {
                Logger.log("DO NOTHING")
            }
        }
    }

    /**
     * Replaces the whole page stack with the dispatched state's page: pageCount drops to -1, then
     * addCurrentFragment brings it back to 0, matching the count initialize uses for the first
     * page.
     */
    private fun applyActionState(action: Action) {
        cdaStateContext.dispatchAction(action)
        cdaStateContext.keepCurrentState()
        pagerAdapter!!.clearFragments()
        pageCount.value = -1
        addCurrentFragment()
    }

    /**
     * The input mode is stored even when the serial is empty. Non-alphanumeric characters are
     * stripped, so "AB-12 34" becomes "AB1234". The wizard advances only once the repository
     * returns a product.
     */
    private fun handleScannedCode(sn: String, inputMode: InputMode) {
        cdaStateContext.setInputMode(inputMode)
        if (sn.isEmpty()) {
            Logger.log("onScannedCode: sn is empty.")
            return
        }
        cdaStateContext.setSerialNumber(sn.replace("[^A-Za-z0-9]".toRegex(), ""))
        repository.activate(cdaStateContext.getSerialNumber(), object : ProductListener {
            override fun onProduct(result: ActivationProduct) {
                cdaStateContext.setProduct(result)
                handler?.post(advanceRunnable)
            }
        })
    }

    /**
     * When there is no product yet, this returns a new empty ActivationProduct on every read
     * rather than a stored one.
     */
    val activationProduct: ActivationProduct
        get() {
            val product = cdaStateContext.getProduct()
            return product ?: ActivationProduct()
        }

    val inputMode: InputMode
        get() = cdaStateContext.getInputMode()

    /**
     * Empty until a product is known; otherwise it is the OPU list the repository gives for that
     * product.
     */
    val devices: List<Device>
        get() {
            val product = cdaStateContext.getProduct()
            return if (product != null) {
                repository.getOpuList(product)
            } else
                emptyList()
        }

    private val mPageListener: OnPageChangeListener = object : OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // Removes the page left by goBack only after the pager settles, so the adapter does not
        // lose the page while it is still on screen.
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_IDLE && navigatingBack) {
                navigatingBack = false
                pagerAdapter?.removeLastFragment()
            }
        }

        override fun onPageSelected(position: Int) {}
    }

    val pageListener: OnPageChangeListener
        get() = mPageListener

    /**
     * Each read clears the value first, then serves the cached model list for the chosen device
     * type. On a miss it fetches the list, caches it in the state machine and posts it, so
     * observers may see null before the list arrives.
     */
    val deviceList: LiveData<List<DeviceModel>>
        get() {
            deviceListLiveData.value = null
            val deviceModels = cdaStateContext.getTypeCategories()[cdaStateContext.getDeviceType()]
            if (deviceModels != null) {
                deviceListLiveData.value = deviceModels
                return deviceListLiveData
            }
            repository.getZwaveProducts(
                cdaStateContext.getDeviceType(),
                object : ModelListListener {
                    override fun onModelList(result: List<DeviceModel>) {
                        cdaStateContext.getTypeCategories()[cdaStateContext.getDeviceType()] =
                            result
                        deviceListLiveData.postValue(result)
                    }
                })
            return deviceListLiveData
        }

    val viewStateLiveData: LiveData<ViewEvent>
        get() = viewState

    /**
     * True only when the model enables the reset FAQ link and the error code is known for that
     * device type.
     */
    fun isEligible(device: ActivationProduct, errorCode: Int): Boolean {
        return if (DeviceSetupSettings.enableResetFaqLink(device.deviceModel)) {
            DeviceSetupSettings.isKnownErrorCode(device.deviceType, errorCode)
        } else false
    }

    fun describeDevice(device: DeviceModel): String {
        return DeviceSetupSettings.getResetFaqLink(device)
    }

    companion object {
        /**
         * The Message.what value used only by the progress polling loop.
         */
        private const val POLLING = 1000
        /**
         * Response code that sends the user to the login page instead of ending the activation.
         */
        private const val SESSION_EXPIRED_CODE = 399
    }

    init {
        Logger.log("init cda view model")
    }

    /**
     * Receives the repository's activation outcome and the same finish call from handlePollMessage
     * on timeout.
     */
    private val cdaCallback = object : FinishListener {
        // A connection change re-enables logout and, on the main thread, resets the session
        // manager's pending count before refreshing its resume handling.
        override fun onMessage(ssid: String) {
            Logger.log("onStartCdaRequest onConnectionChanged: $ssid")
            viewState.postValue(ViewEvent.LOGOUT_ENABLE)
            handler?.post {
                OGApplication.getInstance().sessionManager.pendingCount = 0
                OGApplication.getInstance().sessionManager.viewOnResume(getApplication())
            }
        }

        override fun onFinished(responseCode: Int, resultReport: String, servicePlanCode: String) {
            Logger.log("onStartCdaRequest onFinished: $responseCode")
            // Stops progress ticks for every outcome. A session-expired reply returns before
            // polling and the record are cleared, so the run stays marked as in progress.
            handler?.removeMessages(POLLING)
            if (SESSION_EXPIRED_CODE == responseCode) {
                viewState.postValue(ViewEvent.OPEN_LOGIN_PAGE)
                return
            }
            polling = false
            CdaRecords.clearRecords(getApplication())
            cdaStateContext.setCdaResult(CdaResult(responseCode, resultReport, servicePlanCode = servicePlanCode))
            // On success the message depends on the flow. In Z-Wave each success sets the first
            // flag still not "1", exclude before include, and in the normal flow the message
            // depends on whether the location was chosen by id or by a new name.
            if (responseCode == 200) {
                CdaRepositoryImpl.setPerforming(getApplication(), false)
                val cdaResult = cdaStateContext.getCdaResult()
                var messageId = 0
                if (cdaStateContext.isZwaveFlow()) {
                    if ("1" != activationProduct.additionalInfo["EXCLUDE_ZWAVE"]) {
                        activationProduct.additionalInfo["EXCLUDE_ZWAVE"] = "1"
                        messageId = R.string.inno_cda_describe_exclude_success
                    } else if ("1" != activationProduct.additionalInfo["INCLUDE_ZWAVE"]) {
                        activationProduct.additionalInfo["INCLUDE_ZWAVE"] = "1"
                        messageId = R.string.inno_cda_describe_include_success
                    }
                } else {
                    if (cdaStateContext.getSettings().dataType === LocationDataType.ID) {
                        messageId = R.string.inno_cda_describe_7_2a_2
                    } else {

                        OGApplication.getInstance().sessionManager.fgCount = 0
                        messageId = R.string.inno_cda_describe_7_2a_1
                    }

                }
                cdaResult.codeMessage = messageId
            } else {
                // A 401 after a finished exclude leads to DSK entry rather than ending: progress
                // is kept for the next startPolling, and the OPU id comes from the report or, if
                // empty, from the OPU at the app's selected page.
                if (cdaStateContext.isZwaveFlow() && 401 == responseCode && "1" == activationProduct.additionalInfo["EXCLUDE_ZWAVE"]) {

                    pendingProgress = if (progress.value == null) 0 else progress.value!!
                    var opuId = resultReport
                    if (TextUtils.isEmpty(opuId)) {
                        opuId =
                            C4miDeviceManager.getInstance().opuList!![C4miApp.selectedPage].address
                    }

                    val p = cdaStateContext.getProduct()
                    p!!.additionalInfo["OPU_UID"] = opuId
                    handleAction(Action.ZWAVE_SET_DSK)
                    return
                }
            }
            // Every other outcome drops saved progress, reports completion and advances one second
            // later so the view can show the result first.
            pendingProgress = 0
            viewState.postValue(ViewEvent.COMPLETED)
            handler?.postDelayed(advanceRunnable, 1000)
        }

    }
}
