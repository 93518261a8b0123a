/*
 * Keeps one in-progress device activation in a private SharedPreferences file, so it outlasts the
 * app process, and reopens the activation screen while a record exists. writeRecord stores type,
 * serial and id from the state machine plus a timestamp. readRecord and parseActivationInfo
 * rebuild that record, getElapsedMillis gives its age and clearRecords deletes it. Every accessor
 * first calls ensurePrefs, which caches the preferences handle in this singleton, so the methods
 * can be called in any order.
 */
package com.ralvovo.dragon.innovateCda.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.ralvovo.dragon.innovateCda.InnovateCdaActivity
import com.ralvovo.dragon.innovateCda.state.StateMachine
import util.log.Logger

object CdaRecords {
    private var prefs: SharedPreferences? = null
    var flag = false

    data class DeviceActivatingRecord(
        val type: String,
        val id: String,
        val sn: String,
        val timestamp: Long
    )

    /**
     * Opens the preferences only on the first call; later calls reuse the cached handle whatever
     * context they pass. Mode 0 is Context.MODE_PRIVATE.
     */
    private fun ensurePrefs(context: Context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(
                "CDA_RECORDS",
                0
            )
        }
    }

    /**
     * Overwrites the keys of any earlier record, so only one activation is ever kept. getProduct()
     * must be non-null or the !! throws. apply() updates memory at once and writes to disk
     * asynchronously.
     */
    fun writeRecord(context: Context, cdaStateContext: StateMachine, timestamp: Long) {
        Logger.log("writeRecord")
        ensurePrefs(context)
        val editor: SharedPreferences.Editor = prefs!!.edit()
        editor.putString("TYPE", cdaStateContext.getProduct()!!.deviceType.name)
        editor.putString("SN", cdaStateContext.getSerialNumber())
        editor.putString("ID", cdaStateContext.getProduct()!!.deviceId)
        editor.putLong("TIMESTAMP", timestamp)
        editor.apply()
    }

    /**
     * Returns true when any key is stored, even if readRecord would find the record incomplete.
     * Any exception while opening or reading counts as no record.
     */
    fun hasRecord(context: Context): Boolean {
        return try {
            ensurePrefs(context)
            prefs!!.all.isNotEmpty()
        } catch (exception: Exception) {
            false
        }
    }

    fun readRecord(context: Context): DeviceActivatingRecord? {
        ensurePrefs(context)
        val type: String = prefs!!.getString("TYPE", "")!!
        val id: String = prefs!!.getString("ID", "")!!
        val sn: String = prefs!!.getString("SN", "")!!
        // A record counts only when type, id and serial are all non-empty. A missing timestamp is
        // kept as -1.
        return if (type.isNotEmpty() && id.isNotEmpty() && sn.isNotEmpty()) {
            val timestamp: Long = prefs!!.getLong("TIMESTAMP", -1L)
            DeviceActivatingRecord(type, id, sn, timestamp)
        } else {
            null
        }
    }

    /**
     * The activation a stored record stands for, with the product rebuilt from its type, id and
     * serial number; null when no complete record is stored.
     */
    class ActivationInfo(val record: DeviceActivatingRecord, val product: ActivationProduct)

    fun parseActivationInfo(context: Context): ActivationInfo? {
        val record = readRecord(context) ?: return null
        /**
         * DeviceType.valueOf throws IllegalArgumentException if the stored name matches no
         * constant.
         */
        val product = ActivationProduct(deviceId = record.id, deviceType = DeviceType.valueOf(record.type))
        product.additionalInfo["SN"] = record.sn
        return ActivationInfo(record, product)
    }

    fun clearRecords(context: Context) {
        ensurePrefs(context)
        prefs!!.edit().clear().apply()
    }

    fun getElapsedMillis(context: Context): Long {
        ensurePrefs(context)
        val ts: Long = prefs!!.getLong("TIMESTAMP", -1L)
        // Returns -1 when no timestamp is stored. For example, a stored 1000 and a current time of
        // 61000 give 60000 ms.
        return if (ts != -1L) System.currentTimeMillis() - ts else -1L
    }

    fun showCdaIfPending(activity: Activity) {
        // Skips the launch when the activity is already the activation screen, so that screen does
        // not start itself again.
        if (hasRecord(activity.application) && activity !is InnovateCdaActivity) {
            val cdaIntent: Intent = Intent(activity, InnovateCdaActivity::class.java)
            // NEW_TASK allows the start from any context. CLEAR_TOP closes activities above an
            // existing instance. NO_HISTORY drops the screen from the back stack once the user
            // leaves it.
            cdaIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(cdaIntent)
        }
    }
}
