/*
 * Requests the detail of one measurement from ComgoDataManager and builds it from the packets it
 * observes. load stores the callback and measure id, seeds an empty pending detail and sends the
 * request. update moves to the main thread and passes COMGO_HISTORY_DETAIL packets to fillDetail,
 * which fills a copy of the pending detail and hands it to deliverDetail at each END pair. ECG
 * text accumulates across packets until END is "1", and then reset clears the state; close also
 * stops observing.
 */
package com.ralvovo.dragon.health.comgo.history.fetch

import app.control.ComgoDataManager
import android.os.Handler
import android.os.Looper
import app.proto.packet.Packet
import com.ralvovo.dragon.health.comgo.history.data.HistoryDetail
import com.ralvovo.dragon.health.comgo.history.data.HistoryDetailData
import util.log.Logger
import java.util.Observable
import java.util.Observer

class HistoryDetailLoader : HistoryDataSource<HistoryDetail>, Observer{
    companion object{
    }
    private var callback: HistoryDataSource.Callback<HistoryDetail>? = null

    private var measureId = ""

    /**
     * Observation starts on construction, so packets are seen even before load; close undoes this.
     */
    init {
        ComgoDataManager.getInstance().addObserver(this)
    }
    /**
     * Null until load and again after reset; while it is null, fillDetail ignores every packet.
     */
    private var pendingDetail : HistoryDetailData? = null
    fun load(
        sensorId: String,
        option: HistoryDataSource.Option,
        response: HistoryDataSource.Callback<HistoryDetail>
    ) {
        Logger.info("sensorId = %s, measureId = %s", sensorId, option.measureId)
        callback = response
        measureId = option.measureId
        // A fresh pending detail for each request drops any ECG text left from an earlier load.
        pendingDetail = HistoryDetailData()
        ComgoDataManager.getInstance().requestComgoHistoryDetail(sensorId, option.measureId)
    }

    fun close(){
        ComgoDataManager.getInstance().deleteObserver(this)
        reset()
    }
    fun reset(){
        pendingDetail = null
        callback = null
        measureId = ""
    }

    override fun update(o: Observable?, arg: Any?) {
        // Packets arrive on the connection's thread; the view model is fed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted call re-enters update on the main looper, where this check then passes.
            Handler(Looper.getMainLooper()).post { update(o, arg) }
            return
        }
        if(arg is Packet){
            if(arg.getGroupName() == "COMGO_HISTORY_DETAIL"){
                fillDetail(arg)
            }
        }
    }
    private fun deliverDetail(detail: HistoryDetailData, end: String) {
        // A detail for another measurement is dropped, and the pending state is left as it was.
        if(detail.measureId == measureId){
            if(end == "1"){
                callback?.onResult(detail)
                reset()
            }else{
                // Not the last part yet: report without ECG and keep collecting
                val deliver = detail.copy()
                deliver.ecg = ""
                callback?.onResult(deliver)
                // Example: a first packet with ECG "ab" and END "0" reports ecg "" and keeps "ab";
                // a second packet with ECG "cd" and END "1" reports "abcd" and resets.
                pendingDetail = detail
            }
        }
    }
    private fun fillDetail(packet: Packet){
        // Works on a copy, so a packet rejected partway through leaves pendingDetail unchanged.
        val detail = pendingDetail?.let { it.copy() }
        val pairList = packet.keyValues.pairs
        if(detail != null){
            pairList.forEach{
                when (it.key){
                    HistoryDataSource.MeasureKey.SENSOR_UID.name -> detail.sensorId = it.value
                    HistoryDataSource.MeasureKey.MEASURE_ID.name -> {
                        // forEach is inline, so this return leaves fillDetail and discards the
                        // rest of the packet.
                        if(it.value != measureId) return
                        detail.measureId = it.value
                    }
                    HistoryDataSource.MeasureKey.MEASURE_TIMESTAMP.name -> detail.measureTimestamp = it.value
                    HistoryDataSource.MeasureKey.HR.name -> detail.hr = it.value
                    HistoryDataSource.MeasureKey.SYS.name -> detail.sys = it.value
                    HistoryDataSource.MeasureKey.DIA.name -> detail.dia = it.value
                    HistoryDataSource.MeasureKey.SPO2.name -> detail.spo2 = it.value
                    HistoryDataSource.MeasureKey.SCORE.name -> detail.score = it.value
                    HistoryDataSource.MeasureKey.APG_LEVEL.name -> detail.apgLevel = it.value
                    HistoryDataSource.MeasureKey.APG_EXT.name -> detail.apgExt = it.value
                    HistoryDataSource.MeasureKey.MTIRED.name -> detail.mTired = it.value
                    HistoryDataSource.MeasureKey.BLOODCONCENTRATION.name -> detail.bloodConcentration = it.value
                    HistoryDataSource.MeasureKey.BLOODAGE.name -> detail.bloodAge = it.value
                    HistoryDataSource.MeasureKey.HRV_NLF.name -> detail.hrvNlf = it.value
                    HistoryDataSource.MeasureKey.HRV_NHF.name -> detail.hrvNhf = it.value
                    HistoryDataSource.MeasureKey.ARRHYTHMIA.name -> detail.arrhythmia = it.value
                    // ECG is appended rather than replaced, so its text builds up across packets.
                    HistoryDataSource.MeasureKey.ECG.name -> detail.ecg += it.value
                    HistoryDataSource.MeasureKey.END.name -> {
                        deliverDetail(detail, it.value)
                    }
                }
            }
        }

    }
}
