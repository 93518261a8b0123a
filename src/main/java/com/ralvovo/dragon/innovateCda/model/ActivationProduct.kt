/*
 * Carries one product's activation state through a Parcel: identifiers, enum type and model, a
 * package bundle, a status string and free-form key/value extras. Enums travel as their names and
 * the boolean as 1 or 0. The nested ActivationPackageInfo writes and reads itself in the middle of
 * the stream, so the field order in writeToParcel and ProductCreator must match exactly.
 */
package com.ralvovo.dragon.innovateCda.model

import android.os.Parcel
import android.os.Parcelable

data class ActivationProduct(
    var deviceId: String = "",
    var deviceType: DeviceType = DeviceType.ERROR,
    var deviceModel: DeviceModel = DeviceModel.ERROR,
    var isPackageInfoUpdated: Boolean = false,
    var packageInfo: ActivationPackageInfo = ActivationPackageInfo(),
    var status: String = 400.toString(),
    val additionalInfo: HashMap<String, String> = HashMap(12)
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(deviceId)
            writeString(deviceType.name)
            writeString(deviceModel.name)
            // Writes true as 1 and false as 0, and the reader treats any non-zero value as true.
            writeInt(if (isPackageInfoUpdated) 1 else 0)
            this@ActivationProduct.packageInfo.writeToParcel(this, 0)
            writeString(status)
            // The count comes first, then alternating key and value strings, so a map with 3
            // entries writes 3 followed by six strings.
            writeInt(additionalInfo.size)
            for ((key, value) in additionalInfo) {
                writeString(key)
                writeString(value)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivationProduct> = ProductCreator()
    }

    class ProductCreator: Parcelable.Creator<ActivationProduct> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): ActivationProduct {
            parcel.apply {
                val id = readString()!!
                // valueOf throws on a name that is not a constant of DeviceType, so renaming a
                // constant makes previously written names unreadable.
                val type = DeviceType.valueOf(readString()!!)
                val model = DeviceModel.valueOf(readString()!!)
                val isPackageInfoUpdated = readInt() != 0
                val packageInfo = ActivationPackageInfo.CREATOR.createFromParcel(this)
                val status = readString()!!
                val additionalInfoSize = readInt()
                // entries are kept exactly as read, null keys and values included
                val additionalInfo = HashMap<String?, String?>(additionalInfoSize)
                var i = 0
                while (i < additionalInfoSize) {
                    val k = readString()
                    val v = readString()
                    additionalInfo[k] = v
                    ++i
                }
                return ActivationProduct(id, type, model, isPackageInfoUpdated, packageInfo, status,
                    additionalInfo as HashMap<String, String>)
            }
        }

        override fun newArray(size: Int): Array<ActivationProduct?> {
            return arrayOfNulls(size)
        }
    }
}
