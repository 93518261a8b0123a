/*
 * Answers per-camera questions about availability, P2P, push, alarm and service plans by combining
 * three process-wide switches with per-OPU CameraConfig entries. The switches start true and
 * change only through their setters; when one is off, its check returns false before any lookup.
 * Cameras are resolved through DeviceManager, and configs are matched against its policyList by
 * deviceName. String fields such as livePlayUrl and livePauseUrl are read as flags or as second
 * counts.
 */
package com.ralvovo.utils

import app.control.DeviceManager
import com.ralvovo.dragon.util.ViewUtils
import com.ralvovo.model.CameraConfig
import com.ralvovo.model.Device
import com.ralvovo.model.IpcamInfo
import com.ralvovo.model.SubscriptionInfo
import com.ralvovo.wwalarmdragon.R

/**
 * 设备访问策略：推送/报警/P2P 的默认开关与 OPU 配置判断。
 */
object DeviceAccessPolicy {

    private var pushEnabled = true
    private var alarmEnabled = true
    private var p2pEnabled = true

    /**
     * 判断IPC是否离线。
     */
    private fun isOffline(id: String): Boolean {
        // A camera that DeviceManager does not know counts as offline, the same as one whose line
        // is inactive.
        val ipcamInfo = DeviceManager.getInstance().findIpcamByUid(id)
        return ipcamInfo == null || !ipcamInfo.isLineActive
    }

    /**
     * 判断IPC所属OPU是否可用。
     */
    private fun isOpuActive(opuId: String): Boolean {
        // The camera uid is looked up here, and isIpcamEnabled then follows its opuId to the
        // config; an unknown camera gives false.
        val ipcamInfo = DeviceManager.getInstance().findIpcamByUid(opuId)
        if (ipcamInfo != null) {
            return isIpcamEnabled(ipcamInfo)
        }
        return false
    }

    /**
     * 全局允许/禁止推送。
     */
    fun setPushEnabled(enabled: Boolean) {
        pushEnabled = enabled
    }

    /**
     * 全局允许/禁止报警。
     */
    fun setAlarmEnabled(enabled: Boolean) {
        alarmEnabled = enabled
    }

    /**
     * 设置 P2P 能力开关。
     */
    fun setP2pEnabled(enabled: Boolean) {
        p2pEnabled = enabled
    }

    /**
     * 判断 IPC 是否离线或其 OPU 不可用。
     */
    fun isUnavailable(ipcamId: String): Boolean {
        return isOffline(ipcamId) || !isOpuActive(ipcamId)
    }

