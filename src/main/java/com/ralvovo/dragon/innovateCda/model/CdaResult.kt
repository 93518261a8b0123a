/*
 * Holds an outcome made of an Int code defaulting to 400, a report text, a message code and a
 * service plan code, sent through a Parcel as int, string, int, string.
 */
package com.ralvovo.dragon.innovateCda.model

import android.os.Parcel
import android.os.Parcelable

data class CdaResult(
    var code: Int = 400,
    var report: String = "",
    var codeMessage: Int = 0, // 0 for default
    var servicePlanCode: String = ""
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(code)
            writeString(report)
            writeInt(codeMessage)
            writeString(servicePlanCode)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CdaResult> = ResultCreator()
    }

    class ResultCreator: Parcelable.Creator<CdaResult> {
        override fun createFromParcel(parcel: Parcel): CdaResult {
            return parcel.run {
                // Constructor arguments are evaluated left to right, so the reads follow the write
                // order, and a null string in either slot makes !! throw.
                CdaResult(readInt(), readString()!!, readInt(), readString()!!)
            }
        }

        override fun newArray(size: Int): Array<CdaResult?> {
            return arrayOfNulls(size)
        }

    }
}
