/*
 * Holds a device's subscription state as a serializable class nested in a marker interface,
 * alongside a region enum. The setters ignore non-positive expiry times and empty plan statuses,
 * so earlier values survive such updates, and planStatus starts as "1".
 */
package com.ralvovo.model

import android.text.TextUtils
import java.io.Serializable

interface SubscriptionInfo : Serializable {
    class SubscriptionData : Serializable {
        var region = Region.UNDEFINED
        var expiryTime: Long = 0
            set(tx) {
                // For example, setting 0 or -5 keeps the previous value, so expiryTime cannot be
                // reset to zero once positive.
                if (tx > 0) {
                    field = tx
                }
            }

        var planStatus = "1"
            set(planStatus) {
                if (!TextUtils.isEmpty(planStatus)) {
                    field = planStatus
                }
            }
            get() {
                if (TextUtils.isEmpty(field)) {
                    field = "1"
                }
                return field
            }

        var isActive = false

        var isServiceNeedInfo = false

        fun setNeedCallInfo(needCallInfo: Boolean) {
            isServiceNeedInfo = needCallInfo
        }

        /**
         * Goes through the expiryTime setter, so non-positive end times are dropped.
         */
        fun setCalPracticeEndTime(endTime: Long) {
            expiryTime = endTime
        }
    }

    enum class Region : Serializable {
        UNDEFINED,
        US11
    }
}
