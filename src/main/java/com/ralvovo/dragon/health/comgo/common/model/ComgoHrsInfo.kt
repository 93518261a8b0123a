/*
 * Holds one timestamped reading of heart rate, SpO2 and blood pressure, together with a final
 * flag. The date and time parts are kept as strings and the measurements as ints. The class offers
 * a completeness check and a formatted blood-pressure string. It can be sent through Android
 * Parcels: writeToParcel writes the six strings and then five ints, and CREATOR reads them back in
 * that order. ComgoAnalysisResult embeds this reading and relies on its equals and hashCode.
 */
package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

class ComgoHrsInfo(
    var year: String = "",
    var month: String = "",
    var day: String = "",
    var hour: String = "",
    var minute: String = "",
    var second: String = "",
    var hrBpm: Int = 0,
    var spo2Percent: Int = 0,
    var sysMmHg: Int = 0,
    var diaMmHg: Int = 0,
    var isFinal: Boolean = false
) : Parcelable, ComgoInfo {

    /**
     * A zero heart rate, systolic or diastolic value marks the reading as incomplete; spo2Percent
     * is not checked, so a zero there still passes.
     */
    fun isIncomplete(): Boolean {
        return hrBpm == 0 || sysMmHg == 0 || diaMmHg == 0
    }

    /**
     * Formats as "systolic/diastolic"; for example sysMmHg 120 and diaMmHg 80 give "120/80".
     * Digits follow the device's default locale.
     */
    fun getBloodPressure():String {
        return String.format(Locale.getDefault(), "%d/%d", sysMmHg, diaMmHg)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The int fields are added directly into the hash, and isFinal contributes 1 or 0.
     */
    override fun hashCode(): Int {
        var result = year.hashCode()
        result = 31 * result + month.hashCode()
        result = 31 * result + day.hashCode()
        result = 31 * result + hour.hashCode()
        result = 31 * result + minute.hashCode()
        result = 31 * result + second.hashCode()
        result = 31 * result + hrBpm
        result = 31 * result + spo2Percent
        result = 31 * result + sysMmHg
        result = 31 * result + diaMmHg
        result = 31 * result + (if (isFinal) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ComgoHrsInfo
                && this.year == other.year
                && this.month == other.month
                && this.day == other.day
                && this.hour == other.hour
                && this.minute == other.minute
                && this.second == other.second
                && this.hrBpm == other.hrBpm
                && this.spo2Percent == other.spo2Percent
                && this.sysMmHg == other.sysMmHg
                && this.diaMmHg == other.diaMmHg
                && this.isFinal == other.isFinal
    }

    override fun toString(): String {
        return "ComgoHrsInfo(year=$year, month=$month, day=$day, hour=$hour, minute=$minute, second=$second, hr_bpm=$hrBpm, spo2_percent=$spo2Percent, sys_mmHg=$sysMmHg, dia_mmHg=$diaMmHg, isFinal=$isFinal)"
    }

    /**
     * isFinal is written as an int, 1 or 0, and read back as true for any nonzero value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(year)
        parcel.writeString(month)
        parcel.writeString(day)
        parcel.writeString(hour)
        parcel.writeString(minute)
        parcel.writeString(second)
        parcel.writeInt(hrBpm)
        parcel.writeInt(spo2Percent)
        parcel.writeInt(sysMmHg)
        parcel.writeInt(diaMmHg)
        parcel.writeInt(if (isFinal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComgoHrsInfo> {
            // The argument order must match the write order exactly, and each `!!` throws if a
            // null string was read.
            override fun createFromParcel(parcel: Parcel): ComgoHrsInfo {
                return ComgoHrsInfo(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<ComgoHrsInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
