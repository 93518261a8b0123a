/*
 * Holds one scene's id, name and device rows in a form that can cross a Parcel, where
 * writeToParcel writes the id, the name, the list size and then each row, and the creator reads
 * that size back and rebuilds that many rows through SceneDeviceViewData's creator.
 */
package com.ralvovo.dragon.scene.model

import android.os.Parcel
import android.os.Parcelable

data class SceneViewData(
    val sceneId: String,
    val sceneName: String,
    val sceneDeviceViewDataList: ArrayList<SceneDeviceViewData>,
): Parcelable {
    companion object {
        @JvmField
        val CREATOR = SceneViewDataCreator()
    }

    class SceneViewDataCreator: Parcelable.Creator<SceneViewData> {
        override fun createFromParcel(parcel: Parcel): SceneViewData {
            val sceneId = parcel.readString()!!
            val sceneName = parcel.readString()!!
            val arraySize = parcel.readInt()
            val list = ArrayList<SceneDeviceViewData>(arraySize)
            // Counts down from arraySize to 1 only so that it loops arraySize times, the rows are
            // still appended in the order they were written, and a size of 0 gives an empty list.
            for (i in arraySize downTo 1) {
                list.add(SceneDeviceViewData.CREATOR.createFromParcel(parcel))
            }
            return SceneViewData(
                sceneId,
                sceneName,
                list
            )
        }

        override fun newArray(size: Int): Array<SceneViewData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sceneId)
        parcel.writeString(sceneName)
        val arraySize = sceneDeviceViewDataList.size
        parcel.writeInt(arraySize)
        sceneDeviceViewDataList.forEach {
            it.writeToParcel(parcel, 0)
        }
    }
}
