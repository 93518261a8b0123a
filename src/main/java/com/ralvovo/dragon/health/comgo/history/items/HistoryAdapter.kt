/*
 * Shows a history list of headers, measurement rows and an empty-state row in a RecyclerView, and
 * reports taps on measurement rows by their measure id. Each item's layout id serves as the view
 * type. getItemViewType reads it, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder casts the item back to the class that owns that layout. The item list is
 * replaced whole through setItems, which redraws every row.
 */
package com.ralvovo.dragon.health.comgo.history.items

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.wwalarmdragon.R

class HistoryAdapter(private val context: Context, private val onClickListener: HistoryItemClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private var items: ArrayList<HistoryItem> = ArrayList()

    /**
     * viewType is a layout resource id from getItemViewType, and a HistoryItem whose layout is not
     * one of these three throws here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.comgo_history_item_data -> HistoryDataViewHolder.create(parent)
            R.layout.comgo_history_item_empty -> HistoryEmptyViewHolder.create(parent)
            R.layout.comgo_history_item_header -> HistoryHeaderViewHolder.create(parent)
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
    }

    override fun getItemCount() = items.size

    /**
     * Keeps the given list object rather than a copy and redraws all rows, since no per-item
     * change is computed.
     */
    fun setItems(historyItems: ArrayList<HistoryItem>) {
        items = historyItems
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int) = items[position].getLayoutId()

    /**
     * Relies on the holder type matching the item at the same position, which holds because both
     * come from the item's layout id; a mismatch would fail the cast.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is HistoryDataViewHolder -> {
                val item = (items[position] as HistoryDataItem).history
                viewHolder.healthLightIcon.setImageResource(item.imgHealthLight)
                viewHolder.healthLightText.text = context.getString(item.healthLightText)
                viewHolder.measureAtText.text = item.displayTime
                viewHolder.bpmValueText.text = item.bmpValue
                viewHolder.sysValueText.text = item.sysValue
                viewHolder.diaValueText.text = item.diaValue
                // The listener is set again on every bind, so a recycled row reports the measure
                // id of the item it now shows.
                viewHolder.container.setOnClickListener {
                    onClickListener.onItemClick(item.measureId)
                }
            }
            is HistoryHeaderViewHolder -> {
                val item = (items[position] as HistoryHeaderItem)
                viewHolder.headerText.text = item.header
                // Headers alternate colors by index parity: index 0 gives colors[0], and index 3
                // gives 3 % 2 = 1, so colors[1].
                viewHolder.headerText.setBackgroundColor(ContextCompat.getColor(context, HistoryHeaderItem.colors[item.index % 2]))
            }
            is HistoryEmptyViewHolder -> viewHolder.emptyText.text = context.getString(R.string.no_activity_logs)
            else -> {
                throw IllegalArgumentException("unknown viewHolder $viewHolder")
            }
        }
    }

    /**
     * Each holder inflates its own layout through create and looks up its child views once, when
     * it is built.
     */
    class HistoryHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object Factory {
            fun create(parent: ViewGroup): HistoryHeaderViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.comgo_history_item_header, parent, false)
                return HistoryHeaderViewHolder(itemView)
            }
        }

        val headerText: TextView = itemView.findViewById(R.id.text_header)
    }

    class HistoryDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object Factory {
            fun create(parent: ViewGroup): HistoryDataViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.comgo_history_item_data, parent, false)
                return HistoryDataViewHolder(itemView)
            }

        }

        val healthLightIcon: ImageView = itemView.findViewById(R.id.image_health_light)
        val healthLightText: TextView = itemView.findViewById(R.id.text_health_light)
        val measureAtText: TextView = itemView.findViewById(R.id.text_measure_at)
        val bpmValueText: TextView = itemView.findViewById(R.id.text_bpm_value)
        val sysValueText: TextView = itemView.findViewById(R.id.text_sys_value)
        val diaValueText: TextView = itemView.findViewById(R.id.text_dia_value)
        /**
         * The whole row acts as the click target.
         */
        val container: View = itemView
    }

    class HistoryEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object Factory {
            fun create(parent: ViewGroup): HistoryEmptyViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.comgo_history_item_empty, parent, false)
                return HistoryEmptyViewHolder(itemView)
            }
        }

        val emptyText: TextView = itemView.findViewById(R.id.text_empty)
    }

    /**
     * Receives the measureId of a tapped measurement row; header and empty rows have no click
     * handler.
     */
    interface HistoryItemClickListener {
        fun onItemClick(measureId: String)
    }
}
