/*
 * Shows a paged list of log times for one sensor, whose id arrives as the "SENSOR_UID" extra that
 * Launcher.start sets. onCreate binds the views first and then builds a PagedList over a
 * LogDataSource. That list fetches and notifies through MainThreadExecutor. The data source calls
 * back into onDataLoaded after the first load, which switches between the no-data text and the
 * list. bindViews must run before loadLog, because loadLog hands the list to adapterLog, which
 * bindViews creates.
 */
package com.ralvovo.dragon.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.BaseActivity
import com.ralvovo.dragon.actionbar.ActionBar
import com.ralvovo.dragon.actionbar.FinishActivityListener
import com.ralvovo.dragon.device.log.LogAdapter
import com.ralvovo.dragon.device.log.LogDataSource
import com.ralvovo.wwalarmdragon.R
import java.util.concurrent.Executor

class OGLastUpdatedLogActivity : BaseActivity(), LogDataSource.DataLoadListener {

    private lateinit var executor: MainThreadExecutor

    private lateinit var textNoData: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapterLog: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.last_updated_log_paging)
        val sensorId = intent.getStringExtra("SENSOR_UID")

        // Created before loadLog, which passes it to the PagedList builder as both the fetch and
        // the notify executor.
        executor = MainThreadExecutor()

        bindViews()
        // The order matters: loadLog submits to the lateinit adapterLog, so calling it before
        // bindViews would throw UninitializedPropertyAccessException.
        loadLog(sensorId!!)
    }


    /**
     * LogDataSource calls this once after its initial load, with true when the first page had no
     * items or the fetch failed; runOnUiThread keeps the visibility changes on the main thread
     * whichever thread the result came from.
     */
    override fun onDataLoaded(isEmpty: Boolean) {
        runOnUiThread {
            if (isEmpty) {
                textNoData.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
            else {
                textNoData.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }
    }

    private fun bindViews() {
        val actionBar: ActionBar
        actionBar = findViewById(R.id.action_bar)
        actionBar.setOnActionBarListener(FinishActivityListener(this) )
        actionBar.setTitle(getString(R.string.last_updated_log))

        textNoData = findViewById(R.id.text_no_data)

        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)

        val itemDecoration = DividerItemDecoration(this, LinearLayoutManager.VERTICAL)
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_light_gray)!!)
        recyclerView.addItemDecoration(itemDecoration)

        adapterLog = LogAdapter()
        recyclerView.adapter = adapterLog
    }

    private fun loadLog(sensorUid: String) {
        val dataSource = LogDataSource(sensorUid, this)
        // The page size of 50 matches the count LogFetcher asks the device for in each fetch.
        val config = PagedList.Config.Builder()
            .setPageSize(50)
            .setEnablePlaceholders(true)
            .build()
        // Building the list starts the first load from the data source, so onDataLoaded can fire
        // from here.
        var pagedList = PagedList.Builder(dataSource, config)
            .setNotifyExecutor(executor)
            .setFetchExecutor(executor)
            .build()
        adapterLog.submitList(pagedList)
    }

    /**
     * Posts each command to the main looper's handler, so it runs later on the main thread, in the
     * order it was posted.
     */
    class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            handler.post(command)
        }

    }

    /**
     * Launcher.start writes the same "SENSOR_UID" key that onCreate reads.
     */
    companion object Launcher {
        fun start(context: Context, sensorId: String) {
            val intent = Intent(context, OGLastUpdatedLogActivity::class.java)
            intent.putExtra("SENSOR_UID", sensorId)
            context.startActivity(intent)
        }
    }
}
