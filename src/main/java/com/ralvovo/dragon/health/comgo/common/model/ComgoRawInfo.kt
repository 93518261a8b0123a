package com.ralvovo.dragon.health.comgo.common.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Raw data structure wrapping the original bytes.
 * @property rawBytes original bytes
 */
class ComgoRawInfo(private val rawBytes: ByteArray) : Parcelable {

    private fun toHexString(bs: ByteArray): String {
        val sb = StringBuilder()
        for (b in bs) {
            val st = String.format("%02x", b)
            sb.append(st)
        }
        return sb.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ComgoRawInfo
        // Compares array contents, not references, matching the contentHashCode used in hashCode.
        if (!rawBytes.contentEquals(other.rawBytes)) return false
        return true
    }

    override fun hashCode(): Int {
        return rawBytes.contentHashCode()
    }

    /**
     * Reads back the single array that writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(parcel.createByteArray()!!)

    /**
     * First 36 characters of the hex string of the raw bytes.
     */
    fun getUuidString(): String {
        // Each byte gives two hex characters, so 36 characters need at least 18 bytes. Shorter
        // input throws StringIndexOutOfBoundsException.
        return toHexString(rawBytes).substring(0, 36)
    }

    /** The same readings for Kotlin callers that read them as a property (FeedRawTask). */
    @get:JvmName("readingsValues")
    val readings: IntArray get() = getReadings()

    /**
     * Get array of the values combined from the byte pairs at offsets 4/5, 10/11 and 16/17.
     */
    fun getReadings(): IntArray {
        // Stays empty when rawBytes is shorter than 18 bytes, because reading index 17 then throws
        // and the catch swallows it.
        var ret = intArrayOf()
        try {
            // Bytes 0x01 and 0x2C at offsets 4/5 give 0x012C = 300.
            ret = intArrayOf(
                    combineBytes(rawBytes[4], rawBytes[5]),
                    combineBytes(rawBytes[10], rawBytes[11]),
                    combineBytes(rawBytes[16], rawBytes[17])
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    // Unsigned big-endian 16-bit value from a high and a low byte
    private fun combineBytes(hi: Byte, lo: Byte) = hi.toInt() and 0xff shl 8 or (lo.toInt() and 0xff)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(rawBytes)
    }

    override fun toString(): String {
        return "ComgoRawInfo(rawBytes=${rawBytes.contentToString()})"
    }

    companion object CREATOR : Parcelable.Creator<ComgoRawInfo> {
        override fun createFromParcel(parcel: Parcel): ComgoRawInfo {
            return ComgoRawInfo(parcel)
        }

        override fun newArray(size: Int): Array<ComgoRawInfo?> {
            return arrayOfNulls(size)
        }
    }
}
