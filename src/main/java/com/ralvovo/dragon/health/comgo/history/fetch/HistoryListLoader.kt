/*
 * Requests the measurement list for a sensor over a time range and turns the reply packet into
 * HistoryItem entries. load stores the callback and sensor id and sends the request. update moves
 * to the main thread and hands COMGO_HISTORY packets to deliver, which parses them and calls the
 * callback once.
 */
package com.ralvovo.dragon.health.comgo.history.fetch

import app.control.ComgoDataManager
import android.os.Handler
import android.os.Looper
import app.proto.packet.Packet
import com.ralvovo.dragon.health.comgo.history.data.HistoryData
import com.ralvovo.dragon.health.comgo.history.data.HistoryItem
import util.log.Logger
import java.util.Observable
import java.util.Observer

class HistoryListLoader: Observer, HistoryDataSource<ArrayList<HistoryItem>> {
    private var callback: HistoryDataSource.Callback<ArrayList<HistoryItem>>? = null
    private var sensorId = ""
    /**
     * Observation starts on construction; close stops it.
     */
    init {
        ComgoDataManager.getInstance().addObserver(this)
    }
    fun load(
        sensorId: String,
        option: HistoryDataSource.Option,
        response: HistoryDataSource.Callback<ArrayList<HistoryItem>>
    ) {
        Logger.info("sensorId = %s, start = %s, end = %s", sensorId, option.startTimestamp, option.endTimestamp )
        callback = response
        this.sensorId = sensorId
        ComgoDataManager.getInstance().requestComgoHistory(sensorId, option.startTimestamp, option.endTimestamp)
    }
    private fun deliver(packet: Packet){
        val historyItemList = parseEntries(packet)
        callback?.onResult(historyItemList)
        // With the callback cleared, later COMGO_HISTORY packets are still parsed but reported to
        // no one until load is called again.
        callback = null
    }

    override fun update(o: Observable?, arg: Any?) {
        // Packets arrive on the connection's thread; the view model is fed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { update(o, arg) }
            return
        }
        if(arg is Packet){
            if(arg.getGroupName() == "COMGO_HISTORY"){
                deliver(arg)
            }
        }
    }

    private fun parseEntries(packet: Packet): ArrayList<HistoryItem>{
        val historyItemList = arrayListOf<HistoryItem>()
        val pairList = packet.keyValues.pairs

        // Every entry carries the sensor id from the most recent load call.
        var historyItem = HistoryData().withSensorId(sensorId)
        pairList.forEach{
            // Keys other than these six are skipped, but the check below still runs after them.
            when (it.key){
                HistoryDataSource.MeasureKey.MEASURE_ID.name -> historyItem.measureId = it.value
                HistoryDataSource.MeasureKey.MEASURE_TIMESTAMP.name -> historyItem.measureTimestamp = it.value
                HistoryDataSource.MeasureKey.HR.name -> historyItem.hr = it.value
                HistoryDataSource.MeasureKey.SYS.name -> historyItem.sys = it.value
                HistoryDataSource.MeasureKey.DIA.name -> historyItem.dia = it.value
                HistoryDataSource.MeasureKey.SPO2.name -> historyItem.spo2 = it.value
            }
            // The current item is checked after every pair. When isEmpty() returns true, the item
            // is added and a new one is started, so entries are split wherever that check fires.
            if (historyItem.isEmpty()) {
                historyItemList.add(historyItem)
                historyItem = HistoryData().withSensorId(sensorId)
            }
        }
        return historyItemList
    }
    fun close(){
        ComgoDataManager.getInstance().deleteObserver(this)
    }
}
