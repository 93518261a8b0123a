/*
 * Shows the history list with pull-to-refresh and passes taps on entries to the shared view model.
 * A swipe shows the spinner and asks the view model to act again. The spinner stays until a
 * HISTORY_LIST command arrives on the actions stream, and that command's data then replaces the
 * adapter's items. Taps come back through the HistoryItemClickListener that this fragment gives
 * the adapter, carrying the item's measure id.
 */
package com.ralvovo.dragon.health.comgo.history.trend

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralvovo.dragon.health.comgo.history.data.HistoryContract
import com.ralvovo.dragon.health.comgo.history.items.HistoryAdapter
import com.ralvovo.dragon.health.comgo.history.items.HistoryItem
import com.ralvovo.wwalarmdragon.R

class HistoryListFragment: BaseHistoryFragment(), HistoryAdapter.HistoryItemClickListener {
    companion object {
        fun create(): HistoryListFragment {
            return HistoryListFragment()
        }
    }

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: HistoryAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.comgo_history_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super sets viewModel, which initViews needs for the refresh listener and the observer.
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
    }

    override fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * This only forwards the id; what is shown next is up to the view model.
     */
    override fun onItemClick(measureId: String) {
        viewModel.showMeasureDetail(measureId)
    }

    private fun initViews(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_container)
        swipeRefreshLayout.setColorSchemeResources(
            R.color.theme_color,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.holo_blue_dark
        )
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            viewModel.doAction()
        }

        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        // Up to 30 off-screen rows stay bound, so scrolling back to them does not rebind them.
        recyclerView.setItemViewCacheSize(30)
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(context!!, R.drawable.divider_light_gray)!!
        divider.setDrawable(drawable)
        recyclerView.addItemDecoration(divider)
        adapter = HistoryAdapter(context!!, this)
        recyclerView.adapter = adapter

        viewModel.getActions().observe(viewLifecycleOwner, Observer {command ->
            command?.let {command_ ->
                if (command_.dataUpdateCommandId == HistoryContract.DataUpdateCommandId.HISTORY_LIST) {
                    // Each list update ends any refresh in progress, whether a swipe or onStart
                    // started it.
                    swipeRefreshLayout.isRefreshing = false
                    // The data must be an ArrayList, or this line throws ClassCastException. The
                    // element type is not checked at runtime.
                    val data = command_.data as ArrayList<HistoryItem>
                    adapter.setItems(data)
                }
            }
        })
    }
}
