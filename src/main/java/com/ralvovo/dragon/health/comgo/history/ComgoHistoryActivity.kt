/*
 * Shows a sensor's history by placing list, detail and trend fragments in one container, while a
 * HistoryViewModel decides which page and header state apply. The activity reads the sensor id
 * from its launch intent, hands it to the view model, and then observes two LiveData streams. The
 * page stream swaps fragments or finishes the activity. The UI-state stream adjusts the tab bar,
 * the trend toggle, the date title and the arrow icons. Clicks and back presses only forward
 * requests to the view model.
 */
package com.ralvovo.dragon.health.comgo.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.health.comgo.history.data.HistoryContract
import com.ralvovo.dragon.health.comgo.history.data.HistoryViewModel
import com.ralvovo.dragon.health.comgo.history.trend.HistoryDetailFragment
import com.ralvovo.dragon.health.comgo.history.trend.HistoryListFragment
import com.ralvovo.dragon.health.comgo.history.trend.MonthPickerDialogFragment
import com.ralvovo.dragon.health.comgo.history.trend.TrendFragment
import com.ralvovo.wwalarmdragon.R
import java.util.Calendar

class ComgoHistoryActivity : BaseActivity() {

    private lateinit var viewModel: HistoryViewModel
    private lateinit var actionBar: ActionBar
    private lateinit var dummyTabBar: View
    private lateinit var textSelectDate: TextView
    private lateinit var buttonTrend: ImageButton
    private lateinit var buttonNext: ImageButton
    private lateinit var buttonPre: ImageButton
    /**
     * Both flags are refreshed from canShift on every UI-state emission, and the arrow click
     * handlers check these cached values.
     */
    private var nextEnabled = false
    private var previousEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comgo_history)

        // The view model must exist and hold the sensor id before views are wired, because
        // listeners and observers call into it.
        initViewModel()
        initViews()

        observeHistoryPage()
        observeViewState()
    }

    /**
     * Back is routed to the view model instead of super. The activity finishes only when the page
     * stream emits FINISH, another unhandled value, or null.
     */
    override fun onBackPressed() {
        viewModel.goBack()
    }

    private fun observeHistoryPage() {
        // The observer is tied to this activity's lifecycle. Each emitted page replaces the
        // container with a newly created fragment.
        viewModel.getFragmentState().observe(this@ComgoHistoryActivity, Observer { page ->
            page?.let { it ->
                when (it) {
                    HistoryContract.HistoryPage.HISTORY_LIST ->
                        replaceFragment(HistoryListFragment.create())

                    HistoryContract.HistoryPage.HISTORY_DETAIL ->
                        replaceFragment(HistoryDetailFragment.create())

                    HistoryContract.HistoryPage.HISTORY_TREND ->
                        replaceFragment(TrendFragment.createFragment())

                    HistoryContract.HistoryPage.FINISH ->
                        finish()

                    else ->
                        finish()
                }
                // Returning here means the finish call below runs only for a null page.
                return@Observer
            }

            finish()
        })
    }

    private fun observeViewState() {
        // After the visibility changes for each state, every emission also refreshes the title and
        // both arrows, so they follow the view model's latest state.
        viewModel.getUiState().observe(this@ComgoHistoryActivity, Observer {
            when (it) {
                HistoryContract.ViewState.SHOW_TIME_PICKER ->
                    showDatePickerDialog()

                HistoryContract.ViewState.SHOW_DETAIL_STATE -> {
                    dummyTabBar.visibility = View.GONE
                    buttonTrend.visibility = View.GONE
                }

                HistoryContract.ViewState.SHOW_LIST_STATE -> {
                    dummyTabBar.visibility = View.VISIBLE
                    buttonTrend.visibility = View.VISIBLE
                    // The toggle icon points to the other mode: the list state shows the data icon
                    // and the trend states show the list icon.
                    buttonTrend.setImageResource(R.drawable.comgo_history_data)
                }

                HistoryContract.ViewState.SHOW_TREND_WEEK_STATE,
                HistoryContract.ViewState.SHOW_TREND_MONTH_STATE -> {
                    dummyTabBar.visibility = View.VISIBLE
                    buttonTrend.visibility = View.VISIBLE
                    buttonTrend.setImageResource(R.drawable.comgo_history_list)
                }
                else -> util.log.Logger.log("do nothing")

            }

            textSelectDate.text = viewModel.getTitle()
            nextEnabled = viewModel.canShift(HistoryContract.PageDirection.NEXT)
            if (nextEnabled) buttonNext.setImageResource(R.drawable.comgo_history_next_available)
            else buttonNext.setImageResource(R.drawable.comgo_history_next_grey)

            previousEnabled = viewModel.canShift(HistoryContract.PageDirection.PREVIOUS)
            if (previousEnabled) buttonPre.setImageResource(R.drawable.comgo_history_back_available)
            else buttonPre.setImageResource(R.drawable.comgo_history_back_grey)
        })
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this@ComgoHistoryActivity).get(HistoryViewModel::class.java)
        // getStringExtra returns null when the extra was not set, for example when the activity is
        // launched without start.
        val uuid = intent.getStringExtra("SENSOR_UID")
        viewModel.setSensorId(uuid)
    }

    private fun initViews() {
        DragonUiHelper.setupTabBar(this, R.drawable.comgo_nav_bar_health)
        dummyTabBar = findViewById(R.id.tab_bar)
        actionBar = findViewById(R.id.action_bar)
        actionBar.setTitle(getString(R.string.comgo_history_title))
        actionBar.setOnActionBarListener(object : ActionBar.OnActionBarListener {
            override fun onActionBarItemClick(index: Int) {
                // Only index -1 reacts, and it calls the same goBack as the system back press.
                if (index == -1) {
                    viewModel.goBack()
                }
            }
        })

        textSelectDate = findViewById(R.id.text_select_date)

        buttonTrend = findViewById(R.id.button_trend)

        buttonNext = findViewById(R.id.button_next)

        buttonPre = findViewById(R.id.button_pre)

        textSelectDate.setOnClickListener {
            showDatePickerDialog()
        }

        buttonTrend.setOnClickListener {
            viewModel.toggleViewMode()
        }

        buttonNext.setOnClickListener {
            // A greyed arrow still receives clicks, but the cached flag stops the swap.
            if (nextEnabled) viewModel.swapHistory(HistoryContract.PageDirection.NEXT)
        }

        buttonPre.setOnClickListener {
            if (previousEnabled) viewModel.swapHistory(HistoryContract.PageDirection.PREVIOUS)
        }
    }

    private fun showDatePickerDialog() {
        // The picker opens only on the list page. On the detail or trend pages, tapping the title
        // or a SHOW_TIME_PICKER state does nothing.
        val currentPage = viewModel.getFragmentState().value

        if (currentPage == HistoryContract.HistoryPage.HISTORY_LIST) {
            val picker = MonthPickerDialogFragment.create()
            picker.setListener(object : MonthPickerDialogFragment.MonthSelectListener {
                override fun onMonthSelected(month: Int, year: Int) {
                    val calendar: Calendar = Calendar.getInstance()
                    // The month goes straight to Calendar.set, so it must be zero-based (month 0
                    // is January). The day is fixed to 1, and the hour, minute and second keep the
                    // current time.
                    calendar.set(year, month, 1)
                    val date = calendar.time
                    viewModel.setSelectedDate(date)
                }
            })
            picker.show(supportFragmentManager, "dialog")
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // replace drops whatever fragment sits in the container, and nothing is added to the back
        // stack, so back navigation stays with the view model.
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    companion object {

        /**
         * Stores the sensor id under the same key that initViewModel reads.
         */
        fun start(context: Context, sensorId: String) {
            val intent = Intent(context, ComgoHistoryActivity::class.java)
            intent.putExtra("SENSOR_UID", sensorId)
            context.startActivity(intent)
        }
    }
}
