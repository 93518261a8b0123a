/*
 * Shows one measurement's details as a vertical list with dividers. After the base class binds the
 * shared view model, initViews links the RecyclerView to a HistoryDetailAdapter and observes the
 * view model's actions while the view lives. Only HISTORY_DETAIL commands that carry
 * HistoryDetailData are turned into items by the view model and passed to the adapter. Every other
 * command is ignored.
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
import com.ralvovo.dragon.health.comgo.history.data.HistoryContract
import com.ralvovo.dragon.health.comgo.history.data.HistoryDetailData
import com.ralvovo.dragon.health.comgo.history.items.HistoryDetailAdapter
import com.ralvovo.wwalarmdragon.R

class HistoryDetailFragment: BaseHistoryFragment() {
    companion object {
        fun create(): HistoryDetailFragment {
            return HistoryDetailFragment()
        }
    }

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: HistoryDetailAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.comgo_history_detail_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // super must run first so viewModel is set before initViews observes it.
        super.onViewCreated(view, savedInstanceState)

        initViews(view)
    }

    override fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private fun initViews(view: View) {
        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        adapter = HistoryDetailAdapter(context!!)
        recyclerView.adapter = adapter
        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(context!!, R.drawable.divider_light_gray)!!
        divider.setDrawable(drawable)
        recyclerView.addItemDecoration(divider)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not pile up observers.
        viewModel.getActions().observe(viewLifecycleOwner, Observer {command ->
            command?.let {command_ ->
                if (command_.dataUpdateCommandId == HistoryContract.DataUpdateCommandId.HISTORY_DETAIL) {
                    // A command with this id but some other kind of data is skipped without any
                    // error.
                    if (command_.data is HistoryDetailData) {
                        val items = viewModel.buildDetailItems(context!!, command_.data)
                        adapter.setItems(items)
                    }
                }
            }
        })
    }
}
