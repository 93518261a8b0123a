/*
 * Describes one setup screen entry, made of a setting type, an optional location type, several Int
 * ids and two optional device groups, and moves it through a Parcel. Nullable values are encoded
 * so the reader can tell when they are absent: the location type as a possibly null string, and
 * each group behind a 1/0 presence flag. SettingCreator reads in exactly the order writeToParcel
 * writes.
 */
package com.ralvovo.dragon.innovateCda.model

import android.os.Parcel
import android.os.Parcelable
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter.DeviceGroupModel

data class CdaDescribeSetting(
    val displayType: DeviceSetupSettings.SettingType,
    var targetLocationType: CdaTargetLocation.LocationType? = CdaTargetLocation.LocationType.VIRTUAL,
    var titleId: Int = 0,
    var imageId: Int = 0,
    val descriptionId: Int = 0,
    var noteId: Int = 0,
    var modelNameId: Int = 0,
    var isNoRJ45: Boolean = false,
    var groupIpCam: DeviceGroupModel? = null,
    var groupSensor: DeviceGroupModel? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(displayType.name)
            // A null location type writes a null string, which the reader maps back to null
            // instead of passing it to valueOf.
            writeString(targetLocationType?.name)
            writeInt(titleId)
            writeInt(imageId)
            writeInt(descriptionId)
            writeInt(noteId)
            writeInt(modelNameId)
            writeInt(if (isNoRJ45) 1 else 0)
            // Writes flag 1 followed by the group's own fields, or only 0 when the group is
            // absent.
            groupIpCam?.let {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            groupSensor?.let {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CdaDescribeSetting> = SettingCreator()
    }

    class SettingCreator: Parcelable.Creator<CdaDescribeSetting> {
        override fun createFromParcel(parcel: Parcel): CdaDescribeSetting {
            return parcel.run {
                val displayType = DeviceSetupSettings.SettingType.valueOf(readString()!!)
                // ?.let skips valueOf for a null string, so the field ends up null rather than
                // taking its VIRTUAL default.
                val targetType = readString()?.let { CdaTargetLocation.LocationType.valueOf(it) }
                val title = readInt()
                val image = readInt()
                val description = readInt()
                val note = readInt()
                val modelName = readInt()
                val isNoRJ45 = readInt() != 0
                // Group data follows only a non-zero flag. Reading a group after a 0 would consume
                // the bytes of the next field.
                val groupIpCam = if (readInt() != 0)
                        DeviceGroupModel.CREATOR.createFromParcel(this)
                    else
                        null
                val groupSensor = if (readInt() != 0)
                        DeviceGroupModel.CREATOR.createFromParcel(this)
                    else
                        null
                CdaDescribeSetting(displayType, targetType, title, image, description, note, modelName, isNoRJ45, groupIpCam, groupSensor)
            }
        }

        override fun newArray(size: Int): Array<CdaDescribeSetting?> {
            return arrayOfNulls(size)
        }

    }
}