    /**
     * 是否允许使用 ICE P2P。
     */
    fun isIceP2p(ipcamId: String): Boolean {
        return try {
            // When the id is rejected or P2P is off, the global flag is returned as is.
            if (!ViewUtils.isNonEmpty(ipcamId) || !p2pEnabled) {
                p2pEnabled
            } else {
                val siri = DeviceManager.getInstance()
                val ipcamInfo = siri.findIpcamByUid(ipcamId)
                // A known camera yields true. An unknown one throws into the catch below, which
                // turns it and any other exception into false.
                if (ipcamInfo != null) {
                    val function = ipcamInfo.function
                    if (function != null && function.contains("ice-p2p")) {
                        true
                    } else {
                        p2pEnabled
                    }
                } else {
                    throw NullPointerException()
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    fun isIpcamEnabled(ipcam: IpcamInfo): Boolean {
        // Usable only when a config exists for the camera's opuId and its livePlayUrl is not "-1";
        // no config means false.
        return findOpu(ipcam.opuId)?.let { config ->
            "-1" != config.livePlayUrl
        } ?: false
    }

    /**
     * 获取指定 OPU 的查询间隔（毫秒）。
     */
    @JvmOverloads
    fun getOpuIntervalMs(opuId: String, defMs: Int = 30_000): Int {
        // livePlayUrl is read as seconds, so "15" gives 15000 ms. With no config the default 30000
        // ms is used, and non-numeric text throws NumberFormatException.
        return findOpu(opuId)?.let {
            (it.livePlayUrl.toInt()) * 1000
        } ?: defMs
    }

    /**
     * 获取指定 OPU 的超时时间（毫秒）。
     */
    @JvmOverloads
    fun getOpuTimeoutMs(opuId: String, defMs: Int = 60_000): Int {
        // Same conversion from livePauseUrl: "45" gives 45000 ms, and no config gives 60000 ms.
        return findOpu(opuId)?.let {
            (it.livePauseUrl.toInt()) * 1000
        } ?: defMs
    }

    /**
     * A camera whose OPU config sets no live-view time limit (livePauseUrl "0") gets no countdown
     * and no ads. Without a config the limit applies.
     */
    fun hasUnlimitedService(ipcamId: String): Boolean =
        hasUnlimitedPlan(DeviceManager.getInstance().getIpcamName(ipcamId))

    /** The same for the OPU of this name (its id). */
    fun hasUnlimitedPlan(opuName: String?): Boolean =
        findOpu(opuName)?.let { "0" == it.livePauseUrl } ?: false

    /**
     * Scans DeviceManager's policyList and returns the first config whose deviceName equals the
     * argument; a null argument matches only a null deviceName.
     */
    fun findOpu(deviceName: String?): CameraConfig? =
        DeviceManager.getInstance().policyList.find { it.deviceName == deviceName }

    /** 全局推送是否允许；与 OPU 配置叠加判断。 */
    fun isPushAllowed(ipcamId: String): Boolean {
        // With push globally off this returns false, and with an empty id it returns true without
        // a lookup. Otherwise a camera without a config is allowed, and one with a config follows
        // its isSoundEnabled.
        if (!ViewUtils.isNonEmpty(ipcamId) || !pushEnabled) return pushEnabled
        val siri = DeviceManager.getInstance()
        val name = siri.getIpcamName(ipcamId)
        val opu = findOpu(name)
        return opu == null || opu.isSoundEnabled
    }

    /** 指定设备方向是否允许接收推送/报警。 */
    fun isDirectionAllowed(ipcamId: String, diretion: String): Boolean {
        // Direction "3" is refused even when push is allowed; any other direction, including
        // empty, falls through to the push check.
        return if (FileUtils.hasText(diretion) && diretion == "3") {
            false
        } else {
            isPushAllowed(ipcamId)
        }
    }

    /**
     * 根据区域与套餐状态返回套餐按钮文案。
     */
    fun getServicePlanStringRes(opuInfo: Device): Int {
        // settingsData holds the plan status. Only "1" takes the first branch; any other value,
        // including null, takes else.
        val planStatus = opuInfo.settingsData
        return if (opuInfo.settings.region == SubscriptionInfo.Region.US11) {
            when (planStatus) {
                "1" -> {
                    if (opuInfo.settings.isServiceNeedInfo) {
                        R.string.service_plan_in_service_need_info
                    } else if (System.currentTimeMillis() > opuInfo.settings.expiryTime) {
                        R.string.service_plan_in_service
                    } else {
                        R.string.service_plan_practice_mode
                    }
                }

                else -> {
                    R.string.subscribe_now
                }
            }
        } else {
            when (planStatus) {
                "1" -> R.string.service_plan_premium

                else -> R.string.service_upgrade_service
            }
        }
    }

    /** 是否启用报警能力。 */
    fun isAlarmAllowed(ipcamId: String): Boolean {
        // Mirrors isPushAllowed with the alarm switch, but a found config is judged by
        // isPushEnabled.
        return if (!ViewUtils.isNonEmpty(ipcamId) || !alarmEnabled) {
            alarmEnabled
        } else {
            val siri = DeviceManager.getInstance()
            val name = siri.getIpcamName(ipcamId)
            val opu = findOpu(name)
            opu == null || opu.isPushEnabled
        }
    }

    /**
     * 是否允许推送
     */
    fun isOpuPushEnabled(opu: Device?): Boolean {
        if (opu == null) return true

        // The device's address serves as the config name. A matching config decides through
        // UrlUtils.isEnabledFlag on its videoGram; otherwise the device's own isSettingOn decides.
        val opuId = opu.address
        val fallback = opu.isSettingOn
        return isOpuFlagSet(opuId, fallback)
    }

    /**
     * OPU 侧配置开关；找不到配置时回退 fallback。
     */
    private fun isOpuFlagSet(name: String, fallback: Boolean): Boolean {
        return findOpu(name)?.let {
            UrlUtils.isEnabledFlag(it.videoGram)
        } ?: fallback
    }

}
