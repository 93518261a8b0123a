/*
 * Holds one scene device row that can cross a Parcel, where writeToParcel writes the eight fields
 * in constructor order and the CREATOR reads them back in that same order, so both must change
 * together.
 */
package com.ralvovo.dragon.scene.model

import android.os.Parcel
import android.os.Parcelable

data class SceneDeviceViewData (
    val sceneGroupType: SceneDeviceType,
    val sceneItemViewType: SceneItemViewType = SceneItemViewType.DATA,
    val title: String = "",
    val deviceUid: String = "",
    var isSelected: Boolean = false,
    val imageRes: Int = 0,
    var index: String = "1",
    var option: SceneOption = SceneOption.OPTION_1,
): Parcelable {
    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which is the field Android looks up for
         * a Parcelable.
         */
        @JvmField
        val CREATOR = SceneDeviceViewDataCreator()
    }

    class SceneDeviceViewDataCreator: Parcelable.Creator<SceneDeviceViewData> {
        override fun createFromParcel(parcel: Parcel): SceneDeviceViewData {
            // Reads the fields in the exact order writeToParcel wrote them, and the enum names go
            // through valueOf, which throws on a name the enum no longer has.
            return SceneDeviceViewData(
                SceneDeviceType.valueOf(parcel.readString()!!),
                SceneItemViewType.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                SceneOption.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<SceneDeviceViewData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sceneGroupType.name)
        parcel.writeString(sceneItemViewType.name)
        parcel.writeString(title)
        parcel.writeString(deviceUid)
        // Stores isSelected as 1 or 0, and the creator reads any non-zero int back as true.
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeInt(imageRes)
        parcel.writeString(index)
        parcel.writeString(option.name)
    }
}
