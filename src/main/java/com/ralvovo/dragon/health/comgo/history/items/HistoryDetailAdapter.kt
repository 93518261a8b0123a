/*
 * Shows one measurement's detail as value rows and ECG chart rows in a RecyclerView. As in the
 * list adapter, each item's layout id is the view type. That way getItemViewType,
 * onCreateViewHolder and onBindViewHolder agree on which holder and item class go together.
 * setItems swaps in a new list and redraws all rows.
 */
package com.ralvovo.dragon.health.comgo.history.items

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.ralvovo.dragon.ecg.chart.EcgChartHelper
import com.ralvovo.wwalarmdragon.R

class HistoryDetailAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: ArrayList<HistoryItem> = ArrayList()

    override fun getItemCount() = items.size

    /**
     * Only the data and ECG layouts are known; any other item type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.comgo_history_detail_item_data -> HistoryDetailDataViewHolder.create(parent)
            R.layout.comgo_history_detail_item_egc -> HistoryDetailEcgViewHolder.create(parent)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    /**
     * Stores the caller's list object itself and rebinds every row.
     */
    fun setItems(historyItemViewList: ArrayList<HistoryItem>) {
        items = historyItemViewList
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = items[position].getLayoutId()

    /**
     * Holders of any other type are left unbound rather than rejected.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is HistoryDetailDataViewHolder) {
            val item = (items[position] as HistoryDetailItem).historyDetail
            // Image fields are drawable ids; a null unit or value shows as empty text.
            viewHolder.icon.setImageResource(item.imgIcon)
            viewHolder.lightImage.setImageResource(item.imgLight)
            viewHolder.nameText.text = item.displayName
            viewHolder.unitText.text = item.unit
            viewHolder.valueText.text = item.value
        } else if (viewHolder is HistoryDetailEcgViewHolder) {
            val item = (items[position] as HistoryDetailEcgItem).ecgString
            // The chart is set up on every bind, including when a recycled holder is reused,
            // before any data is fed to it.
            EcgChartHelper.setupEcgChart(context, viewHolder.chart)
            // An empty ECG string leaves the chart set up but with no history data fed.
            if (item.isNotEmpty()) {
                EcgChartHelper.feedHistoryData(viewHolder.chart, item)
            }
        }

    }

    /**
     * Child views are looked up once when the holder is built, not on each bind.
     */
    class HistoryDetailDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object Factory {
            fun create(parent: ViewGroup): HistoryDetailDataViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.comgo_history_detail_item_data, parent, false)
                return HistoryDetailDataViewHolder(itemView)
            }

        }

        val icon: ImageView = itemView.findViewById(R.id.image_icon)
        val nameText: TextView = itemView.findViewById(R.id.text_name)
        val unitText: TextView = itemView.findViewById(R.id.text_unit)
        val lightImage: ImageView = itemView.findViewById(R.id.image_light)
        val valueText: TextView = itemView.findViewById(R.id.text_value)
    }

    /**
     * Holds only the chart view that onBindViewHolder sets up and fills.
     */
    class HistoryDetailEcgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object Factory {
            fun create(parent: ViewGroup): HistoryDetailEcgViewHolder {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.comgo_history_detail_item_egc, parent, false)
                return HistoryDetailEcgViewHolder(itemView)
            }
        }

        val chart: LineChart = itemView.findViewById(R.id.chart)
    }
}
