/*
 * Wraps a single acknowledgement flag in a Parcelable so it can be passed between components.
 */
package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable

data class ComgoWorkProcessInfo(var ack: Boolean = false) : Parcelable {
    /**
     * The flag travels as an int. Any nonzero value reads back as true, which matches the 1 or 0
     * that writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (ack) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ComgoWorkProcessInfo> {
        override fun createFromParcel(parcel: Parcel): ComgoWorkProcessInfo {
            return ComgoWorkProcessInfo(parcel)
        }

        override fun newArray(size: Int): Array<ComgoWorkProcessInfo?> {
            return arrayOfNulls(size)
        }
    }
}
