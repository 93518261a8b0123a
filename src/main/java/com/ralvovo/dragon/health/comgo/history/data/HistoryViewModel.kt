/*
 * Holds the state behind the sensor history screens and turns loader results into commands for the
 * views. A page value in fragmentState (list, trend, detail or finish) decides what doAction,
 * getTitle, canShift and swapHistory do: setSensorId opens the list page, toggleViewMode swaps
 * list and trend, showMeasureDetail opens a detail and goBack steps back. doAction sets the view
 * state and, while logged in, asks HistoryListLoader for the period around selectDate or
 * HistoryDetailLoader for selectedMeasureId, showing a lock dialog that the callback releases.
 * Results go out through the actions LiveData as list rows with day headers, a trend series padded
 * to one entry per day, or the detail record, which views expand with buildDetailItems.
 */
package com.ralvovo.dragon.health.comgo.history.data

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.dragon.health.comgo.common.model.ComgoMetricType
import com.ralvovo.dragon.health.comgo.history.fetch.HistoryDataSource
import com.ralvovo.dragon.health.comgo.history.fetch.HistoryDetailLoader
import com.ralvovo.dragon.health.comgo.history.fetch.HistoryListLoader
import com.ralvovo.dragon.health.comgo.history.items.EmptyHistoryItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryItem as HistoryAdapterItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryDataItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryDataViewItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryDetailDataViewItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryDetailEcgItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryDetailItem
import com.ralvovo.dragon.health.comgo.history.items.HistoryHeaderItem
import com.ralvovo.dragon.health.comgo.history.items.TrendChart
import com.ralvovo.utils.DateUtils as DateTimeUtils
import com.ralvovo.wwalarmdragon.R
import app.control.AppSession
import util.log.Logger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class HistoryViewModel(application : Application) : AndroidViewModel(application) , HistoryContract{


    /**
     * Current page. It stays null until setSensorId posts HISTORY_LIST, and while it is null every
     * dispatcher below takes its else branch.
     */
    private val fragmentState = MutableLiveData<HistoryContract.HistoryPage?>()
    /**
     * Which layout the views show. It is set by doAction and, for detail, by onDetailLoaded once
     * the data has arrived.
     */
    private val uiState = MutableLiveData<HistoryContract.ViewState>()
    /**
     * Payloads for the views, each tagged with an id that tells list rows, trend series and detail
     * apart.
     */
    private val actions = MutableLiveData<HistoryContract.DataUpdateCommand>()

    /**
     * The last list loaded for the selected period, kept so detail paging can step to neighbouring
     * measurements by index. Each list result replaces it whole.
     */
    private var histories = ArrayList<HistoryItem>()
    /**
     * Anchor date whose month or week is shown. onDetailLoaded moves it to the measurement time,
     * so a later list load uses the month of that measurement.
     */
    private var selectDate = Date()
    /**
     * An empty value means no measurement is picked, and canShiftDetail then refuses to page.
     */
    private var selectedMeasureId = ""
    private var sensorId = ""
    private var range = HistoryContract.TrendPeriod.MONTH

    private val listRepository = HistoryListLoader()
    private val detailRepository = HistoryDetailLoader()

    /**
     * Rows shown for every detail, in this order.
     */
    private val vitalTypes = arrayListOf<ComgoMetricType>(
        ComgoMetricType.HEART_RATE,
        ComgoMetricType.BLOOD_PRESSURE_SYS,
        ComgoMetricType.SPO2
    )

    /**
     * Extra rows, added only when the detail carries ECG data.
     */
    private val hrvTypes = arrayListOf<ComgoMetricType>(
        ComgoMetricType.APG_LEVEL,
        ComgoMetricType.MTIRED,
        ComgoMetricType.BLOODCONCENTRATION,
        ComgoMetricType.BLOODAGE,
        ComgoMetricType.HRV_NLF,
        ComgoMetricType.HRV_NHF
    )

    companion object{

    }

    /**
     * Closes both loaders when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        listRepository.close()
        detailRepository.close()
    }
    override fun goBack() {
        // Detail goes back to the list. List and trend both end the screen with FINISH, so leaving
        // trend does not pass through the list.
        when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST -> {
                fragmentState.value = HistoryContract.HistoryPage.FINISH
            }
            HistoryContract.HistoryPage.HISTORY_DETAIL -> {
                fragmentState.value = HistoryContract.HistoryPage.HISTORY_LIST
            }
            HistoryContract.HistoryPage.HISTORY_TREND -> {
                fragmentState.value = HistoryContract.HistoryPage.FINISH
            }
            else -> {
                Logger.log("back to nowhere")
            }
        }

    }

    override fun getActions(): LiveData<HistoryContract.DataUpdateCommand> {
        return actions
    }

    /**
     * Every navigation or period change funnels into this refresh. List and detail force range
     * back to MONTH, so a week choice made on the trend page is dropped once the list or a detail
     * is shown. Detail sets no view state here; onDetailLoaded does that when the data arrives.
     */
    override fun doAction() {
        Logger.log("doAction ${fragmentState.value?.name}")
        when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST -> {
                range = HistoryContract.TrendPeriod.MONTH
                uiState.value = HistoryContract.ViewState.SHOW_LIST_STATE
                loadCurrentState()
            }
            HistoryContract.HistoryPage.HISTORY_DETAIL -> {
                range = HistoryContract.TrendPeriod.MONTH
                loadCurrentState()
            }
            HistoryContract.HistoryPage.HISTORY_TREND -> {
                if (range == HistoryContract.TrendPeriod.MONTH) {
                    uiState.value = HistoryContract.ViewState.SHOW_TREND_MONTH_STATE
                } else {
                    uiState.value = HistoryContract.ViewState.SHOW_TREND_WEEK_STATE
                }
                loadCurrentState()
            }
            else -> {
               Logger.log("illegal doAction ")
            }
        }

    }

    /**
     * List and month trend show the full month name and year of selectDate. Detail shows the
     * measurement time, because onDetailLoaded has moved selectDate there.
     */
    override fun getTitle(): String {
        when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST -> {
                return DateTimeUtils.formatDateWithPattern(selectDate, "MMMM, yyyy")
            }
            HistoryContract.HistoryPage.HISTORY_TREND -> {
                return if (range == HistoryContract.TrendPeriod.WEEK) {
                    formatWeekRange()
                } else {
                    DateTimeUtils.formatDateWithPattern(selectDate, "MMMM, yyyy")
                }
            }
            HistoryContract.HistoryPage.HISTORY_DETAIL -> {
                return DateTimeUtils.formatMillisDateTime(selectDate.time.toString())
            }

            else -> {
                return ""
            }
        }
    }

    override fun getFragmentState(): LiveData<HistoryContract.HistoryPage?> {
        return fragmentState
    }
    /**
     * Moves selectDate one period back or forward, then reloads through doAction. Calendar.add
     * clamps the day, so the 31st shifted back one month lands on the last day of the shorter
     * month, still inside the wanted month. A week step of ±7 days keeps the weekday.
     */
    private fun shiftDateRange(action: HistoryContract.PageDirection) {
        val calendar = Calendar.getInstance()
        val offset = when (action) {
            HistoryContract.PageDirection.PREVIOUS -> -1
            HistoryContract.PageDirection.NEXT -> 1
        }
        calendar.time = selectDate

        calendar.time =
            when (range) {
                HistoryContract.TrendPeriod.WEEK -> {
                    calendar.add(Calendar.DAY_OF_MONTH, offset * 7)
                    calendar.time
                }
                HistoryContract.TrendPeriod.MONTH -> {
                    calendar.add(Calendar.MONTH, offset)
                    calendar.time
                }
            }
        selectDate = calendar.time
        doAction()
    }
    /**
     * Only list and trend swap. Detail and null keep their current value.
     */
    override fun toggleViewMode() {
        fragmentState.value = when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST -> {
                HistoryContract.HistoryPage.HISTORY_TREND
            }
            HistoryContract.HistoryPage.HISTORY_TREND -> {
                HistoryContract.HistoryPage.HISTORY_LIST
            }
            else -> {
                fragmentState.value
            }
        }
    }

    override fun getUiState(): LiveData<HistoryContract.ViewState> {
        return uiState
    }

    /**
     * Returns the last millisecond of the month, or of the Sunday-based week, that contains date.
     * For WEEK, getActualMaximum(DAY_OF_WEEK) is 7, Saturday, which is the last day when weeks
     * start on Sunday. Each time field is then set to its maximum, giving 23:59:59.999. The result
     * is the query's upper bound, and canShiftDateRange compares two of them to test whether two
     * dates share a week.
     */
    private fun getPeriodEnd(date: Date, period: HistoryContract.TrendPeriod): Date {
        val calendar = Calendar.getInstance()
        calendar.clear()
        // The first day of the week must be fixed before DAY_OF_WEEK is set, so the weekday
        // resolves within the same Sunday to Saturday week that getPeriodStart uses.
        calendar.firstDayOfWeek = Calendar.SUNDAY
        calendar.time = date
        when (period) {
            HistoryContract.TrendPeriod.MONTH -> {
                calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            }
            HistoryContract.TrendPeriod.WEEK -> {
                calendar[Calendar.DAY_OF_WEEK] = calendar.getActualMaximum(Calendar.DAY_OF_WEEK)
            }
        }
        calendar[Calendar.HOUR_OF_DAY] = calendar.getMaximum(Calendar.HOUR_OF_DAY)
        calendar[Calendar.MINUTE] = calendar.getMaximum(Calendar.MINUTE)
        calendar[Calendar.SECOND] = calendar.getMaximum(Calendar.SECOND)
        calendar[Calendar.MILLISECOND] = calendar.getMaximum(Calendar.MILLISECOND)

        Logger.log("start time = ${calendar.time}")
        return calendar.time
    }

    override fun setSensorId(sensorId: String) {
        Logger.log("sensorId = %s", sensorId)
        this.sensorId = sensorId
        // postValue lets this be called off the main thread. The page changes on a later
        // main-thread pass, not at once.
        fragmentState.postValue(HistoryContract.HistoryPage.HISTORY_LIST)
    }

    // one entry per day of the range, empty entries for days without measurements
    private fun fillMissingDays(list: ArrayList<HistoryItem>): ArrayList<HistoryItem> {
        val historyForTrend = ArrayList<HistoryItem>()
        // An empty result stays empty instead of becoming a row of blank days.
        if (list.size > 0) {
            val calendar = Calendar.getInstance()
            val startOfPeriod = getPeriodStart(selectDate, range)
            val fullRange = daysInRange()
            val groupByDayList = groupByDay(list)
            // Example: a 30-day month with measurements on two days yields 30 entries. The other
            // 28 are HistoryData built with only the midnight timestamp of their day.
            for (i in 0 until fullRange) {
                calendar.time = startOfPeriod
                calendar.add(Calendar.DAY_OF_MONTH, i)
                val found =
                    groupByDayList.firstOrNull {
                        val nodeDate = Date(it.measureTimestamp.toLong())
                        // Days match by their "MMM dd, yyyy" text. firstOrNull keeps only the
                        // first grouped entry for a day.
                        calendar.time.format() == nodeDate.format()
                    }

                if (found != null) {
                    historyForTrend.add(found)
                } else {
                    val emptyHistory = HistoryData(measureTimestamp = calendar.time.time.toString())
                    historyForTrend.add(emptyHistory)
                }
            }
        }
        return historyForTrend
    }


    /**
     * Tells views whether paging is possible on the current page. swapHistory checks this itself
     * only for detail paging, through shiftHistoryDetail.
     */
    override fun canShift(action: HistoryContract.PageDirection): Boolean {
        return when(fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST,HistoryContract.HistoryPage.HISTORY_TREND -> {
                canShiftDateRange(action)
            }
            HistoryContract.HistoryPage.HISTORY_DETAIL -> {
                canShiftDetail(action)
            }
            else -> {
                return false
            }
        }
    }

    private fun loadDetail(measureId : String) {
        // The lock dialog is released only after onDetailLoaded has published the result.
        DragonUiHelper.showLockDialog(5000)
        detailRepository.load(sensorId, HistoryDataSource.Option(measureId = measureId), object : HistoryDataSource.Callback<HistoryDetail> {
            override fun onResult(info: HistoryDetail) {
                onDetailLoaded(info)
                DragonUiHelper.releaseLockDialog()
            }
        })
    }

    private fun canShiftDateRange(action: HistoryContract.PageDirection): Boolean {
        val currentCalendar = Calendar.getInstance()
        val selectCalendar = Calendar.getInstance()
        selectCalendar.time = selectDate
        return when (action) {
            HistoryContract.PageDirection.PREVIOUS -> {
                // months between now and the selected month, across years
                val monthGap = (currentCalendar.get(Calendar.YEAR) - selectCalendar.get(Calendar.YEAR)) * 12 +
                        currentCalendar.get(Calendar.MONTH) - selectCalendar.get(Calendar.MONTH)
                // Backward paging stops three months back. From a gap of 2 one more step is
                // allowed, reaching a gap of 3, where it stops. Across a year, with January
                // current (0) and the prior November selected (10), the gap is 1*12 + 0 - 10 = 2,
                // so the step is still allowed. The WEEK range uses the same month test.
                monthGap <= 2
            }
            HistoryContract.PageDirection.NEXT -> {
                // Forward paging stops at the period holding today. Months compare by month and
                // year. Weeks compare by their getPeriodEnd instant, which is equal only within
                // the same Sunday-based week.
                when (range) {
                    HistoryContract.TrendPeriod.MONTH -> {
                        selectCalendar.get(Calendar.MONTH) != currentCalendar.get(Calendar.MONTH) ||
                                selectCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)
                    }
                    HistoryContract.TrendPeriod.WEEK -> {
                        getPeriodEnd(currentCalendar.time, HistoryContract.TrendPeriod.WEEK) != getPeriodEnd(selectCalendar.time, HistoryContract.TrendPeriod.WEEK)
                    }
                }
            }
        }
    }

    /**
     * NEXT moves to a lower index and PREVIOUS to a higher one, so each is refused at its own end
     * of histories. A measurement absent from the current histories cannot page.
     */
    private fun canShiftDetail(action: HistoryContract.PageDirection): Boolean {
        if (selectedMeasureId.isEmpty()) {
            return false
        }
        val selectedIndex =  findSelectedIndex()
        if (selectedIndex < 0) {
            return false
        } else {
            return when (action) {
                HistoryContract.PageDirection.NEXT -> {
                    selectedIndex > 0
                }
                HistoryContract.PageDirection.PREVIOUS -> {
                    histories.size - 1 > selectedIndex
                }
            }
        }
    }

    private fun shiftHistoryDetail(action: HistoryContract.PageDirection) {
        Logger.log("shiftHistoryDetail %s", action.name)
        if (canShiftDetail(action) && histories.size > 0) {
            val selectedIndex =  findSelectedIndex()
            // The neighbour is looked up by position in histories, and only its id is stored. The
            // detail itself is fetched again.
            selectedMeasureId = when (action) {
                HistoryContract.PageDirection.PREVIOUS -> {
                    histories[selectedIndex + 1].measureId
                }
                HistoryContract.PageDirection.NEXT -> {
                    histories[selectedIndex - 1].measureId
                }
            }
            // With the page still on detail, doAction loads the detail for the new id.
            doAction()
        }
    }

    /**
     * A linear scan that keeps the last match. It returns -1 when no entry carries
     * selectedMeasureId.
     */
    private fun findSelectedIndex() : Int{
        var selectedIndex = -1
        histories.forEachIndexed { index, node ->
            if (node.measureId == selectedMeasureId) {
                selectedIndex = index
            }
        }
        return selectedIndex
    }

    private fun loadCurrentState() {
        // No load is started, and no lock dialog is shown, while not logged in.
        if (!AppSession.isLoggedIn()) {
            return
        }
        when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST, HistoryContract.HistoryPage.HISTORY_TREND -> {
                // List and trend both query the whole period around selectDate. The loader gets
                // the end first, then the start, both as epoch-millisecond strings.
                loadHistories(getPeriodEnd(selectDate, range), getPeriodStart(selectDate, range))
            }
            HistoryContract.HistoryPage.HISTORY_DETAIL -> {
                loadDetail(selectedMeasureId)
            }
            else -> {
                Logger.log("Unknown fragment state")
            }
        }
    }

    /**
     * The length of the trend series: the days in selectDate's month (28 to 31), or 7 for a week.
     */
    private fun daysInRange(): Int {
        return when (range) {
            HistoryContract.TrendPeriod.MONTH -> {
                val calendar = Calendar.getInstance()
                calendar.time = selectDate
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            }
            HistoryContract.TrendPeriod.WEEK -> {
                7
            }
        }
    }

    private fun formatWeekRange(): String {
        val endDate = getPeriodEnd(selectDate, HistoryContract.TrendPeriod.WEEK)
        val startDate = getPeriodStart(selectDate, HistoryContract.TrendPeriod.WEEK)
        // Within a 7-day span, equal "MMM" text means the same month, so comparing the texts is
        // enough.
        val isSameYear = DateTimeUtils.formatDateWithPattern(endDate, "yyyy") == DateTimeUtils.formatDateWithPattern(startDate, "yyyy")
        val isSameMonth = DateTimeUtils.formatDateWithPattern(endDate, "MMM") == DateTimeUtils.formatDateWithPattern(startDate, "MMM")

        // The title takes the shape "MMM d - [MMM ]d, [yyyy - ]yyyy".
        return StringBuilder().apply {
            append(DateTimeUtils.formatDateWithPattern(startDate, "MMM"))
            append(" ")
            append(DateTimeUtils.formatDateWithPattern(startDate, "d"))
            append(" - ")
            if (!isSameMonth) {
                append(DateTimeUtils.formatDateWithPattern(endDate, "MMM"))
                append(" ")
            }
            append(DateTimeUtils.formatDateWithPattern(endDate, "d"))
            append(", ")
            if (!isSameYear) {
                append(DateTimeUtils.formatDateWithPattern(startDate, "yyyy"))
                append(" - ")
            }
            append(DateTimeUtils.formatDateWithPattern(endDate, "yyyy"))
        }.toString()
    }

    private fun loadHistories(endDate: Date, startDate: Date) {
        DragonUiHelper.showLockDialog(5000)
        listRepository.load(
            sensorId,
            HistoryDataSource.Option(
                endDate.time.toString(),
                startDate.time.toString()
            ),
            object : HistoryDataSource.Callback<ArrayList<HistoryItem>> {
                override fun onResult(info: ArrayList<HistoryItem>) {
                    // The result is stored before it is emitted, so detail paging works on the
                    // same list that was shown.
                    histories = info
                    emitHistories(info)
                    DragonUiHelper.releaseLockDialog()
                }
            }
        )
    }

    private fun onDetailLoaded(detail: HistoryDetail) {
        // Moves selectDate to the measurement time, which getTitle shows and which later list
        // loads build their period around.
        selectDate = Date(detail.measureTimestamp.toLong())
        uiState.value = HistoryContract.ViewState.SHOW_DETAIL_STATE
        actions.value = HistoryContract.DataUpdateCommand(HistoryContract.DataUpdateCommandId.HISTORY_DETAIL, detail)
    }

    private fun groupByDay(list: ArrayList<HistoryItem>) : ArrayList<HistoryItem> {
        // consecutive entries of the same day are averaged into one entry

        val dayChunk = ArrayList<HistoryItem>()
        val chunkCanAverage = ArrayList<HistoryItem>()

        list.forEachIndexed{index, node ->
            if (chunkCanAverage.size == 0) {
                chunkCanAverage.add(node)
            }else {
                val chunkDate = Date(chunkCanAverage[0].measureTimestamp.toLong())
                if (chunkDate.format() == Date(node.measureTimestamp.toLong()).format()) {
                    chunkCanAverage.add(node)
                }else {
                    dayChunk.add(averageHistories(chunkCanAverage))
                    chunkCanAverage.clear()
                    chunkCanAverage.add(node)
                }
            }

            // The open chunk is flushed at the final element. For days A, A, B the result is
            // [average of A and A, B]. An empty list never enters the loop and gives an empty
            // result.
            if (index == list.size - 1 && chunkCanAverage.size > 0) {
                dayChunk.add(averageHistories(chunkCanAverage))
            }
        }
        return dayChunk
    }

    /**
     * Sums hr, sys, dia and spo2 as floats and divides each by the count. The sensor id, measure
     * id and timestamp come from the first entry. hr values "70" and "80" give "75.0". groupByDay
     * only calls this with a non-empty chunk. A value that is not a number throws
     * NumberFormatException from toFloat.
     */
    private fun averageHistories(list: ArrayList<HistoryItem>) : HistoryItem {
        var hr = 0f
        var sys = 0f
        var dia = 0f
        var spo2 = 0f

        list.forEach {
            hr += it.hr.toFloat()
            sys += it.sys.toFloat()
            dia += it.dia.toFloat()
            spo2 += it.spo2.toFloat()
        }

        return HistoryData(
            list[0].sensorId,
            list[0].measureId,
            list[0].measureTimestamp,
            (hr / list.size).toString(),
            (sys / list.size).toString(),
            (dia / list.size).toString(),
            (spo2 / list.size).toString()
        )
    }

    /**
     * Returns null for an empty list, so no chart data is built from nothing.
     */
    override fun buildAverageInfo(context: Context, historyRangeAverageList : ArrayList<HistoryItem>) : TrendChart.TrendData? {
        return if (historyRangeAverageList.size == 0) {
            null
        }else {
            TrendChart.buildTrendData(context, historyRangeAverageList)
        }
    }
    /**
     * HistoryItem here is the data-package type; the adapter type is imported as
     * HistoryAdapterItem. Each new day text adds a header numbered by the count of days seen so
     * far. Three measurements on two days give header 0, row, row, header 1, row. Because
     * addedDate is searched, a day that shows up again later in the list gets no second header.
     */
    private fun buildListItemsImpl(list: ArrayList<HistoryItem>) : ArrayList<HistoryAdapterItem>{
        val ret = ArrayList<HistoryAdapterItem>()
        val addedDate = ArrayList<String>()
        list.forEach{
            val header = DateTimeUtils.formatMillis(it.measureTimestamp, "MMM dd, yyyy")
            // The level comes from both systolic and diastolic values and picks the row's label
            // and badge.
            val bpLevel = EcgChartHelper.classifyBloodPressure(it.sys, it.dia)
            if (!addedDate.contains(header)) {
                ret.add(HistoryHeaderItem(header, addedDate.size))
                addedDate.add(header)
            }
            val item =
                HistoryDataViewItem(
                    it.measureId,
                    EcgChartHelper.getLevelLabelRes(bpLevel),
                    EcgChartHelper.getLevelDrawableRes(bpLevel, true),
                    DateTimeUtils.formatMillisDateTime(it.measureTimestamp),
                    toInt(it.hr).toString(),
                    toInt(it.sys).toString(),
                    toInt(it.dia).toString()
                )
            ret.add(HistoryDataItem(item))
        }
        // With no measurements, a single placeholder item keeps the list from being blank.
        if (ret.size == 0) {
            ret.add(EmptyHistoryItem())
        }
        return ret
    }

    private fun buildHistoryListItems(list: ArrayList<HistoryItem>) : ArrayList<HistoryAdapterItem> {
        return buildListItemsImpl(list)
    }

    /**
     * List and trend shift the date period; detail steps to a neighbouring measurement.
     */
    override fun swapHistory(action: HistoryContract.PageDirection) {
        Logger.log("swapHistoryAction %s", action.name)
        when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST, HistoryContract.HistoryPage.HISTORY_TREND -> {
                shiftDateRange(action)
            }
            HistoryContract.HistoryPage.HISTORY_DETAIL -> {
                shiftHistoryDetail(action)
            }
            else -> {
                Logger.log("swapHistoryAction do nothing")
            }
        }
    }

    /**
     * Parses through Float, so averaged strings such as "75.0" work. The value is truncated toward
     * zero, so "72.9" shows as 72. Text that is not a number throws NumberFormatException.
     */
    private fun toInt(value: String): Int {
        return value.toFloat().toInt()
    }

    override fun setRange(range: HistoryContract.TrendPeriod) {
        this.range = range
        // A new range always starts from the period holding today.
        selectDate = Date()
        doAction()
    }

    override fun showMeasureDetail(measureId : String) {
        // The id is set before the page changes, so any doAction after the switch loads this
        // measurement.
        selectedMeasureId = measureId
        fragmentState.value = HistoryContract.HistoryPage.HISTORY_DETAIL
    }

    /**
     * Yields 4 items without ECG data (the ECG item plus three vitals) and 10 with it.
     */
    override fun buildDetailItems(context: Context, historyDetailData : HistoryDetailData) : ArrayList<HistoryAdapterItem> {
        val ret = ArrayList<HistoryAdapterItem>()
        val noEcg = historyDetailData.ecg.isEmpty()
        // The ECG item is added even when ecg is empty.
        historyDetailData.ecg.let {
            ret.add(HistoryDetailEcgItem(it))
        }

        vitalTypes.forEach {
            val item = buildDetailItem(context, it, historyDetailData)
            ret.add(
                HistoryDetailItem(
                    item
                )
            )
        }

        if (!noEcg) {
            hrvTypes.forEach{
                val item =  buildDetailItem(context, it, historyDetailData)
                ret.add(
                    HistoryDetailItem(
                        item
                    )
                )
            }
        }
        return ret
    }

    /**
     * The when has no else branch, so every ComgoMetricType value needs a case here, including
     * values in neither vitalTypes nor hrvTypes.
     */
    private fun buildDetailItem(context: Context, element: ComgoMetricType, entity: HistoryDetail): HistoryDetailDataViewItem {
        return when (element) {
            ComgoMetricType.HEART_RATE -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.heart_rate),
                    context.getString(R.string.bmp),
                    R.drawable.comgo_test_day_hr,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.hr), false),
                    toInt(entity.hr).toString(),
                )
            }
            ComgoMetricType.BLOOD_PRESSURE_SYS -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.blood_pressure),
                    context.getString(R.string.sys_dia),
                    R.drawable.comgo_test_day_sys,
                    EcgChartHelper.getLevelDrawableRes(EcgChartHelper.classifyBloodPressure(entity.sys, entity.dia), false),
                    String.format("%s/%s", toInt(entity.sys).toString(), toInt(entity.dia).toString()),
                )
            }
            ComgoMetricType.SPO2 -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.blood_oxygen_saturation),
                    context.getString(R.string.percentage_unit),
                    R.drawable.comgo_test_day_spo2,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.spo2), false),
                    toInt(entity.spo2).toString(),
                )
            }
            ComgoMetricType.BLOODCONCENTRATION -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_blood_concentration),
                    context.getString(R.string.percentage_unit),
                    R.drawable.comgo_test_day_thickness,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.bloodConcentration), false),
                    toInt(entity.bloodConcentration).toString(),
                )
            }
            ComgoMetricType.BLOODAGE -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_blood_age),
                    context.getString(R.string.comgo_blood_age_unit),
                    R.drawable.comgo_test_day_age,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.bloodAge), false),
                    toInt(entity.bloodAge).toString(),
                )
            }
            ComgoMetricType.HRV_NLF -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_hrv_nlf),
                    null,
                    R.drawable.comgo_test_day_stress,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.hrvNlf), false),
                    toInt(entity.hrvNlf).toString(),
                )
            }
            ComgoMetricType.HRV_NHF -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_hrv_nhf),
                    null,
                    R.drawable.comgo_test_day_fati_level,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.hrvNhf), false),
                    toInt(entity.hrvNhf).toString(),
                )
            }
            ComgoMetricType.BLOOD_PRESSURE_DIA -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_sys_dia),
                    null,
                    R.drawable.comgo_test_day_sys,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.dia), false),
                    toInt(entity.dia).toString()
                )
            }
            ComgoMetricType.SCORE-> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_score),
                    null,
                    R.drawable.comgo_test_day_stress,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.score), false),
                    toInt(entity.score).toString(),
                )
            }
            // APG_LEVEL and MTIRED pass null as the value text, so their reading only selects the
            // level icon.
            ComgoMetricType.APG_LEVEL -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_apg_level),
                    null,
                    R.drawable.comgo_test_day_elasticity,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.apgLevel), false),
                    null
                )
            }
            ComgoMetricType.MTIRED -> {
                HistoryDetailDataViewItem(
                    context.getString(R.string.comgo_mtired),
                    null,
                    R.drawable.comgo_test_day_fatigue,
                    EcgChartHelper.getLevelIconRes(element, toInt(entity.mTired), false),
                    null
                )
            }
        }
    }

    /**
     * Builds the day key used to match dates in groupByDay and fillMissingDays. A new formatter is
     * made on each call, using the default locale and time zone, so two instants match when they
     * fall on the same local day.
     */
    @SuppressLint("SimpleDateFormat")
    fun Date.format(): String {
        val dateFormat = SimpleDateFormat("MMM dd, yyyy")
        return dateFormat.format(this)
    }

    override fun setSelectedDate(date: Date) {
        selectDate = date
        // Reloads whatever the current page shows for the new date.
        doAction()
    }

    private fun emitHistories(list: ArrayList<HistoryItem>) {

        // The page is read when the result arrives, not when the request went out. On any page
        // other than list or trend, the data is only logged and dropped.
        when (fragmentState.value) {
            HistoryContract.HistoryPage.HISTORY_LIST -> {
                actions.value = HistoryContract.DataUpdateCommand(HistoryContract.DataUpdateCommandId.HISTORY_LIST, buildHistoryListItems(list))
            }
            HistoryContract.HistoryPage.HISTORY_TREND -> {
                actions.value = HistoryContract.DataUpdateCommand(HistoryContract.DataUpdateCommandId.HISTORY_TREND_CHART, fillMissingDays(list))
            }
            else -> {
                Logger.log("shiftHistoriesDateRange on illegal state")
            }
        }
    }

    /**
     * Returns midnight of the first day of the month, or of the Sunday of the week, that contains
     * date. It pairs with getPeriodEnd as the query's lower bound and serves as day 0 in
     * fillMissingDays.
     */
    private fun getPeriodStart(date: Date, period: HistoryContract.TrendPeriod): Date {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.SUNDAY
        calendar.time = date
        when (period) {
            HistoryContract.TrendPeriod.MONTH -> {
                calendar[Calendar.DAY_OF_MONTH] = 1
            }
            HistoryContract.TrendPeriod.WEEK -> {
                calendar[Calendar.DAY_OF_WEEK] = 1
            }
        }
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        Logger.log("end time = ${calendar.time}")
        return calendar.time
    }
}
