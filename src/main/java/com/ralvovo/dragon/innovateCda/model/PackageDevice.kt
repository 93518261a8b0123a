/*
 * Pairs a device model with a uid and writes both as strings, with the model stored as its enum
 * name.
 */
package com.ralvovo.dragon.innovateCda.model

import android.os.Parcel
import android.os.Parcelable

data class PackageDevice(
    var model: DeviceModel = DeviceModel.ERROR,
    var uid: String = ""
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(model.name)
        parcel.writeString(uid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PackageDevice> = DeviceCreator()
    }

    class DeviceCreator: Parcelable.Creator<PackageDevice> {
        override fun createFromParcel(parcel: Parcel): PackageDevice {
            // Reads in write order, model then uid. An unknown model name makes valueOf throw, and
            // a null string makes !! throw.
            val model = DeviceModel.valueOf(parcel.readString()!!)
            val uid = parcel.readString()!!
            return PackageDevice(model, uid)
        }

        override fun newArray(size: Int): Array<PackageDevice?> {
            return arrayOfNulls(size)
        }

    }
}
