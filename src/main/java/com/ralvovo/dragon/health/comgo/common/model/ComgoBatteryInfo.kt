package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Wraps one battery level so it can be passed in a Parcel and compared by value.
 */
class ComgoBatteryInfo(
    var batteryLevel: Int = 0
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun hashCode(): Int {
        // The level itself serves as the hash, matching equals, which compares only this field.
        return batteryLevel
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ComgoBatteryInfo && this.batteryLevel == other.batteryLevel
    }

    override fun toString(): String {
        return "ComgoBatteryInfo(batteryLevel=$batteryLevel)"
    }

    /**
     * Writes a single int; createFromParcel must read exactly one int back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(batteryLevel)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComgoBatteryInfo> {
            override fun createFromParcel(parcel: Parcel): ComgoBatteryInfo {
                return ComgoBatteryInfo(
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<ComgoBatteryInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
