package com.ralvovo.dragon.innovateCda.state

import androidx.fragment.app.Fragment
import com.ralvovo.dragon.innovateCda.model.ActivationProduct
import com.ralvovo.dragon.innovateCda.model.CdaResult
import com.ralvovo.dragon.innovateCda.model.CdaTargetLocation
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.model.LockBrand
import com.ralvovo.dragon.innovateCda.state.CdaState.Action
import com.ralvovo.dragon.innovateCda.state.CdaState.InputMode
import util.log.Logger

/** A state context (as stack not state) used to switch CdaState and resolve UI .etc */
object StateMachine {
    /**
     * The top of the stack is the last element. Capacity 20 is only an initial size, and the list
     * grows past it.
     */
    private var stateStack = ArrayList<CdaState>(20)
    private var prepareSystem = false
    private var serialNumber = ""
    private var product: ActivationProduct? = null
    private var zwaveFlow = false
    private var settings: CdaTargetLocation = CdaTargetLocation()
    private var cdaResult: CdaResult = CdaResult()
    private var inputMode: InputMode = InputMode.SCAN
    private var deviceType: LockBrand = LockBrand.OTHER
    private var deviceCategory: DeviceModel = DeviceModel.UNDEFINED

    private val typeCategories: HashMap<LockBrand, List<DeviceModel>> = HashMap()


    /**
     * Push a new state into the state stack
     *
     * @param state state needed to be put into state stack
     */
    fun push(state: CdaState) {
        // No duplicate check: the same state type may be pushed twice, and each back step pops
        // only one.
        stateStack.add(state)
    }

    /** @return current [CdaResult]. */
    fun getCdaResult(): CdaResult {
        return cdaResult
    }

    /** @return current [CdaState], will return [FinishState] if the state stack is empty. */
    fun currentState(): CdaState {
        // On an empty stack last() throws, and a new FinishState is returned without being pushed.
        // Callers therefore never get null.
        return try {
            stateStack.last()
        } catch (e: Exception) {
            FinishState()
        }
    }

    /** @return serial number. */
    fun getSerialNumber(): String {
        return serialNumber
    }

    /** @return cda set up [CdaTargetLocation]. */
    fun getSettings(): CdaTargetLocation {
        return settings
    }

    /** @return current [ActivationProduct]. */
    fun getProduct(): ActivationProduct? {
        return product
    }

    /** @return input mode [InputMode] of serial number, SCAN or ENTER. */
    fun getInputMode(): InputMode {
        return inputMode
    }

    /** @return [LockBrand] needed to be CDA. */
    fun getDeviceType(): LockBrand {
        return deviceType
    }

    /** @return [DeviceModel] needed to be CDA for display. */
    fun getDeviceCategory(): DeviceModel {
        return deviceCategory
    }

    /** @return brand category map. */
    fun getTypeCategories(): HashMap<LockBrand, List<DeviceModel>> {
        return typeCategories
    }

    /**
     * @return Fragment of current [CdaState], which is determined by the state in the top of the
     *   state stack
     */
    fun currentFragment(): Fragment? {
        // Each call builds a new fragment from the top state, including any side effects in
        // createFragment.
        return currentState().createFragment(this)
    }

    /** @return boolean indicates the flow starts from the prepare system state or not. */
    fun isPrepareSystem(): Boolean {
        return prepareSystem
    }

    /** @return boolean indicates it's zwave related flow. */
    fun isZwaveFlow(): Boolean {
        return zwaveFlow
    }

    fun setSerialNumber(serialNumber: String) {
        this.serialNumber = serialNumber
    }

    fun setPrepareSystem(prepareSystem: Boolean) {
        this.prepareSystem = prepareSystem
    }

    fun setProduct(product: ActivationProduct?) {
        this.product = product
    }

    fun setZwaveFlow(zwaveFlow: Boolean) {
        this.zwaveFlow = zwaveFlow
    }

    fun setSettings(settings: CdaTargetLocation) {
        this.settings = settings
    }

    fun setCdaResult(cdaResult: CdaResult) {
        this.cdaResult = cdaResult
    }

    fun setInputMode(inputMode: InputMode) {
        this.inputMode = inputMode
    }

    fun setDeviceType(deviceType: LockBrand) {
        this.deviceType = deviceType
    }

    fun setDeviceCategory(deviceCategory: DeviceModel) {
        this.deviceCategory = deviceCategory
    }

    /**
     * The chosen state is only returned, not pushed; the caller must push it.
     */
    fun selectStartState(prepareSystem: Boolean): CdaState {
        setPrepareSystem(prepareSystem)
        return if (prepareSystem) PrepareSystemState() else QrScanState()
    }

    /** Reset a state machine to default value. */
    fun reset() {
        // inputMode, cdaResult, prepareSystem, deviceType and deviceCategory are left unchanged
        // and carry over into the next flow.
        zwaveFlow = false
        typeCategories.clear()
        serialNumber = ""
        product = null
        settings = CdaTargetLocation()
        stateStack.clear()
    }

    /** Move to next state, then log current state. */
    fun onNext() {
        // onNext, onPrevious and dispatchAction all lock the same interned string literal, so they
        // do not interleave with each other.
        synchronized("") {
            currentState().advance(this)
            // The second name is the entry below the top; it is empty when the stack holds one
            // state or none.
            Logger.d("onNext -> Current state: ${currentState()}, last state: " +
                    (if (stateStack.size > 1) stateStack[stateStack.size - 2].toString() else ""))
        }
    }

    /** Move to last state. */
    fun onPrevious() {
        synchronized("") {
            // On an empty stack, back does nothing.
            if (stateStack.isNotEmpty()) {
                try {
                    stateStack.removeAt(stateStack.size - 1)
                    Logger.d("onPrevious -> Current state becomes: ${currentState()}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Dispatch an [CdaState.Action] to [CdaState], tells and splits the request to corresponding
     * state if needed.
     *
     * @param action an [CdaState.Action] which tells how to response to that request.
     */
    fun dispatchAction(action: Action) {
        synchronized("") {
            currentState().onAction(this, action)
        }
    }

    /** To keep the last or the top state in the stack, clear all the rest. */
    fun keepCurrentState() {
        // The stack must not be empty here; last() throws on an empty list.
        val currentState = stateStack.last()
        stateStack.clear()
        stateStack.add(currentState)
    }

}
