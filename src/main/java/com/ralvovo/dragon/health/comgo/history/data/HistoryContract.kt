package com.ralvovo.dragon.health.comgo.history.data

import android.content.Context
import androidx.lifecycle.LiveData
import com.ralvovo.dragon.health.comgo.history.items.HistoryItem as HistoryAdapterItem
import com.ralvovo.dragon.health.comgo.history.items.TrendChart
import java.util.ArrayList
import java.util.Date

interface HistoryContract {
    fun setSensorId(sensorId: String)
    fun getFragmentState(): LiveData<HistoryPage?>
    fun getUiState(): LiveData<ViewState>
    fun getActions(): LiveData<DataUpdateCommand>
    fun getTitle(): String
    fun doAction()
    fun goBack()
    fun toggleViewMode()
    fun canShift(action: PageDirection): Boolean
    fun swapHistory(action: PageDirection)
    fun setRange(range: TrendPeriod)
    fun setSelectedDate(date: Date)
    fun showMeasureDetail(measureId: String)
    fun buildAverageInfo(context: Context, historyRangeAverageList: ArrayList<HistoryItem>): TrendChart.TrendData?
    fun buildDetailItems(context: Context, historyDetailData: HistoryDetailData): ArrayList<HistoryAdapterItem>

    enum class PageDirection {
        NEXT, PREVIOUS
    }

    /*
        Enum : HistoryPage.HISTORY_LIST presents history list page.
               HistoryPage.HISTORY_DETAIL presents history detail page.
               HistoryPage.HISTORY_TREND presents history trend page.
     */
    enum class HistoryPage {
        /**
         * FINISH sits beside the three pages, but the description above gives it no page of its
         * own.
         */
        HISTORY_LIST, HISTORY_DETAIL, HISTORY_TREND, FINISH
    }

    enum class TrendPeriod {
        MONTH, WEEK
    }

    /*
        Enum : ViewState.SHOW_TIME_PICKER presents time picker page.
               ViewState.SHOW_TREND_WEEK_STATE presents trend chart page for weekly data.
               ViewState.SHOW_TREND_MONTH_STATE presents trend chart page for monthly data.
               ViewState.SHOW_LIST_STATE presents history list page.
               ViewState.SHOW_DETAIL_STATE presents history detail page.
     */

    enum class ViewState {
        SHOW_TIME_PICKER, SHOW_TREND_WEEK_STATE, SHOW_TREND_MONTH_STATE, SHOW_LIST_STATE, SHOW_DETAIL_STATE
    }

    /*
         Enum :
                DataUpdateCommandId.HISTORY_LIST marks an update of history list page data.
                DataUpdateCommandId.HISTORY_DETAIL marks an update of history detail page data.
                DataUpdateCommandId.HISTORY_TREND_CHART marks an update of history trend chart data.
     */

    enum class DataUpdateCommandId {
        HISTORY_LIST, HISTORY_DETAIL, HISTORY_TREND_CHART
    }

    /**
     * The payload is typed Any, so a receiver must cast data to the type that matches
     * dataUpdateCommandId. As a data class, two commands are equal only when both id and payload
     * are equal.
     */
    data class DataUpdateCommand(
        val dataUpdateCommandId: DataUpdateCommandId, val data: Any
    )

}
