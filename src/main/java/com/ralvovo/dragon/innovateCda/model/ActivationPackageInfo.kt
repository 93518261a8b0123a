/*
 * Flattens a bundle of one main device and two device lists into a Parcel and rebuilds it.
 * writeToParcel and PackageInfoCreator must stay in step: the main device comes first, then each
 * list as a count followed by that many PackageDevice records, with the camera list before the
 * sensor list.
 */
package com.ralvovo.dragon.innovateCda.model

import android.os.Parcel
import android.os.Parcelable

data class ActivationPackageInfo(
    var opu: PackageDevice = PackageDevice(),
    var ipcamList: ArrayList<PackageDevice> = ArrayList(1),
    var sensorList: ArrayList<PackageDevice> = ArrayList(1)
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        opu.writeToParcel(parcel, 0)
        // The size goes ahead of the entries so the reader knows how many records to pull, and an
        // empty list writes only 0.
        parcel.writeInt(ipcamList.size)
        for (packageDevice in ipcamList) { packageDevice.writeToParcel(parcel,0) }
        parcel.writeInt(sensorList.size)
        for (packageDevice in sensorList) { packageDevice.writeToParcel(parcel,0) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivationPackageInfo> = PackageInfoCreator()
    }

    class PackageInfoCreator: Parcelable.Creator<ActivationPackageInfo> {
        override fun createFromParcel(parcel: Parcel): ActivationPackageInfo {
            val device = PackageDevice.CREATOR.createFromParcel(parcel)
            val ipcamSize = parcel.readInt()
            val ipcamList = ArrayList<PackageDevice>(ipcamSize)
            for (i in 0 until ipcamSize) {
                ipcamList.add(PackageDevice.CREATOR.createFromParcel(parcel))
            }
            // The Parcel is read in sequence, so this count is valid only after every camera entry
            // has been consumed.
            val sensorSize = parcel.readInt()
            val sensorList = ArrayList<PackageDevice>(sensorSize)
            for (i in 0 until sensorSize) {
                sensorList.add(PackageDevice.CREATOR.createFromParcel(parcel))
            }
            return ActivationPackageInfo(device, ipcamList, sensorList)
        }

        override fun newArray(size: Int): Array<ActivationPackageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
