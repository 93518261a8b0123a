/*
 * Holds one health analysis result as text fields, with an optional ComgoHrsInfo reading and a
 * flag for whether the result is final. It can be sent through Android Parcels. writeToParcel
 * writes the fields in a fixed order, and CREATOR reads them back in that same order. The nested
 * reading is preceded by a presence flag, so a null hrsInfo comes back as null. equals and
 * hashCode compare every field, so two results with the same values are equal.
 */
package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Every text field defaults to an empty string; isFinal defaults to true, unlike the default in
 * ComgoHrsInfo.
 */
class ComgoAnalysisResult(
    var score: String = "",
    var apgLevel: String ="",
    var apgExt: String ="",
    var mtired: String ="",
    var bloodConcentration: String ="",
    var bloodAge: String ="",
    var hrvNlf: String ="",
    var hrvNhf: String="",
    var arrhythmia: String="",
    var message: String="",
    var hrsInfo: ComgoHrsInfo? = null,
    var isFinal: Boolean = true
) : Parcelable, ComgoInfo {

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Folds the fields in declaration order using the multiplier 31. A null hrsInfo contributes 0
     * and isFinal contributes 1 or 0, so values that are equal under equals hash the same.
     */
    override fun hashCode(): Int {
        var result = score.hashCode()
        result = 31 * result + apgLevel.hashCode()
        result = 31 * result + apgExt.hashCode()
        result = 31 * result + mtired.hashCode()
        result = 31 * result + bloodConcentration.hashCode()
        result = 31 * result + bloodAge.hashCode()
        result = 31 * result + hrvNlf.hashCode()
        result = 31 * result + hrvNhf.hashCode()
        result = 31 * result + arrhythmia.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + (hrsInfo?.hashCode() ?: 0)
        result = 31 * result + (if (isFinal) 1 else 0)
        return result
    }

    /**
     * The check is on the exact text: "" and "0" count as missing, while "0.0" or " 0" do not.
     */
    fun isScoreMissing():Boolean {
        return score.isEmpty() || score == "0"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // hrsInfo is compared with ==, so it relies on ComgoHrsInfo.equals, and two null readings
        // are equal.
        return other is ComgoAnalysisResult
                && this.score == other.score
                && this.apgLevel == other.apgLevel
                && this.apgExt == other.apgExt
                && this.mtired == other.mtired
                && this.bloodConcentration == other.bloodConcentration
                && this.bloodAge == other.bloodAge
                && this.hrvNlf == other.hrvNlf
                && this.hrvNhf == other.hrvNhf
                && this.arrhythmia == other.arrhythmia
                && this.message == other.message
                && this.hrsInfo == other.hrsInfo
                && this.isFinal == other.isFinal
    }

    override fun toString(): String {
        return "ComgoAnalysisResult(score=$score, apg_level=$apgLevel, apg_ext=$apgExt, mtired=$mtired, blood_concentration=$bloodConcentration, blood_age=$bloodAge, hrv_nlf=$hrvNlf, hrv_nhf=$hrvNhf, arrhythmia=$arrhythmia, message=$message, hrsInfo=$hrsInfo, isFinal=$isFinal)"
    }


    /**
     * Any change to the field order here must be repeated in createFromParcel, or the values will
     * be read into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(score)
        parcel.writeString(apgLevel)
        parcel.writeString(apgExt)
        parcel.writeString(mtired)
        parcel.writeString(bloodConcentration)
        parcel.writeString(bloodAge)
        parcel.writeString(hrvNlf)
        parcel.writeString(hrvNhf)
        parcel.writeString(arrhythmia)
        parcel.writeString(message)
        // Writes 1 and then the nested fields when a reading is present, otherwise just 0; the
        // reader checks this marker before reading the nested fields.
        hrsInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeInt(if (isFinal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ComgoAnalysisResult> {
            // The `!!` calls throw if the parcel holds a null string where a field is expected.
            override fun createFromParcel(parcel: Parcel): ComgoAnalysisResult {
                return ComgoAnalysisResult(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) ComgoHrsInfo.CREATOR.createFromParcel(parcel) else null,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<ComgoAnalysisResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
