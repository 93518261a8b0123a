/*
 * Holds a date and time as six separate strings and makes the value Parcelable. The parcel
 * constructor and writeToParcel use the same fixed order, year through second, so the two must
 * change together.
 */
package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

data class ComgoRtcInfo(
    var year: String = "",
    var month: String = "",
    var day: String = "",
    var hour: String = "",
    var minute: String = "",
    var second: String = ""
) : Parcelable {
    /**
     * Reads the six strings back in the order writeToParcel wrote them. A null string in the
     * parcel throws here because of the non-null assertions.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * Inserts the fields as they are, as year/month/day hour:minute:second, with no padding or
     * validation.
     */
    override fun toString(): String {
        return String.format(Locale.getDefault(), "%s/%s/%s %s:%s:%s", year, month, day, hour, minute, second)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(year)
        parcel.writeString(month)
        parcel.writeString(day)
        parcel.writeString(hour)
        parcel.writeString(minute)
        parcel.writeString(second)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ComgoRtcInfo> {
        override fun createFromParcel(parcel: Parcel): ComgoRtcInfo {
            return ComgoRtcInfo(parcel)
        }

        override fun newArray(size: Int): Array<ComgoRtcInfo?> {
            return arrayOfNulls(size)
        }
    }
}
